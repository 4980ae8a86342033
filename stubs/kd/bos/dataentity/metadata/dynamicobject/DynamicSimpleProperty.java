/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.sql.Types;

/**
 * A property holding a plain value (text, number, date, boolean ...), stored in one column.
 */
public class DynamicSimpleProperty extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private boolean primaryKey;
    /** java.sql.Types code of the column. */
    private int dbType = Types.NVARCHAR;

    public DynamicSimpleProperty() {
        super();
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType) {
        super(name);
        setPropertyType(propertyType);
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public int getDbType() {
        return dbType;
    }

    public void setDbType(int dbType) {
        this.dbType = dbType;
    }
}
