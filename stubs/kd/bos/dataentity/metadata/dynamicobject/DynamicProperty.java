/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Base of the properties of a DynamicObjectType: name, alias (column name), display name, value
 * type and owning type.
 */
public abstract class DynamicProperty implements IDataEntityProperty, Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String alias;
    private LocaleString displayName;
    private Class<?> propertyType = Object.class;
    private DynamicObjectType parent;
    private boolean dbIgnore;

    protected DynamicProperty() {
    }

    protected DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** True when the property has no column of its own (not stored). */
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    @Override
    public Object getValue(Object dataEntity) {
        if (dataEntity == null) {
            return null;
        }
        return ((DynamicObject) dataEntity).get(name);
    }

    /**
     * The value a new DynamicObject holds for this property: zero/false for primitive value
     * types, zero for BigDecimal, null otherwise. Collection properties override this to give an
     * empty row collection.
     */
    public Object createDefaultValue(DynamicObject owner) {
        Class<?> t = propertyType;
        if (t == boolean.class) {
            return Boolean.FALSE;
        } else if (t == long.class) {
            return 0L;
        } else if (t == int.class) {
            return 0;
        } else if (t == short.class) {
            return (short) 0;
        } else if (t == double.class) {
            return 0d;
        } else if (t == float.class) {
            return 0f;
        } else if (t == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        return null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
