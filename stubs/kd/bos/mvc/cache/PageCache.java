/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/** In-memory page cache of one page, backed by a map. */
public class PageCache implements IPageCache {

    private String pageId;
    private final Map<String, String> values = new LinkedHashMap<>();

    public PageCache() {
    }

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public synchronized String get(String key) {
        return values.get(key);
    }

    @Override
    public synchronized void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public synchronized void put(Map<String, String> map) {
        if (map == null) {
            return;
        }
        for (Map.Entry<String, String> e : map.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public synchronized void remove(String key) {
        values.remove(key);
    }

    @Override
    public synchronized Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public String toString() {
        return "PageCache[" + pageId + "]" + values;
    }
}
