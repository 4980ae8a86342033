/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.dataentity.trace;

import java.util.Map;

/**
 * Trace spans around entity work. The stand-in keeps span tags in the span object only.
 */
public class EntityTracer {

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan(type, name);
    }

    /**
     * Records a failure with its tags; the caller rethrows the exception itself.
     */
    public static void throwException(String type, String name, Object tag, Exception e, Map<String, Object> tags) {
        // nothing is traced in the stand-in
    }
}
