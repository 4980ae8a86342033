/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * A decimal field (BigDecimal); new objects hold 0.
 */
public class DecimalProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public DecimalProp() {
        super();
        setPropertyType(BigDecimal.class);
        setDbType(Types.DECIMAL);
    }
}
