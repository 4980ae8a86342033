/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * The view of a list form: a form view that lists the rows of an entity (its bill form id). A
 * list whose form has a TreeView control is a tree list: its tree model has a root node "0"
 * (text: the form's name) that the tree-list plug-ins fill in initializeTree; the plug-ins that
 * listen to node clicks get the tree's clicks, and refreshNode of the tree model asks them for a
 * node's children.
 * <p>
 * The list's toolbars pass their item clicks to the plug-ins. The list queries its rows
 * (getRows) when it opens, when a tree node is clicked and on refresh: the list filter of its
 * show parameter, the tree-list filters of the last node click and the filters of the plug-ins'
 * setFilter, through the store. The rows of a query are packaged for display as one page: the
 * tree-list plug-ins get beforePackageData with the page, then packageData for each cell of the
 * form's dynamic text columns.
 */
public class ListView extends AbstractFormView implements IListView {

    private String entityTypeId;
    private TreeListView treeListView;
    private List<DynamicObject> rows = new ArrayList<>();
    private final List<Map<String, Object>> formatValues = new ArrayList<>();
    private String orderBy;

    /** The entity whose rows the list shows (a query entity for a query list). */
    public String getEntityTypeId() {
        return entityTypeId == null ? getBillFormId() : entityTypeId;
    }

    @Override
    public String getBillFormId() {
        if (getFormShowParameter() instanceof ListShowParameter
            && ((ListShowParameter) getFormShowParameter()).getBillFormId() != null) {
            return ((ListShowParameter) getFormShowParameter()).getBillFormId();
        }
        FormConfig config = getFormConfig();
        return config == null ? null : config.getBillFormId();
    }

    /** A ListShowParameter naming a bill opens the bill's list (FormMetadataCache.getListFormConfig). */
    @Override
    protected FormConfig findFormConfig() {
        if (getFormShowParameter() instanceof ListShowParameter
            && ((ListShowParameter) getFormShowParameter()).getBillFormId() != null) {
            return FormMetadataCache.getListFormConfig(getFormShowParameter().getFormId(),
                ((ListShowParameter) getFormShowParameter()).getBillFormId());
        }
        return super.findFormConfig();
    }

    /**
     * The provider of the list's rows: the form's "dataProvider" class (else a ListDataProvider)
     * over the list's entity and columns.
     */
    public ListDataProvider getDataProvider() {
        FormConfig config = getFormConfig();
        String className = config == null ? null : config.getDataProvider();
        ListDataProvider provider;
        try {
            provider = className == null ? new ListDataProvider()
                : (ListDataProvider) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the data provider " + className, e);
        }
        provider.setEntityName(getEntityTypeId());
        if (config != null && config.getListFields() != null) {
            provider.setSelectFields(config.getListFields());
        }
        return provider;
    }

    /** The rows of the last query (see refresh). */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The text the plug-ins' packageData gave the cell of a dynamic text column in a row of the last query. */
    public Object getFormatValue(int row, String columnKey) {
        return formatValues.get(row).get(columnKey);
    }

    /** The order the plug-ins' setFilter asked for in the last query. */
    public String getOrderBy() {
        return orderBy;
    }

    /**
     * Queries the rows again: setFilter of the plug-ins, then BusinessDataServiceHelper.load of the
     * list's entity with the list filter, the tree-list filters and the setFilter filters, in the
     * setFilter order.
     */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        if (getFormShowParameter() instanceof ListShowParameter) {
            kd.bos.list.ListFilterParameter param = ((ListShowParameter) getFormShowParameter()).getListFilterParameter();
            if (param != null) {
                filters.add(param.getFilter());
                filters.addAll(param.getQFilters());
            }
        }
        SetFilterEvent e = new SetFilterEvent(this);
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof StandardTreeListPlugin) {
                filters.addAll(((StandardTreeListPlugin) plugin).getTreeListFilters());
                ((StandardTreeListPlugin) plugin).setFilter(e);
            } else if (plugin instanceof HRDataBaseList) {
                ((HRDataBaseList) plugin).setFilter(e);
            }
        }
        filters.addAll(e.getQFilters());
        orderBy = e.getOrderBy();
        FormConfig config = getFormConfig();
        String fields = config == null || config.getListFields() == null ? "*" : config.getListFields();
        rows = new ArrayList<>(Arrays.asList(
            BusinessDataServiceHelper.load(getEntityTypeId(), fields, filters.toArray(new QFilter[0]))));
        OrmStore.sort(rows, orderBy);
        packageData(config == null ? new ArrayList<String>() : config.getDynamicTextColumns());
    }

    /** Packages the rows as one page: beforePackageData with the page, then packageData per cell of the columns. */
    private void packageData(List<String> columnKeys) {
        DynamicObjectCollection page = new DynamicObjectCollection();
        page.addAll(rows);
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, page);
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) plugin).beforePackageData(before);
            }
        }
        formatValues.clear();
        for (DynamicObject row : rows) {
            Map<String, Object> values = new HashMap<>();
            for (String key : columnKeys) {
                PackageDataEvent cell = new PackageDataEvent(new DynamicTextColumnDesc(key), row, null);
                for (IFormPlugin plugin : getPlugins()) {
                    if (plugin instanceof StandardTreeListPlugin) {
                        ((StandardTreeListPlugin) plugin).packageData(cell);
                    }
                }
                values.put(key, cell.getFormatValue());
            }
            formatValues.add(values);
        }
    }

    /** Opens the list, then queries its rows. */
    @Override
    protected void open() {
        super.open();
        refresh();
    }

    /** The "refresh" operation queries the rows again. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        OperationResult result = super.invokeOperation(operateKey);
        if ("refresh".equals(operateKey) && result.isSuccess()) {
            refresh();
        }
        return result;
    }

    @Override
    public ITreeListView getTreeListView() {
        return treeListView;
    }

    /** Sets up the tree (initializeTree, initTreeToolbar of the tree-list plug-ins) before the data. */
    @Override
    protected void beforeData() {
        for (java.util.Map<String, Object> def : getFormConfig().getControls()) {
            Control c = getControl((String) def.get("key"));
            if (c instanceof Toolbar) {
                for (IFormPlugin plugin : getPlugins()) {
                    if (plugin instanceof ItemClickListener) {
                        ((Toolbar) c).addItemClickListener((ItemClickListener) plugin);
                    }
                }
            }
        }
        TreeView tree = null;
        for (Control c : allTreeViews()) {
            tree = (TreeView) c;
            break;
        }
        if (tree == null) {
            return;
        }
        String caption = getFormConfig().getCaption();
        treeListView = new TreeListView(tree, new TreeNode(null, "0", caption == null ? "" : caption, true));
        EventObject e = new EventObject(this);
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof TreeNodeClickListener) {
                tree.addTreeNodeClickListener((TreeNodeClickListener) plugin);
            }
            if (plugin instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) plugin).initializeTree(e);
                ((StandardTreeListPlugin) plugin).initTreeToolbar(e);
            }
        }
        tree.addNode(treeListView.root);
        // After the plug-ins built the node's tree-list filters, the list queries its rows again.
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                refresh();
            }
        });
    }

    private List<Control> allTreeViews() {
        List<Control> trees = new ArrayList<>();
        for (java.util.Map<String, Object> def : getFormConfig().getControls()) {
            Control c = getControl((String) def.get("key"));
            if (c instanceof TreeView) {
                trees.add(c);
            }
        }
        return trees;
    }

    /** The left tree of the list: its control and its model. */
    private class TreeListView implements ITreeListView, ITreeModel {
        private final TreeView treeView;
        private final TreeNode root;
        private boolean refreshing;
        private boolean nodeClickExpand;

        TreeListView(TreeView treeView, TreeNode root) {
            this.treeView = treeView;
            this.root = root;
        }

        @Override
        public ITreeModel getTreeModel() {
            return this;
        }

        @Override
        public TreeView getTreeView() {
            return treeView;
        }

        @Override
        public TreeNode getRoot() {
            return root;
        }

        @Override
        public Object getCurrentNodeId() {
            String focus = treeView.getTreeState().getFocusNodeId();
            return focus == null ? root.getId() : focus;
        }

        @Override
        public void setNodeClickExpand(boolean expand) {
            this.nodeClickExpand = expand;
        }

        @Override
        public void addNodes(String parentNodeId, List<TreeNode> nodes) {
            TreeNode parent = root.getTreeNode(parentNodeId);
            if (parent != null && nodes != null) {
                parent.addChildren(nodes);
            }
        }

        /** Asks the tree-list plug-ins for the node's children (refreshNode) and gives them to the node. */
        @Override
        public TreeNode refreshNode(Object nodeId) {
            TreeNode node = nodeId == null ? null : root.getTreeNode(nodeId.toString());
            if (node == null || refreshing) {
                return node;
            }
            refreshing = true;
            try {
                RefreshNodeEvent e = new RefreshNodeEvent(treeView, nodeId);
                for (IFormPlugin plugin : getPlugins()) {
                    if (plugin instanceof StandardTreeListPlugin) {
                        ((StandardTreeListPlugin) plugin).refreshNode(e);
                    }
                }
                if (e.getChildNodes() != null && !e.getChildNodes().isEmpty()) {
                    node.setChildren(new ArrayList<>(e.getChildNodes()));
                }
            } finally {
                refreshing = false;
            }
            return node;
        }
    }
}
