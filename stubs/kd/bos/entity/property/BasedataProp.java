/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

/**
 * A base data field: its value is a DynamicObject of the base entity (getBaseEntityId(), type
 * getComplexType()); the column (alias) holds the referenced id, kept in the id property
 * (refIdPropName, e.g. "entity_id") when the entity registers one.
 */
public class BasedataProp extends DynamicComplexProperty implements IBasedataField, IFieldHandle {

    private static final long serialVersionUID = 1L;

    private String baseEntityId;
    private String displayProp;
    private String editSearchProp;
    private String numberProp;
    private boolean mustInput;
    private boolean exportable = true;
    private boolean sysField;

    public BasedataProp() {
        super();
    }

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /**
     * The base entity's type: the one set, else the registered type of the base entity.
     */
    @Override
    public EntityType getComplexType() {
        DynamicObjectType t = super.getComplexType();
        if (t == null && baseEntityId != null && EntityMetadataCache.isRegistered(baseEntityId)) {
            t = EntityMetadataCache.getDataEntityType(baseEntityId);
            setComplexType(t);
        }
        return (EntityType) t;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }

    /** The referenced field shown for the value (e.g. "name"). */
    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getEditSearchProp() {
        return editSearchProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }

    public String getNumberProp() {
        return numberProp;
    }

    public void setNumberProp(String numberProp) {
        this.numberProp = numberProp;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public boolean isExportable() {
        return exportable;
    }

    @Override
    public boolean isSysField() {
        return sysField;
    }

    /**
     * Whether the other field references the same base entity.
     */
    public boolean isFromSampleMaster(IDataEntityProperty other) {
        return other instanceof BasedataProp && Objects.equals(baseEntityId, ((BasedataProp) other).getBaseEntityId());
    }

    @Override
    protected DynamicSimpleProperty newRefIdProp(Class<?> pkType) {
        if (pkType == String.class) {
            return new TextProp();
        }
        return new LongProp(true);
    }
}
