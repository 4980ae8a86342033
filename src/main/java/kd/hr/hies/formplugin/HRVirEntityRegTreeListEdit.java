/*
 * Drives a tree-plus-list page for the records of the hies_hrvirentityreg form. The left tree
 * holds cloud nodes, their application nodes and, under those, entity-object nodes, and clicking a
 * node narrows the list. Both the base list filter and the entity nodes are limited to the entity
 * ids referenced by existing registration records, read from each record's entity field. The new
 * toolbar item opens the registration form modally, and its close callback, deletes and successful
 * saves all refresh the list. For each page of rows, beforePackageData fills a map keyed by
 * registration id that packageData then reads to format the dtextentityrel column, so that map
 * must be filled before the rows are packaged.
 */
package kd.hr.hies.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.operate.Save;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.business.HRBizAppHelper;

import org.apache.commons.collections4.CollectionUtils;

@ExcludeFromJacocoGeneratedReport
public class HRVirEntityRegTreeListEdit extends HRTreeListBizAppsPlugin implements BeforeFilterF7SelectListener {
    private static final Log logger = LogFactory.getLog(HRVirEntityRegTreeListEdit.class);
    /**
     * Toolbar item key handled in itemClick, where it opens the registration form.
     */
    private static final String NEW = "tblnew";
    private static final String DEL = "tbldel";
    /**
     * Field on the registration form that references the registered entity object; it also serves
     * as the selected-fields string when loading those records.
     */
    private static final String BIZOBJECT = "entity";
    /**
     * Action id that links the modal form's close back to closedCallBack, where it triggers a
     * refresh.
     */
    private static final String CLOSECALLBACK_SAVE = "closeCallBack_save";
    /**
     * Form id of the registration records, used for the loads, the modal form and the relation
     * query in beforePackageData.
     */
    private static final String PAGE_CODE = "hies_hrvirentityreg";

    /**
     * 获取 HRBaseTreeList 的基本 filter
     */
    @Override
    protected QFilter getEntityFilter() {
        // 只展示实体登记的基本过滤条件
        return getEntityEncryptIdFilter();
    }

    /**
     * Loads every registration record with only the entity field and collects the distinct entity
     * primary keys into an id-in filter. For example, three records pointing at two entities give
     * a filter on those two ids. With no registration records it returns null instead of a filter.
     */
    public static QFilter getEntityEncryptIdFilter() {
        DynamicObject[] entityEncryptObjects = BusinessDataServiceHelper.load(PAGE_CODE,
                BIZOBJECT, new QFilter[0]);
        if (ArrayUtils.isNotEmpty(entityEncryptObjects)) {
            Set<Object> entityIdSet = Arrays.stream(entityEncryptObjects)
                    .map(o -> o.getDynamicObject(BIZOBJECT).getPkValue())
                    .collect(Collectors.toSet());
            return new QFilter("id", QCP.in, entityIdSet);
        }
        return null;
    }
    /**
     * 列表初始化时，工具栏、左侧树toolbar初始化，预留方法给各列表插件重写
     */
    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // 隐藏左侧树上方的新增、修改和删除按钮
        getView().setVisible(Boolean.FALSE, "btnnew", "btnedit", "btndel");
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        addClickListeners("btnnew");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // 新增实体登记信息时，打开弹框
        switch (evt.getItemKey()) {
            // Opens the registration form as a modal dialog with nothing preset; when it closes,
            // the CLOSECALLBACK_SAVE action makes closedCallBack refresh the list.
            case NEW:
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(PAGE_CODE);
                OpenStyle openStyle = parameter.getOpenStyle();
                openStyle.setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_SAVE));
                getView().showForm(parameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // Pre-set records sort first (issyspreset descending), then records sort by the registered
        // entity's number.
        setFilterEvent.setOrderBy("issyspreset DESC, entity.number");
    }

    /**
     * Receives F7 selections from the filter container once registerListener has added this plugin
     * as its listener. Entity pickers are limited to base or bill form models that are not
     * templates and have import enabled. Application pickers always get deploystatus 2 and, when
     * the wildcard search returns anything, an id restriction to those applications.
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        if ("entity.id".equals(fieldName) || "entity.number".equals(fieldName)
                || "entity.name".equals(fieldName)) {
            QFilter modelTypeFilter = new QFilter("modeltype", QCP.in,
                    Arrays.asList("BaseFormModel", "BillFormModel"));
            QFilter isTemplateFilter = new QFilter("istemplate", QCP.equals, Boolean.FALSE);
            QFilter enableImport = new QFilter("enableimport", QCP.equals, true);
            args.addCustomQFilter(modelTypeFilter);
            args.addCustomQFilter(isTemplateFilter);
            args.addCustomQFilter(enableImport);
        } else if ("entity.bizappid.id".equals(fieldName)
                || "entity.bizappid.number".equals(fieldName)
                || "entity.bizappid.name".equals(fieldName)) {
            // An empty pattern is passed; if the search returns nothing, the id restriction is
            // skipped and only the deploy-status filter applies.
            List<DynamicObject> dynRuntimeApps = HRBizAppHelper.wildcardSearchRuntimeApps("");
            if (CollectionUtils.isNotEmpty(dynRuntimeApps)) {
                Set<String> apps = new HashSet<>(dynRuntimeApps.size());
                for (DynamicObject object : dynRuntimeApps) {
                    apps.add(object.getString("id"));
                }
                QFilter hrAppIdsFilter = new QFilter("id", QCP.in, apps);
                args.addCustomQFilter(hrAppIdsFilter);
            }
            QFilter deployStatusFilter = new QFilter("deploystatus", QCP.equals, "2");
            args.addCustomQFilter(deployStatusFilter);
        }
    }
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        // Looks the node up from the root with the depth argument 2 and adds the filter from
        // getFilter when the node is found. The event is marked cancelled in every case, including
        // when no node matches.
        String nodeId = e.getNodeId().toString();
        TreeNode root = this.getTreeModel().getRoot();
        TreeNode node = root.getTreeNode(nodeId, 2);
        if (!Objects.isNull(node)) {
            e.addQFilter(this.getFilter(node));
        }
        e.setCancel(true);
    }

    /**
     * 拓展刷新时展示应用节点
     */
    @Override
    public void refreshNode(RefreshNodeEvent event) {
        // If the node is found and getChildNodes returns children, the node is marked opened and
        // those children are handed to the event. Otherwise, including when the id is not found,
        // the tree is refreshed from the root, and the returned node is redrawn, focused and
        // clicked so the list follows it.
        String nodeId = event.getNodeId().toString();
        ITreeModel treeModel = this.getTreeModel();
        TreeNode root = treeModel.getRoot();
        TreeNode parent = root.getTreeNode(nodeId, 2);
        List<TreeNode> childNodes = parent == null ? new ArrayList<>() : this.getChildNodes(root, parent);
        if (CollectionUtils.isNotEmpty(childNodes)) {
            parent.setIsOpened(true);
            event.setChildNodes(childNodes);
        } else {
            TreeView treeView = this.getTreeListView().getTreeView();
            String rootId = root.getId();
            TreeNode treeNode = treeModel.refreshNode(rootId);
            if (treeNode != null) {
                treeView.updateNode(treeNode);
                treeView.focusNode(treeNode);
                treeView.treeNodeClick(treeNode.getParentid(), rootId);
            }
        }
    }

    private void focusNode(TreeView treeView, TreeNode searchTreeNode) {
        treeView.showNode(searchTreeNode.getId());
        treeView.treeNodeClick(searchTreeNode.getParentid(), searchTreeNode.getId());
        treeView.checkNode(searchTreeNode);
        treeView.focusNode(searchTreeNode);
    }

    /**
     * 获取二级节点
     */
    @Override
    protected List<TreeNode> getBillNodesBy(List<String> appIds) {
        // Builds the entity nodes under the given application nodes. The query keeps entity
        // objects of base, bill or query-list model that are not templates, have import enabled
        // and belong to one of appIds; when registration records exist, it also keeps only their
        // registered entities.
        String fields = "id, number, name, bizappid";
        QFilter modelTypeFilter = new QFilter("modeltype", QCP.in,
                Arrays.asList("BaseFormModel", "BillFormModel", "QueryListModel"));
        QFilter isTemplateFilter = new QFilter("istemplate", QCP.equals, Boolean.FALSE);
        QFilter enableImportFilter = new QFilter("enableimport", QCP.equals, true);
        QFilter appIdFilter = new QFilter("bizappid", QCP.in, appIds);

        QFilter entityIdFilter =null;
        // Same lookup as getEntityEncryptIdFilter, repeated here so the id filter can sit in the
        // same array as the other conditions.
        DynamicObject[] entityEncryptObjects = BusinessDataServiceHelper.load(PAGE_CODE,
                BIZOBJECT, new QFilter[0]);
        if (ArrayUtils.isNotEmpty(entityEncryptObjects)) {
            Set<Object> entityIdSet = Arrays.stream(entityEncryptObjects)
                    .map(o -> o.getDynamicObject(BIZOBJECT).getPkValue())
                    .collect(Collectors.toSet());
            entityIdFilter = new QFilter("id", QCP.in, entityIdSet);
        }

        QFilter[] filters = new QFilter[] { modelTypeFilter, isTemplateFilter, enableImportFilter,
                appIdFilter,entityIdFilter };
        // 黑名单过滤
        filters = RunModeServiceHelper.getEntityIdBlacklistFilters(filters, "dentityid");

        DynamicObject[] objects =
                BusinessDataServiceHelper.load("bos_entityobject", fields, filters);
        List<TreeNode> billNodes = new ArrayList(objects.length);
        for (DynamicObject object : objects) {
            String nodeId = object.getString("id");
            String name = object.getLocaleString("name").toString();
            // bizappid_id reads the referenced application's id, so each entity node hangs under
            // its application node.
            String parentId = object.getString("bizappid_id");
            // The entity number becomes the node data. getFilter acts only on the data values
            // cloud and app, so an entity node normally falls to its default branch there and
            // yields no filter.
            String data = object.getString("number");
            TreeNode node = this.createTreeNode(nodeId, name, parentId, data);
            billNodes.add(node);
        }
        return billNodes;
    }

    private TreeNode createTreeNode(String nodeId, String name, String parentId, String data) {
        TreeNode node = new TreeNode();
        node.setText(name);
        node.setParentid(parentId);
        node.setId(nodeId);
        node.setData(data);
        return node;
    }

    /**
     * 获取一级节点
     */
    @Override
    public List<TreeNode> getAppNodesBy(String cloudNodeId, boolean isShowEntity) {
        // Returns the children of the first cloud node whose id equals cloudNodeId as the
        // application nodes. An unknown id, or a cloud with no children, gives an empty list;
        // isShowEntity is not read.
        List<TreeNode> cloudNodes = getCloudNodes();
        List<TreeNode> currCloud = cloudNodes.stream()
                .filter(cloud -> cloud.getId().equals(cloudNodeId)).collect(Collectors.toList());
        // 未找到对应云节点
        if (CollectionUtils.isEmpty(currCloud)) {
            return new ArrayList<>(0);
        }
        // 云点节点的应用列表
        List<TreeNode> apps = currCloud.get(0).getChildren();
        if (apps == null || apps.isEmpty()) {
            return new ArrayList<>(0);
        }
        return apps;
    }

    /**
     * Top nodes give null. Otherwise the node data decides: cloud nodes restrict the entity field
     * to the bill ids in that cloud, app nodes restrict it to those in that application, and any
     * other value gives null.
     */
    private QFilter getFilter(TreeNode node) {
        String nodeId = node.getId();
        if (this.isTopNode(nodeId)) {
            return null;
        } else {
            String nodeType = (String) node.getData();
            switch (nodeType) {
                case "cloud":
                    return new QFilter("entity", QCP.in, this.getBillIdInCloud(nodeId));
                case "app":
                    return new QFilter("entity", QCP.in, this.getBillIdInApp(nodeId));
                default:
                    return null;
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter param = e.getParameter();
        // Only when the current node id contains neither cloud_ nor app_ and is not the root does
        // the opened bill get tree_parent_id cleared and entity set to that node id. Cloud,
        // application and root nodes leave the parameter as the base class set it.
        String currentNodeId = this.getTreeModel().getCurrentNodeId().toString();
        String rootId = this.getTreeModel().getRoot().getId();
        if (currentNodeId.contains("cloud_") || currentNodeId.contains("app_")
                || rootId.equals(currentNodeId)) {
            return;
        }
        param.setCustomParam("tree_parent_id", null);
        // 实体
        param.setCustomParam("entity", currentNodeId);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treenodeevent) {
        super.treeNodeClick(treenodeevent);
        // Makes a node click also expand the clicked node.
        this.getTreeModel().setNodeClickExpand(true);
    }

    /**
     * Left empty and without a call to super, so hyperlink clicks on list rows have no handling
     * here.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    @Override
    public void search(SearchEnterEvent evt) {
        // The show level is reset to 1 under the pageId_SHOWLEVEL key before the base search runs,
        // but only in two cases: the cached previous text exists and differs from the new text, or
        // no match nodes are cached for this page. For example, if no previous text is cached but
        // match nodes are, nothing is reset.
        String searchText = evt.getText();
        TreeNode root = this.getTreeModel().getRoot();
        IPageCache pageCache = (IPageCache) this.getView().getService(IPageCache.class);
        String pageId = this.getView().getPageId();
        String matchNodesCacheKey = pageId + "_matchNodes";
        String oldSearchTextCacheKey = pageId + "_oldSearchText";
        String oldSearchText = (String) pageCache.get(oldSearchTextCacheKey);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        if ((oldSearchText != null && !oldSearchText.equals(searchText))
                || StringUtils.isBlank(matchNodesCache)) {
            pageCache.put(pageId + "_SHOWLEVEL", "1");
            Map<String, String> apps = this.searchApp(searchText);
            Set<String> clouds = HRBizAppHelper.searchCloud(root, searchText);
            clouds.addAll(apps.values());
        }
        super.search(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Only the modal registration form's close refreshes the list; other action ids are
        // ignored, and the base closedCallBack is not called.
        if (CLOSECALLBACK_SAVE.equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A delete refreshes the list. Further down, a Save whose operate key is OPKEY_SAVE and
        // whose result reports success clears the business-rule cache and refreshes; a failed save
        // or one without a result does nothing extra.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "delete":
                // 刷新单据列表
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        if (formOperate instanceof Save
                && StringUtils.equals("OPKEY_SAVE", formOperate.getOperateKey())
                && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            OpBizRuleSetServiceHelper.clearCache();
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
        // For the app.bizcloud.name field, choices are limited to the cloud ids referenced in
        // hbss_cloud; if that query returns nothing, no restriction is added.
        if ("app.bizcloud.name".equals(evt.getFieldName())) {
            Set<String> hrCloud = getHrCloud();
            if (CollectionUtils.isNotEmpty(hrCloud)) {
                evt.getQfilters().add(new QFilter("id", QCP.in, hrCloud));
            }
        }
    }

    /**
     * Helper bound to hbss_cloud, shared by all instances and read by getHrCloud.
     */
    private static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_cloud");

    /**
     * Reads every hbss_cloud row and collects the distinct cloud.id values as strings, or returns
     * an empty set when there are no rows.
     */
    private Set<String> getHrCloud() {
        DynamicObject[] dyns =
                serviceHelper.query("id,cloud,cloud.id,cloud.name,index", new QFilter[] {});
        if (ArrayUtils.isNotEmpty(dyns)) {
            return Arrays.stream(dyns).map(item -> item.getString("cloud.id"))
                    .collect(Collectors.toSet());
        }
        return new HashSet<>(0);
    }

    @Override
    public void registerListener(EventObject eventObject){
        super.registerListener(eventObject);
        // Adds this plugin as the F7 listener of filtercontainerap so that
        // filterContainerBeforeF7Select receives its picker events.
        FilterContainer filterContainer = (FilterContainer)this.getView().getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(this);
    }

    /**
     * Registration rows of the current list page keyed by id. beforePackageData replaces the map
     * for each page, and packageData reads it through currentRowData. When the page query returns
     * nothing, the previous map is kept.
     */
    private Map<Long, DynamicObject> currentDataMap = new HashMap<>(16);

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_CODE);
        // Collects the primary keys of the rows about to be packaged so that only those
        // registrations are queried.
        List<Object> pkIds = event.getPageData().stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        QFilter[] pkIdsFilter = new QFilter[]{new QFilter("id",QCP.in,pkIds)};
        DynamicObject[] datas = serviceHelper.queryOriginalArray("id, entryentity.entityfield, entryentity.condition, entryentity.relentityfield", pkIdsFilter);
        if (ArrayUtils.isEmpty(datas)){
            return;
        }
        // Keyed by registration id. The query gives one row per relation row, so a registration
        // with several relation rows keeps its first.
        currentDataMap = Arrays.stream(datas).collect(Collectors.toMap(item->item.getLong("id"), Function.identity(), (first, next) -> first));
    }

    /**
     * For the dynamic text column dtextentityrel, the cell shows entity field, condition and
     * related entity field joined by single spaces; for example, x, eq and y give "x eq y". The
     * values come from the map built in beforePackageData, matched on the row's id. Other columns
     * keep their default value.
     */
    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        Object source = event.getSource();
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            String key = columnDesc.getKey();
            DynamicObject rowData = event.getRowData();
            switch (key) {
                case "dtextentityrel":
                    DynamicObject dyn = this.currentRowData(rowData);
                    // 实体字段生效条件关联实体字段
                    String entityField = dyn.getString("entryentity.entityfield");
                    String condition = dyn.getString("entryentity.condition");
                    String relEntityField = dyn.getString("entryentity.relentityfield");
                    event.setFormatValue(entityField + " " + condition + " " + relEntityField);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Matches on the row's id; a row whose id was not returned by the page query gives null.
     */
    private DynamicObject currentRowData(DynamicObject rowData) {
        return this.currentDataMap.get(rowData.getLong("id"));
    }
}
