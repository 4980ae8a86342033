/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.business.service.complexobj.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for join-condition expressions.
 */
public class JoinExprUtil {

    private static final Pattern DATE_EXPR = Pattern.compile("^\\{ts\\s*'(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})'\\}$");

    /** Whether the text is a date literal {ts'yyyy-MM-dd HH:mm:ss'} holding a real date and time. */
    public static boolean isDateExpr(String value) {
        if (value == null) {
            return false;
        }
        Matcher matcher = DATE_EXPR.matcher(value.trim());
        if (!matcher.matches()) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setLenient(false);
        try {
            format.parse(matcher.group(1));
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}
