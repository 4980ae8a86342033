/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.FormShowParameter;

/**
 * Parameter to show a list form (form id e.g. "bos_list") of the bill form billFormId: look-up mode (the list
 * is opened to pick rows), multi-select, rows to preselect and the list filter.
 */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean lookUp;
    private List<Object> selectedRows = new ArrayList<>();
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    /** Primary keys of the rows to show as selected. */
    public void setSelectedRows(Object[] pks) {
        this.selectedRows = pks == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(pks));
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
