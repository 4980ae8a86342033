/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One trace span: keeps its tags in memory.
 */
public class EntityTraceSpan implements AutoCloseable {

    private final String type;
    private final String name;
    private final Map<String, Object> tags = new LinkedHashMap<>();
    private Throwable error;
    private boolean closed;

    public EntityTraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public void addLocaleTag(String key, Object value) {
        tags.put(key, value);
    }

    public void throwException(Throwable e) {
        this.error = e;
    }

    @Override
    public void close() {
        closed = true;
    }
}
