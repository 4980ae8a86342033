/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    public static String getEmpty() {
        return "";
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Splits at any of the separator characters. With removeEmpty the empty pieces (for example
     * between two adjacent separators) are dropped. A null text gives null.
     */
    public static String[] split(String s, boolean removeEmpty, char... separators) {
        if (s == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean sep = false;
            if (separators != null) {
                for (char x : separators) {
                    if (x == c) {
                        sep = true;
                        break;
                    }
                }
            }
            if (sep) {
                if (!removeEmpty || cur.length() > 0) {
                    parts.add(cur.toString());
                }
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (!removeEmpty || cur.length() > 0) {
            parts.add(cur.toString());
        }
        return parts.toArray(new String[0]);
    }
}
