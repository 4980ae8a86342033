/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.util;

import java.util.Collection;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * Shorthands for common QFilters.
 */
public class HRQFilterHelper {

    /** field = value */
    public static QFilter buildEql(String field, Object value) {
        return new QFilter(field, QCP.equals, value);
    }

    /** field in values */
    public static QFilter buildIn(String field, Collection<?> values) {
        return new QFilter(field, QCP.in, values);
    }
}
