/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.context;

/** Binds a context to the current thread. */
public class RequestContextThreadBinder {

    public static void bind(RequestContext rc) {
        RequestContext.set(rc);
    }
}
