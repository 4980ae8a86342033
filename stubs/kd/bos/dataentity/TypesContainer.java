/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates and keeps one instance per class name (public no-arg constructor).
 */
public class TypesContainer {

    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getOrRegisterSingletonInstance(String className) {
        Object inst = SINGLETONS.get(className);
        if (inst == null) {
            synchronized (SINGLETONS) {
                inst = SINGLETONS.get(className);
                if (inst == null) {
                    try {
                        ClassLoader cl = Thread.currentThread().getContextClassLoader();
                        if (cl == null) {
                            cl = TypesContainer.class.getClassLoader();
                        }
                        Class<?> cls = Class.forName(className, true, cl);
                        inst = cls.getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("cannot create an instance of " + className, e);
                    }
                    SINGLETONS.put(className, inst);
                }
            }
        }
        return (T) inst;
    }
}
