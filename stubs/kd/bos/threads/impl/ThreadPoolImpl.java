/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.threads.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.threads.ThreadPool;

/** A named pool on a real executor of daemon threads (idle threads end after a minute). */
public class ThreadPoolImpl implements ThreadPool {

    private final String name;
    private final ExecutorService es;

    public ThreadPoolImpl(String name, int maxThreads) {
        this.name = name;
        final AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maxThreads, maxThreads, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), factory);
        executor.allowCoreThreadTimeOut(true);
        this.es = executor;
    }

    @Override
    public Future<?> execute(Runnable task) {
        return es.submit(task);
    }
}
