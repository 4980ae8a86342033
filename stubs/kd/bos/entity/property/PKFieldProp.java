/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

import java.sql.Types;

/**
 * The primary key field of an entity (long by default; a text key sets String.class).
 */
public class PKFieldProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public PKFieldProp() {
        super();
        setPropertyType(long.class);
        setDbType(Types.BIGINT);
        setPrimaryKey(true);
    }

    @Override
    public void setPropertyType(Class<?> propertyType) {
        super.setPropertyType(propertyType);
        setDbType(propertyType == String.class ? Types.VARCHAR : Types.BIGINT);
    }
}
