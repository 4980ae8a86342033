/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

import java.sql.Types;

/**
 * An integer field (int).
 */
public class IntegerProp extends DecimalProp {

    private static final long serialVersionUID = 1L;

    public IntegerProp() {
        super();
        setPropertyType(int.class);
        setDbType(Types.INTEGER);
    }
}
