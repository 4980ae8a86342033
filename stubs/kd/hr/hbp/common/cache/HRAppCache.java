/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory application caches: HRAppCache.get(appName) gives the one cache of that application.
 */
public class HRAppCache implements IHRAppCache {

    private static final Map<String, HRAppCache> CACHES = new ConcurrentHashMap<>();

    private final String appName;

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private HRAppCache(String appName) {
        this.appName = appName;
    }

    /** The cache of the application, created on first use. */
    public static IHRAppCache get(String appName) {
        return CACHES.computeIfAbsent(appName, HRAppCache::new);
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (type == String.class && !(value instanceof String)) {
            return type.cast(String.valueOf(value));
        }
        return type.cast(value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public String toString() {
        return "HRAppCache[" + appName + "]" + values.keySet();
    }
}
