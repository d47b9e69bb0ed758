/* Stand-in for the host platform (kd.bos): a named pool of daemon worker threads. */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool implements AutoCloseable {
    private final ExecutorService executor;

    public ThreadPool(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        executor = Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    @Override
    public void close() {
        executor.shutdown();
    }
}
