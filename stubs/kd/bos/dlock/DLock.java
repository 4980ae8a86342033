/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A named lock: every DLock created with the same key shares one ReentrantLock. Closing the DLock
 * releases the holds this DLock took.
 */
public class DLock implements AutoCloseable {

    /**
     * These locks hold within this JVM only, while the platform's DLock locks across servers.
     */
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final String key;
    private final ReentrantLock lock;
    private int holds;

    private DLock(String key) {
        this.key = key;
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public void lock() {
        lock.lock();
        holds++;
    }

    public void unlock() {
        if (holds > 0 && lock.isHeldByCurrentThread()) {
            holds--;
            lock.unlock();
        }
    }

    @Override
    public void close() {
        while (holds > 0 && lock.isHeldByCurrentThread()) {
            unlock();
        }
    }
}
