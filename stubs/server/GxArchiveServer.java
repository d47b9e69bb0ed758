package server;
/* Stand-in for the outside GX archive system of upload way 4 (GXDocumentServerHandler) on 127.0.0.1 with free ports:
 * a real Apache FtpServer that keeps the files in the folder, and the SOAP notice endpoint (timerInterfaceService). */

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The FTP user is the one of aef_serviceconfig. The notice endpoint reads the request XML in the envelope's param:
 * tellCanParsing answers return "0" when filepath holds Info.xml, UploadEnd.txt and ProcEnd.txt, else "1";
 * sendReArchive is recorded and answered "0".
 */
public class GxArchiveServer {
    private static final Pattern PARAM = Pattern.compile("<param>\\s*<!\\[CDATA\\[(.*)]]>\\s*</param>", Pattern.DOTALL);
    private final File folder;
    private final FtpServer ftp;
    private final Listener listener;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    private final List<String> received = new CopyOnWriteArrayList<>();

    private GxArchiveServer(File folder, String username, String password) throws FtpException, IOException {
        this.folder = folder;
        folder.mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(0);
        listener = listenerFactory.createListener();
        factory.addListener("default", listener);
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(username);
        user.setPassword(password);
        user.setHomeDirectory(folder.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        factory.setFtplets(Collections.singletonMap("log", new DefaultFtplet() {
            @Override
            public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException {
                FtpFile file = session.getFileSystemView().getFile(request.getArgument());
                received.add("ftp " + file.getAbsolutePath() + " " + file.getSize());
                return FtpletResult.DEFAULT;
            }
        }));
        ftp = factory.createServer();
        ftp.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::notice);
        http.setExecutor(pool);
        http.start();
    }

    public static GxArchiveServer start(File folder, String username, String password) throws FtpException, IOException {
        return new GxArchiveServer(folder, username, password);
    }

    public int getFtpPort() {
        return listener.getPort();
    }

    /** The notice web service URL (system parameter gxwebipport). */
    public String getNoticeUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/webservices/SIIT_TIMER_COMMONINTERFACE.asmx";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        ftp.stop();
    }

    /** One line per stored file ("ftp <path> <bytes>") and per notice ("notice <servername> <filepath> <return>"). */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    private void notice(HttpExchange ex) throws IOException {
        String code;
        Matcher m = PARAM.matcher(new String(IOUtils.toByteArray(ex.getRequestBody()), StandardCharsets.UTF_8));
        try {
            Document request = new SAXReader().read(new StringReader(m.find() ? m.group(1) : ""));
            String servername = request.valueOf("//servername");
            String filepath = request.valueOf("//filepath");
            File dir = new File(folder, filepath);
            if ("tellCanParsing".equals(servername)) {
                code = new File(dir, "Info.xml").isFile() && new File(dir, "UploadEnd.txt").isFile() && new File(dir, "ProcEnd.txt").isFile() ? "0" : "1";
            } else {
                code = "sendReArchive".equals(servername) ? "0" : "2";
            }
            received.add("notice " + servername + " " + (filepath.isEmpty() ? request.valueOf("//retype") : filepath) + " " + code);
        } catch (DocumentException e) {
            code = "3";
            received.add("notice refused " + e.getMessage());
        }
        byte[] out = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<ns2:timerInterfaceServiceResponse xmlns:ns2=\"http://webservice.timer.siit.com/\"><return>" + code
                + "</return></ns2:timerInterfaceServiceResponse></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
