/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.util;

/**
 * HR string helpers: null-safe comparisons and emptiness checks.
 */
public class HRStringUtils {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits on any of the separator characters; adjacent separators give no empty tokens; null
     * gives null.
     */
    public static String[] split(String s, String separatorChars) {
        return org.apache.commons.lang3.StringUtils.split(s, separatorChars);
    }
}
