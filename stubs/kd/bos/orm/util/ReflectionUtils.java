/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.orm.util;

import java.lang.reflect.Field;

public class ReflectionUtils {

    public static void makeAccessible(Field field) {
        if (field != null && !field.isAccessible()) {
            field.setAccessible(true);
        }
    }
}
