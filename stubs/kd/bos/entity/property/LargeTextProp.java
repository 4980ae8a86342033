/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

import java.sql.Types;

/**
 * A large text field.
 */
public class LargeTextProp extends TextProp {

    private static final long serialVersionUID = 1L;

    public LargeTextProp() {
        super();
        setDbType(Types.NCLOB);
    }
}
