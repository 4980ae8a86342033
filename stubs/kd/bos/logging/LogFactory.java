/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.logging;

/** Hands out plain stderr loggers named after a class. */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz == null ? "root" : clazz.getName());
    }
}
