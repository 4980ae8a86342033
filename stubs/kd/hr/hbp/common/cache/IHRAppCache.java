/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.cache;

/**
 * A cache region of one application: values by key.
 */
public interface IHRAppCache {

    void put(String key, Object value);

    /** The value under the key as the given type, or null when there is none. */
    <T> T get(String key, Class<T> type);

    void remove(String key);
}
