/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

/** The left tree of a tree list: its model (nodes, current node) and its tree control. */
public interface ITreeListView {

    ITreeModel getTreeModel();

    TreeView getTreeView();
}
