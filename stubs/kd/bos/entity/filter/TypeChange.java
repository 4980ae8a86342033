/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.filter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Text to value conversions (blank or bad text gives 0, false or null). */
public class TypeChange {

    private TypeChange() {
    }

    public static int stringToInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static long stringToLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    public static float stringToFloat(String text) {
        try {
            return Float.parseFloat(text.trim());
        } catch (RuntimeException e) {
            return 0F;
        }
    }

    /** "true"/"1" (any case) give true. */
    public static boolean stringToBoolean(String text) {
        if (text == null) {
            return false;
        }
        String t = text.trim();
        return "true".equalsIgnoreCase(t) || "1".equals(t);
    }

    /** Reads "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd"; null when none fits. */
    public static Date stringToDate(String text) {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(t);
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }
}
