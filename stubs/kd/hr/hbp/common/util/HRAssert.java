/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.util;

import kd.bos.exception.KDBizException;

/**
 * Argument checks that throw KDBizException with the given message.
 */
public class HRAssert {

    public static void notNull(Object obj, String message) {
        if (obj == null) {
            throw new KDBizException(message);
        }
    }

    /** The message is a String.format pattern filled with args. */
    public static void notNull(Object obj, String messagePattern, Object... args) {
        if (obj == null) {
            throw new KDBizException(String.format(messagePattern, args));
        }
    }

    public static void notBlank(String text, String message) {
        if (HRStringUtils.isBlank(text)) {
            throw new KDBizException(message);
        }
    }

    public static void notEmpty(String text, String message) {
        if (HRStringUtils.isEmpty(text)) {
            throw new KDBizException(message);
        }
    }
}
