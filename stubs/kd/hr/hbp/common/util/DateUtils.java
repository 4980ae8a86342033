/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting.
 */
public class DateUtils {

    /** Formats the date with the pattern (e.g. a DatePattern constant); null gives null. */
    public static String dateToString(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }
}
