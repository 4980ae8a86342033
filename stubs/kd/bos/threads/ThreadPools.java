/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.threads.impl.ThreadPoolImpl;

/** Named thread pools, made on first use. */
public class ThreadPools {

    private static final int DEFAULT_THREADS = 4;

    private static Map<String, ThreadPool> poolMap = new ConcurrentHashMap<>();

    /** Runs the task once on the pool of the given name. */
    public static Future<?> executeOnce(String poolName, Runnable task) {
        ThreadPool pool = poolMap.computeIfAbsent(poolName, n -> new ThreadPoolImpl(n, DEFAULT_THREADS));
        return pool.execute(task);
    }
}
