/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.sql.Types;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;

/**
 * A property whose value is a DynamicObject of another type (a reference), e.g. a base data
 * field. The referenced object's id is kept in a second, simple property (refIdPropName, e.g.
 * "entity_id") when the owning type registers one; its column is this property's alias.
 */
public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType complexType;
    private DynamicSimpleProperty refIdProp;
    private String refIdPropName;

    public DynamicComplexProperty() {
        super();
        setPropertyType(DynamicObject.class);
    }

    @Override
    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    /** The simple property holding the referenced id (may be null). */
    public DynamicSimpleProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
        this.refIdProp = refIdProp;
        if (refIdProp != null && refIdPropName == null) {
            refIdPropName = refIdProp.getName();
        }
    }

    public String getRefIdPropName() {
        return refIdPropName;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    /**
     * A new simple property for the referenced id, typed like the referenced type's primary key
     * (long unless the key is a text). The caller names and registers it.
     */
    public DynamicSimpleProperty createRefIDProp() {
        Class<?> pkType = long.class;
        DynamicObjectType ct = getComplexType();
        if (ct != null && ct.getPrimaryKey() != null && ct.getPrimaryKey().getPropertyType() != null) {
            pkType = ct.getPrimaryKey().getPropertyType();
        }
        DynamicSimpleProperty p = newRefIdProp(pkType);
        p.setAlias(getAlias());
        p.setDisplayName(getDisplayName());
        return p;
    }

    /**
     * Creates the id property object for a key type; entity property classes override it to
     * give their own property classes.
     */
    protected DynamicSimpleProperty newRefIdProp(Class<?> pkType) {
        DynamicSimpleProperty p = new DynamicSimpleProperty();
        p.setPropertyType(pkType);
        p.setDbType(pkType == String.class ? Types.VARCHAR : Types.BIGINT);
        return p;
    }
}
