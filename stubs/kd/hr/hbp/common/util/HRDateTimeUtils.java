/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * HR date-time formatting.
 */
public class HRDateTimeUtils {

    /** Formats the date with the pattern; null gives null. */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /** The date part only, "yyyy-MM-dd" (no hours and minutes); null gives null. */
    public static String getDateStrWithoutMin(Date date) {
        return format(date, "yyyy-MM-dd");
    }
}
