/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

/** A base-data (reference) field of the designer: it refers to rows of the base entity baseEntityId. */
public class BasedataField extends Field<kd.bos.entity.property.BasedataProp> {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
