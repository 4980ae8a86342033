/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory application caches: HRAppCache.get(appName) gives the one cache of that application.
 * Like a shared cache, it holds a copy of each serializable value: a value read back is a copy of
 * what was put, so a change of it counts only once it is put again.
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
            values.put(key, copy(value));
        }
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Object value = copy(values.get(key));
        if (value == null) {
            return null;
        }
        if (type == String.class && !(value instanceof String)) {
            return type.cast(String.valueOf(value));
        }
        return type.cast(value);
    }

    /** A copy of a serializable value (through serialization); other values as they are. */
    private static Object copy(Object value) {
        if (!(value instanceof Serializable) || value instanceof String) {
            return value;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            return value;
        }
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
