/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

/**
 * A field referencing a bill (getBillEntityId()); like a base data field its value is a
 * DynamicObject and its column holds the referenced id.
 */
public class RefBillProp extends DynamicComplexProperty implements IFieldHandle {

    private static final long serialVersionUID = 1L;

    private String billEntityId;
    private boolean exportable = true;
    private boolean sysField;

    public RefBillProp() {
        super();
    }

    public String getBillEntityId() {
        return billEntityId;
    }

    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }

    /** The bill's type: the one set, else the registered type of the bill entity. */
    @Override
    public EntityType getComplexType() {
        DynamicObjectType t = super.getComplexType();
        if (t == null && billEntityId != null && EntityMetadataCache.isRegistered(billEntityId)) {
            t = EntityMetadataCache.getDataEntityType(billEntityId);
            setComplexType(t);
        }
        return (EntityType) t;
    }

    @Override
    public boolean isExportable() {
        return exportable;
    }

    @Override
    public boolean isSysField() {
        return sysField;
    }

    @Override
    protected DynamicSimpleProperty newRefIdProp(Class<?> pkType) {
        if (pkType == String.class) {
            return new TextProp();
        }
        return new LongProp(true);
    }
}
