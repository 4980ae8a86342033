/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A date-time field (java.util.Date).
 */
public class DateTimeProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    private String relateDateTimeRange;

    public DateTimeProp() {
        super();
        setPropertyType(Date.class);
        setDbType(Types.TIMESTAMP);
    }

    /** The key of the date range field this field belongs to, or null. */
    public String getRelateDateTimeRange() {
        return relateDateTimeRange;
    }

    /** Formats a date as "yyyy-MM-dd HH:mm:ss" (the stand-in keeps one time zone). */
    public String format(DynamicObject dataEntity, Date date) {
        return date == null ? null : new SimpleDateFormat(PATTERN).format(date);
    }

    /** Parses "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd". */
    public Date parse(DynamicObject dataEntity, String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String s = text.trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? PATTERN : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
