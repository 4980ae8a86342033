/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.ext.hr.metadata.edit;

import kd.bos.form.field.MulBasedataEdit;

/** Editor of a multi-select query field. */
public class MulQueryEdit extends MulBasedataEdit {

    private String billFormId;
    private String displayProp;
    private String editSearchProp;
    private String listModel;

    public MulQueryEdit() {
    }

    /** The form id of the list the F7 opens. */
    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }

    public void setListModel(String listModel) {
        this.listModel = listModel;
    }
}
