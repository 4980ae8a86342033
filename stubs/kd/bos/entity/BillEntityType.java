/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MainOrgProp;

/**
 * The type of a bill: names of its bill number and bill status fields; its main organisation
 * field.
 */
public class BillEntityType extends MainEntityType {

    private static final long serialVersionUID = 1L;

    private String billNo;
    private String billStatus;

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    /** The main organisation field (named by getMainOrg()), or null. */
    public MainOrgProp getMainOrgProperty() {
        if (getMainOrg() == null) {
            return null;
        }
        IDataEntityProperty p = findProperty(getMainOrg());
        return p instanceof MainOrgProp ? (MainOrgProp) p : null;
    }
}
