/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.ext.hr.metadata.field;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.MulBasedataField;

/**
 * An HR multi-select query field of the designer: a multi base-data field over a query entity,
 * with the F7 list form (billFormId), the display / search properties and the design metadata of
 * the referenced entity. Its base entity id may be a metadata id rather than a number.
 */
public class MulQueryField extends MulBasedataField {

    private String billFormId;
    private String displayProp;
    private String editSearchProp;
    private EntityMetadata entityMetadata;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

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

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    /** The referenced entity's number: from its metadata when set, else the base entity id (an id or a number). */
    @Override
    protected String getRefEntityNumber() {
        if (entityMetadata != null && entityMetadata.getKey() != null) {
            return entityMetadata.getKey();
        }
        String baseEntityId = getBaseEntityId();
        Object meta = kd.bos.metadata.dao.MetadataDao.readMeta(baseEntityId, kd.bos.metadata.dao.MetaCategory.Entity);
        if (meta instanceof EntityMetadata && ((EntityMetadata) meta).getKey() != null) {
            return ((EntityMetadata) meta).getKey();
        }
        return baseEntityId;
    }
}
