/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

import java.sql.Types;

/**
 * A time-of-day field: seconds since midnight (int).
 */
public class TimeProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private String relateTimeRange;

    public TimeProp() {
        super();
        setPropertyType(int.class);
        setDbType(Types.INTEGER);
    }

    /** The key of the time range field this field belongs to, or null. */
    public String getRelateTimeRange() {
        return relateTimeRange;
    }
}
