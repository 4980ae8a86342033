/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

/** Model of a bill form. */
public class BillModel extends AbstractFormDataModel {

    public BillModel(MainEntityType dataEntityType) {
        super(dataEntityType);
    }

    /** A row of an entry. */
    public DynamicObject getEntryEntity(String entryKey, int row) {
        return getEntryRowEntity(entryKey, row);
    }
}
