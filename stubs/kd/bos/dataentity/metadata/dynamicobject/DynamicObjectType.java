/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of a DynamicObject: a name (entity number), an alias (table name), a display name,
 * its properties and, for entry (row) types, the parent type.
 * Properties are added with register*Property; a simple property flagged primary key becomes
 * the type's primary key.
 */
public class DynamicObjectType implements IDataEntityType, Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String alias;
    private LocaleString displayName;
    private DynamicObjectType parent;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicSimpleProperty primaryKey;
    private boolean dbIgnore;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property with this name, or null. */
    public DynamicProperty getProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    public DynamicSimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DynamicSimpleProperty primaryKey) {
        if (primaryKey != null) {
            primaryKey.setPrimaryKey(true);
        }
        this.primaryKey = primaryKey;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
        if (property.isPrimaryKey()) {
            this.primaryKey = property;
        }
    }

    public void registerComplexProperty(DynamicComplexProperty property) {
        addProperty(property);
    }

    /**
     * Registers a property whose value is a collection of rows (an entry or a multi-select
     * base data field); a row type of its own gets this type as parent.
     */
    public void registerCollectionProperty(DynamicProperty property) {
        addProperty(property);
    }

    /**
     * Adds the property (replacing one of the same name) and makes this type its parent.
     */
    protected void addProperty(DynamicProperty property) {
        property.setParent(this);
        for (int i = 0; i < properties.size(); i++) {
            IDataEntityProperty old = properties.get(i);
            if (old.getName() != null && old.getName().equals(property.getName())) {
                properties.set(i, property);
                if (old == primaryKey) {
                    primaryKey = null;
                }
                return;
            }
        }
        properties.add(property);
    }

    /**
     * A copy with its own property list (the property objects are shared), so properties
     * registered on the copy do not change this type.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection(this.properties);
        return copy;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
