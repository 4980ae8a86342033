/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.ext.hr.metadata.field;

import kd.bos.metadata.entity.businessfield.BasedataField;

/**
 * An HR person field of the designer: a base-data field over an HR person query entity, with the
 * person entity it shows (personEntityName), the F7 list form (billFormId) and the properties used
 * to display, search and number the chosen person.
 */
public class PersonField extends BasedataField {

    private String personEntityName;
    private String billFormId;
    private String displayProp;
    private String editSearchProp;
    private String numberProp;

    public String getPersonEntityName() {
        return personEntityName;
    }

    public void setPersonEntityName(String personEntityName) {
        this.personEntityName = personEntityName;
    }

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

    public void setNumberProp(String numberProp) {
        this.numberProp = numberProp;
    }
}
