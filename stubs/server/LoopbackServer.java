/* Common part of the outside-server replacements: an HTTP server on 127.0.0.1 with a free port, a folder for what
 * it receives and a log of the requests. */
package server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public abstract class LoopbackServer {
    protected final File folder;
    protected final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    protected final List<String> received = new CopyOnWriteArrayList<>();

    /** Binds the server and routes contextPath to handle; the subclass calls listen() once it is ready. */
    protected LoopbackServer(File folder, String contextPath) {
        this.folder = folder;
        folder.mkdirs();
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext(contextPath, this::handle);
        http.setExecutor(pool);
    }

    protected abstract void handle(HttpExchange ex) throws IOException;

    protected void listen() {
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** What the server received, one line per request. */
    public List<String> received() {
        return new ArrayList<>(received);
    }
}
