/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

import java.sql.Types;

/**
 * A check box field (boolean; the store keeps it as 1/0 in a CHAR column).
 */
public class BooleanProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public BooleanProp() {
        super();
        setPropertyType(boolean.class);
        setDbType(Types.CHAR);
    }
}
