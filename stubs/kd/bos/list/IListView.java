/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.list;

import kd.bos.form.IFormView;

/** The view of a list form: the bill form it lists, and its left tree (for tree lists). */
public interface IListView extends IFormView {

    /** The form id of the bill/base data the list shows. */
    String getBillFormId();

    /** The left tree of a tree list, or null when the list has none. */
    ITreeListView getTreeListView();
}
