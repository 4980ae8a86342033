/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

import java.sql.Types;

/**
 * A date field (a date-time without the time).
 */
public class DateProp extends DateTimeProp {

    private static final long serialVersionUID = 1L;

    public DateProp() {
        super();
        setDbType(Types.DATE);
    }
}
