/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Builds show parameters for common forms. */
public class ShowFormHelper {

    private ShowFormHelper() {
    }

    /**
     * A lookup list (F7) of an entity: its list is shown for picking rows; the picked rows come
     * back to the caller's closedCallBack as a ListSelectedRowCollection.
     */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(formId);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("isMultiSelect", isMultiSelect);
        return parameter;
    }
}
