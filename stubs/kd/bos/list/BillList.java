/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.list;

import kd.bos.form.control.Control;

/** The grid of a list form. refresh() asks it to query its rows again. */
public class BillList extends Control {

    private int refreshCount;

    public BillList() {
    }

    /** Reloads the rows of the list (its list view queries them again); the request is counted. */
    public void refresh() {
        refreshCount++;
        if (getView() instanceof kd.bos.mvc.list.ListView) {
            ((kd.bos.mvc.list.ListView) getView()).refresh();
        }
    }

    /** How many times refresh() was called. */
    public int getRefreshCount() {
        return refreshCount;
    }
}
