/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.service;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Platform services by type. A service a run registered is returned; otherwise a concrete service
 * class is created once (by its no-argument constructor) and kept.
 */
public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        Object s = SERVICES.get(clazz);
        if (s == null && !clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers())) {
            s = SERVICES.computeIfAbsent(clazz, c -> {
                try {
                    return c.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create service " + c.getName(), e);
                }
            });
        }
        return (T) s;
    }
}
