/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.util;

import java.io.Serializable;
import java.lang.reflect.Method;

import kd.bos.dataentity.utils.ObjectUtils;

/**
 * HR object helpers: emptiness check and deep copy.
 */
public class HRObjectUtils {

    /** Null, an empty text, collection, map or array count as empty. */
    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

    /**
     * Deep copy: a Serializable object is copied through serialization; another object with a public
     * clone() is cloned; null stays null.
     */
    public static Object clone(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Serializable) {
            return org.apache.commons.lang3.SerializationUtils.clone((Serializable) obj);
        }
        if (obj instanceof Cloneable) {
            try {
                Method m = obj.getClass().getMethod("clone");
                return m.invoke(obj);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot clone " + obj.getClass().getName(), e);
            }
        }
        throw new IllegalArgumentException("cannot clone " + obj.getClass().getName());
    }
}
