/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.util;

/**
 * Date format patterns (java.text.SimpleDateFormat syntax).
 */
public class DatePattern {

    public static final String YYYY_MM_DD_PURE = "yyyyMMdd";

    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
}
