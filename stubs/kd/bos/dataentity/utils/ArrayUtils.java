/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.dataentity.utils;

/**
 * Array helpers.
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public static <T> boolean isNotEmpty(T[] array) {
        return !isEmpty(array);
    }
}
