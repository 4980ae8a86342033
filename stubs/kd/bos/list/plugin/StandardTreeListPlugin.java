/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;

/**
 * Base plug-in of a list with a left tree. Its view is the list view (IListView), whose tree list view gives
 * the tree model and the tree control. The hooks below are the ones tree-list plug-ins override; the base
 * versions do the plain default work.
 */
public class StandardTreeListPlugin extends kd.bos.form.plugin.AbstractFormPlugin
        implements TreeNodeClickListener, SearchEnterListener {

    /** Filters the last tree-node click built for the list (see treeNodeClick). */
    private final List<QFilter> treeListFilters = new ArrayList<>();

    /** The left tree of the list, or null when the view is not a list view with a tree. */
    public ITreeListView getTreeListView() {
        IFormView view = getView();
        if (view instanceof IListView) {
            return ((IListView) view).getTreeListView();
        }
        return null;
    }

    /** The model of the left tree, or null when there is none. */
    public ITreeModel getTreeModel() {
        ITreeListView treeListView = getTreeListView();
        return treeListView == null ? null : treeListView.getTreeModel();
    }

    /** The list filters built by the last tree-node click. */
    public List<QFilter> getTreeListFilters() {
        return treeListFilters;
    }

    /** The tree is being set up (its root exists in the tree model). */
    public void initializeTree(EventObject e) {
    }

    /** The toolbar above the tree is being set up. */
    public void initTreeToolbar(EventObject e) {
    }

    /** A node asks for its children: by default the children it already has in the tree model. */
    public void refreshNode(RefreshNodeEvent e) {
        ITreeModel treeModel = getTreeModel();
        if (treeModel == null || treeModel.getRoot() == null || e.getNodeId() == null) {
            return;
        }
        TreeNode node = treeModel.getRoot().getTreeNode(e.getNodeId().toString());
        if (node != null && node.getChildren() != null) {
            e.setChildNodes(new ArrayList<>(node.getChildren()));
        }
    }

    /**
     * A tree node was clicked: the list filter for the node is built through buildTreeListFilter and kept
     * (getTreeListFilters) for the list to query with.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        BuildTreeListFilterEvent filterEvent = new BuildTreeListFilterEvent(this, e.getNodeId());
        buildTreeListFilter(filterEvent);
        treeListFilters.clear();
        treeListFilters.addAll(filterEvent.getQFilters());
        // The list view, listening to the tree after its plug-ins, queries its rows with getTreeListFilters().
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent e) {
    }

    /**
     * Searches the tree: nodes of the tree model whose text (or id) contains the text. The first match gets
     * the focus. The text and the matched node ids are kept in the page cache under
     * "<pageId>_oldSearchText" and "<pageId>_matchNodes".
     */
    @Override
    public void search(SearchEnterEvent e) {
        ITreeModel treeModel = getTreeModel();
        String text = e.getText();
        if (treeModel == null || treeModel.getRoot() == null) {
            return;
        }
        final List<TreeNode> matches = new ArrayList<>();
        if (text != null && !text.trim().isEmpty()) {
            final String key = text.trim().toLowerCase();
            treeModel.getRoot().iterate(Integer.MAX_VALUE, node -> {
                String nodeText = node.getText() == null ? "" : node.getText().toLowerCase();
                String nodeId = node.getId() == null ? "" : node.getId().toLowerCase();
                if (nodeText.contains(key) || nodeId.contains(key)) {
                    matches.add(node);
                }
            });
        }
        IFormView view = getView();
        if (view != null) {
            IPageCache pageCache = view.getPageCache();
            String pageId = view.getPageId();
            if (pageCache != null) {
                StringBuilder ids = new StringBuilder();
                for (TreeNode node : matches) {
                    if (ids.length() > 0) {
                        ids.append(',');
                    }
                    ids.append(node.getId());
                }
                pageCache.put(pageId + "_oldSearchText", text == null ? "" : text);
                pageCache.put(pageId + "_matchNodes", ids.toString());
            }
        }
        ITreeListView treeListView = getTreeListView();
        TreeView treeView = treeListView == null ? null : treeListView.getTreeView();
        if (treeView != null && !matches.isEmpty()) {
            TreeNode first = matches.get(0);
            treeView.showNode(first.getId());
            treeView.focusNode(first);
        }
    }

    /** Builds the list filter for the chosen node (see BuildTreeListFilterEvent). */
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    /** The list is about to open a bill. */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    /** A hyperlink cell of the list was clicked. */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    /** The list is about to query its rows. */
    public void setFilter(SetFilterEvent e) {
    }

    /** The F7 of a field of the list filter panel is about to open. */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    /** The search button of the list filter panel was clicked. */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    /** A page of list rows was read, before its cells are formatted. */
    public void beforePackageData(BeforePackageDataEvent e) {
    }

    /** A list cell is formatted. */
    public void packageData(PackageDataEvent e) {
    }
}
