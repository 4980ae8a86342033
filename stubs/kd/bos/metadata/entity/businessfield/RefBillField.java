/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

/** A field of the designer that refers to a bill of the entity billEntityId. */
public class RefBillField extends Field<kd.bos.entity.property.RefBillProp> {

    private String billEntityId;

    public String getBillEntityId() {
        return billEntityId;
    }

    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }
}
