/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A key/value cache held in memory; entries may carry a time-out in seconds. */
public class DistributeSessionlessCache {

    private static final class Entry {
        final String value;
        final long expiresAt;

        Entry(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }

        boolean expired() {
            return expiresAt > 0 && System.currentTimeMillis() > expiresAt;
        }
    }

    private final Map<String, Entry> map = new ConcurrentHashMap<>();

    /** The value, or null when absent or timed out. */
    public Object get(String key) {
        Entry e = map.get(key);
        if (e == null) {
            return null;
        }
        if (e.expired()) {
            map.remove(key, e);
            return null;
        }
        return e.value;
    }

    public void put(String key, String value) {
        map.put(key, new Entry(value, 0L));
    }

    public void put(String key, String value, int timeoutSeconds) {
        map.put(key, new Entry(value, timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0L));
    }

    /** Adds one to the number held under the key (0 when absent) and returns the new number. */
    public long inc(String key) {
        final long[] result = new long[1];
        map.compute(key, (k, e) -> {
            long current = 0L;
            long expiresAt = 0L;
            if (e != null && !e.expired()) {
                current = e.value == null || e.value.trim().isEmpty() ? 0L : Long.parseLong(e.value.trim());
                expiresAt = e.expiresAt;
            }
            result[0] = current + 1;
            return new Entry(String.valueOf(result[0]), expiresAt);
        });
        return result[0];
    }

    public void remove(String key) {
        map.remove(key);
    }
}
