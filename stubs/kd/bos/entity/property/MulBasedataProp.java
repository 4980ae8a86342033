/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

/**
 * A multi-select base data field: its value is a MulBasedataDynamicObjectCollection of rows of
 * the item type; each row holds one referenced base data object in its reference property
 * (usually "fbasedataid", with the id in "fbasedataid_id") and a row key ("pkid").
 */
public class MulBasedataProp extends DynamicProperty implements IBasedataField, IFieldHandle {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType itemType;
    private EntityType complexType;
    private String baseEntityId;
    private String displayProp;
    private String numberProp;
    private boolean mustInput;
    private boolean groupControl = true;
    private boolean exportable = true;
    private boolean sysField;

    public MulBasedataProp() {
        super();
        setPropertyType(DynamicObjectCollection.class);
    }

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name);
        setPropertyType(DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    /**
     * The type of the rows; when none was set and the base entity is known, a row type with
     * "pkid" (row key, column fpkid), "fbasedataid" (reference to the base entity, column
     * fbasedataid) and "fbasedataid_id" is made.
     */
    public DynamicObjectType getItemType() {
        if (itemType == null && baseEntityId != null) {
            DynamicObjectType t = new DynamicObjectType(getName());
            LongProp pk = new LongProp();
            pk.setName("pkid");
            pk.setAlias("fpkid");
            pk.setPrimaryKey(true);
            t.registerSimpleProperty(pk);
            BasedataProp ref = new BasedataProp();
            ref.setName("fbasedataid");
            ref.setAlias("fbasedataid");
            ref.setBaseEntityId(baseEntityId);
            ref.setDisplayName(getDisplayName());
            LongProp refId = new LongProp(true);
            refId.setName("fbasedataid_id");
            refId.setAlias("fbasedataid");
            ref.setRefIdProp(refId);
            ref.setRefIdPropName("fbasedataid_id");
            t.registerSimpleProperty(refId);
            t.registerComplexProperty(ref);
            setItemType(t);
        }
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
        if (itemType != null && getParent() != null) {
            itemType.setParent(getParent());
        }
    }

    @Override
    public void setParent(DynamicObjectType parent) {
        super.setParent(parent);
        if (itemType != null) {
            itemType.setParent(parent);
        }
    }

    /** The reference property of the rows ("fbasedataid", else the first reference property). */
    public IComplexProperty getRefBaseProp() {
        DynamicObjectType itemType = getItemType();
        if (itemType == null) {
            return null;
        }
        IDataEntityProperty p = itemType.getProperties().get("fbasedataid");
        if (p instanceof IComplexProperty) {
            return (IComplexProperty) p;
        }
        for (IDataEntityProperty q : itemType.getProperties()) {
            if (q instanceof IComplexProperty) {
                return (IComplexProperty) q;
            }
        }
        return null;
    }

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /**
     * The base entity's type: the one set, else that of the rows' reference property, else the
     * registered type of the base entity.
     */
    @Override
    public EntityType getComplexType() {
        if (complexType != null) {
            return complexType;
        }
        IComplexProperty ref = getRefBaseProp();
        if (ref != null && ref.getComplexType() instanceof EntityType) {
            return (EntityType) ref.getComplexType();
        }
        if (baseEntityId != null && EntityMetadataCache.isRegistered(baseEntityId)) {
            return EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return null;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public String getNumberProp() {
        return numberProp;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setGroupControl(boolean groupControl) {
        this.groupControl = groupControl;
    }

    @Override
    public boolean isExportable() {
        return exportable;
    }

    @Override
    public boolean isSysField() {
        return sysField;
    }

    /** An empty row collection of the item type. */
    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(getItemType(), owner);
    }
}
