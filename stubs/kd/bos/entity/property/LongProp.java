/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

import java.sql.Types;

/**
 * A long field, also used for the id property that accompanies a reference.
 */
public class LongProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private boolean refIdProp;

    public LongProp() {
        super();
        setPropertyType(long.class);
        setDbType(Types.BIGINT);
    }

    /**
     * @param refIdProp true for the id property that accompanies a reference property
     */
    public LongProp(boolean refIdProp) {
        this();
        this.refIdProp = refIdProp;
    }
}
