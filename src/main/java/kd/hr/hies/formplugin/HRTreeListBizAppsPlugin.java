/*
 * Builds a three-level tree list of a root node, cloud nodes under it and application nodes under
 * each cloud, with clouds drawn from the apps that own entities matching getEntityFilter.
 * initializeTree fills the root with cloud nodes, while refreshNode and search load deeper levels
 * on demand through getChildNodes, which dispatches on the string stored in each node's data.
 * Cloud order follows the index of hbss_cloud records. Other protected helpers collect entity ids
 * for an app's master-app family or for a whole cloud, using ORM loads or direct SQL on the
 * metadata route.
 */
package kd.hr.hies.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.business.HRBizAppHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 扩展标准业务单据树插件。
 * 增加云的根节点
 * 树有三个层级：“根节点->云->应用”
 */
@ExcludeFromJacocoGeneratedReport
public class HRTreeListBizAppsPlugin extends StandardTreeListPlugin implements RowClickEventListener, ItemClickListener {

    /**
     * Toolbar item keys switched together by setBarItemEnable.
     */
    protected static final String BTN_NEW = "btnnew";
    protected static final String BTN_EDIT = "btnedit";
    protected static final String BTN_DELETE = "btndel";
    /**
     * Field read into each bill node's data in getBillNodesBy.
     */
    private static final String NUMBER = "number";

    /**
     * 重要：实体过滤条件，由子类实现确定实体列表元数据范围，与本插件无关
     *
     * @return 必须返回QFilter类型的实体过滤条件
     */
    protected QFilter getEntityFilter() {
        //默认不限制实体范围
        return new QFilter("1", "=", 1);
    }

    /**
     * 设置树节点数据
     *
     * @param e EventObject
     */
    @Override
    public void initializeTree(EventObject e) {
        // The base initialization runs first, and the later setChildren call replaces whatever
        // children the root had with the cloud nodes.
        super.initializeTree(e);
        //获取树模型
        ITreeModel treeModel = this.getTreeModel();

        //获取树根节点
        TreeNode root = treeModel.getRoot();
        //设置根节点打开状态
        root.setIsOpened(true);

        //获取云列表，并设置为根节点的子节点
        root.setChildren(getCloudNodes());

        //设置全部按钮状态为不可用
        this.setBarItemEnable(false, true);
    }

    /**
     * 数据绑定后，定位到焦点节点，无焦点节点时定位到树根节点
     */
    public void afterBindData(EventObject e) {
        //获取当前焦点节点
        Map<String, Object> currNodeMap = this.getTreeListView().getTreeView().getTreeState().getFocusNode();
        // The stored focus node arrives as a plain map; with none, focus falls back to the root.
        TreeNode currNode;
        if (currNodeMap == null) {
            currNode = this.getTreeModel().getRoot();
        } else {
            // Round-tripping the map through JSON is how it is turned into a TreeNode instance
            // that focusNode accepts.
            currNode = SerializationUtils.fromJsonString(
                    SerializationUtils.toJsonString(currNodeMap), TreeNode.class);
        }

        this.getTreeListView().getTreeView().focusNode(currNode);
    }

    /**
     * 刷新树节点，根据父节点加载子节点。
     *
     * @param e RefreshNodeEvent
     */
    public void refreshNode(RefreshNodeEvent e) {
        // Node ids are compared as strings throughout, so the event's id object is converted once
        // here.
        String nodeId = e.getNodeId().toString();
        // 获取树根
        TreeNode root = getTreeModel().getRoot();
        // 根据节点id获取对应节点
        TreeNode parent = root.getTreeNode(nodeId, 20);
        // The lookup searches at most 20 levels below the root; an id it cannot find gets an empty
        // child list and is not expanded.
        List<TreeNode> childNodes = parent == null ? new ArrayList<>() : getChildNodes(root, parent);
        e.setChildNodes(childNodes);

        // 是否默认展开
        if (parent != null) {
            getTreeListView().getTreeView().expand(nodeId);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treenodeevent) {
        // Expand-on-click is switched off before delegating, so clicking a node selects it and
        // lazy loading stays driven by refreshNode.
        getTreeModel().setNodeClickExpand(false);
        super.treeNodeClick(treenodeevent);
    }

    /**
     * 搜索实体列表树
     *
     * @param evt
     */
    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        TreeNode root = getTreeModel().getRoot();
        // Both cache keys are prefixed with the page id so several open pages do not share search
        // state.
        IPageCache pageCache = (IPageCache)getView().getService(IPageCache.class);
        String pageId = getView().getPageId();
        String matchNodesCacheKey = pageId + "_matchNodes";
        String oldSearchTextCacheKey = pageId + "_oldSearchText";
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);

        // Preloading runs when the text differs from a cached previous text, or when no match
        // cache exists; with no previous text but a filled match cache it is skipped and the base
        // search works on the tree as already loaded.
        if ((oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isBlank(matchNodesCache)) {
            //搜索匹配的应用和云
            Map<String, String> apps = this.searchApp(searchText);
            // The values of the app map are merged into the cloud id set, so a cloud holding a
            // matching app is expanded even when the cloud's own name does not match.
            Set<String> clouds = HRBizAppHelper.searchCloud(root, searchText);
            clouds.addAll(apps.values());

            //获取当前树展示级次
            String showLevelCache = pageCache.get(pageId + "_SHOWLEVEL");
            // Without a cached show level, nodes down to level 2 are visited, which covers the
            // root's clouds.
            int showLevel = StringUtils.isNotBlank(showLevelCache) ? Integer.parseInt(showLevelCache) : 2;
            root.iterate(showLevel, (node) -> {
                // Only childless nodes whose id matched are loaded, so clouds the user already
                // expanded keep their children.
                if ((node.getChildren() == null || node.getChildren().size() == 0) && (clouds.contains(node.getId())
                        || apps.containsKey(node.getId()))) {
                    List<TreeNode> currChildren = node.getChildren();
                    //如果已经有子节点了，不再获取子节点
                    if (currChildren == null || currChildren.size() == 0) {
                        List<TreeNode> children = this.getChildNodes(root, node);
                        // Adding the loaded children to the model is what lets the base search
                        // find apps under clouds that were never opened.
                        this.getTreeModel().addNodes(node.getId(), children);
                    }
                }
            });
        }

        // Matching and highlighting are left to the base search once the needed nodes exist in the
        // model.
        super.search(evt);
    }

    protected Map<String, String> searchApp(String searchText) {
        // Keys are treated as matching app ids and values as their cloud ids by search.
        return HRBizAppHelper.wildcardSearchApp(searchText);
    }

    /**
     * 根据父根节点 parent 加载对应子节点
     * 子类扩展根据节点类型从不同来源获取下级子节点
     */
    protected List<TreeNode> getChildNodes(TreeNode root, TreeNode parent) {
        // The root is recognised by id rather than by data, because its children are the clouds.
        String parentId = parent.getId();
        // 获取云节点
        if (StringUtils.equals(parentId, root.getId())) {
            return getCloudNodes();
        }
        // 根据节点类型获取下级节点
        switch ((String) parent.getData()) {
            case "cloud":
                // Passing true leaves every app node with an empty child list.
                return getAppNodesBy(parentId, true);
            case "app":
                return new ArrayList<>();
            default:
                return new ArrayList<>();
        }
    }

    protected boolean isTopNode(String currNodeId) {
        // True only for the tree root's id; a null id matches only if the root's id is also null.
        String rootId = this.getTreeModel().getRoot().getId();
        return StringUtils.equals(rootId, currNodeId);
    }

    /**
     * 设置工具栏按钮可用状态
     *
     * @param enable true 可用，false 不可用
     * @param isSetAll true ：设置全部按钮状态， false 新增按钮设为 enable，编辑和删除按钮设为相反状态
     */
    private void setBarItemEnable(boolean enable, boolean isSetAll) {
        // For example enable=true with isSetAll=false turns new on and edit and delete off;
        // initializeTree uses false,true to turn all three off.
        if (isSetAll) {
            this.getView().setEnable(enable, BTN_NEW, BTN_EDIT, BTN_DELETE);
        } else {
            this.getView().setEnable(enable, BTN_NEW);
            this.getView().setEnable(!enable, BTN_EDIT, BTN_DELETE);
        }
    }

    /**
     * 获取应用及其相关母子应用下的所有单据
     */
    protected List<String> getBillIdInApp(String appNodeId) {
        // An app id unknown to the platform, or one without a master id, yields an empty list and
        // skips the entity query.
        List<String> appIds = getAppIdsBy(appNodeId);
        if (appIds.isEmpty()) {
            return appIds;
        }
        List<TreeNode> billNodes = getBillNodesBy(appIds);
        // Only the node ids are kept, which are the entity object ids.
        return billNodes.stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    /**
     * 获取云下所有单据
     */
    protected List<String> getBillIdInCloud(String cloudId) {
        StringBuilder sql = new StringBuilder();
        // The WHERE condition on C drops rows where no entity was joined, so only import-enabled
        // entities in the cloud's apps are returned.
        sql.append("SELECT C.FID ").append("FROM t_meta_bizcloud A LEFT JOIN t_meta_bizapp B ON A.FID = B.FBIZCLOUDID ")
                .append("LEFT JOIN t_meta_mainentityinfo C  ON C.FBIZAPPID = B.FID ")
                .append("WHERE A.FID = ? ").append("AND C.fenableimport = '1' ");
        SqlParameter param_FID = new SqlParameter(":FID", 12, cloudId);
        SqlParameter[] params = {param_FID};
        ResultSetHandler<List<String>> action = rs -> {
            // The fetch size only sets the starting capacity; the list grows as rows are read.
            List<String> tempIdList = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                tempIdList.add(rs.getString("FID"));
            }
            return tempIdList;
        };
        return DB.query(DBRoute.meta, sql.toString(), params, action);
    }

    /**
     * 获取包管理器所有的云节点
     */
    protected List<TreeNode> getCloudNodes() {
        // 获取实体所在的云和应用
        Pair<Set<Object>, Set<Object>> pair = getEntityCloudIdList();
        // A filter that matches no entity leaves both sets empty, and no cloud nodes are shown.
        Set<Object> cloudIds = pair.getLeft();
        if (CollectionUtils.isEmpty(cloudIds)) {
            return new ArrayList<>(0);
        }
        Set<Object> appIds = pair.getRight();
        if (CollectionUtils.isEmpty(appIds)) {
            return new ArrayList<>(0);
        }
        HRBaseServiceHelper cloudHelper = new HRBaseServiceHelper("hbss_cloud");
        // Clouds are read sorted by their index field, and this order decides the final node
        // order.
        DynamicObject[] hrClouds = cloudHelper.queryOriginalArray("cloud", new QFilter[]{}, "index");
        // Clouds configured in hbss_cloud but owning no matching entity are dropped here while the
        // index order is kept.
        Object[] hrCloudIds = Arrays.stream(hrClouds)
                                    .filter(el -> {
                                        String pkValue = el.getString("cloud");
                                        return cloudIds.contains(pkValue);
                                    })
                                    .map(el -> el.getString("cloud"))
                                    .toArray();


        // copyOf turns the Object array into the String array the service needs; the app ids are
        // passed so the runtime tree is built from the entity-owning apps.
        TreeNode root = BizAppServiceHelp.getRuntimeSubsysTree(Arrays.copyOf(hrCloudIds, hrCloudIds.length, String[].class), appIds
                .toArray(new String[0]), null, "app");
        List<TreeNode> clouds = null;
        if (root != null) {
            clouds = root.getChildren();
        }
        if (clouds == null) {
            return new ArrayList<>(0);
        }

        // 保证返回的顺序同设置的云一致
        List<TreeNode> cloudOrderNodes = new ArrayList<>(0);
        // Walking the ordered ids on the outside reorders the runtime tree's clouds; a cloud id
        // missing from that tree is left out.
        for (Object cloudId : hrCloudIds) {
            for (TreeNode cloudNode : clouds) {
                if (cloudId.equals(cloudNode.getId())) {
                    cloudOrderNodes.add(cloudNode);
                }
            }
        }

        return cloudOrderNodes;
    }

    protected Pair<Set<Object>, Set<Object>> getEntityCloudIdList() {
        Set<Object> cloudIdSet = new HashSet<>(16);
        Set<Object> appIdSet = new HashSet<>(16);
        // The default filter 1=1 loads every entity object, while a null filter skips both loads
        // and returns empty sets.
        QFilter entityFilter = this.getEntityFilter();
        if (entityFilter != null) {
            DynamicObject[] appObjects = BusinessDataServiceHelper.load("bos_entityobject", "bizappid", new QFilter[]{entityFilter});
            // Entities without an app are ignored, and the set removes duplicate app ids.
            appIdSet = Arrays.stream(appObjects).filter(o -> o.getDynamicObject("bizappid") != null)
                    .map(o -> o.getDynamicObject("bizappid").getPkValue()).collect(Collectors.toSet());
            // Cloud ids come from the apps found above, so a cloud appears only if at least one
            // matching entity's app belongs to it.
            DynamicObject[] cloudObjects = BusinessDataServiceHelper.load("bos_devportal_bizapp", "bizcloud", new QFilter[]{new QFilter("id", "in", appIdSet)});
            cloudIdSet = Arrays.stream(cloudObjects).filter(o -> o.getDynamicObject("bizcloud") != null)
                    .map(o -> o.getDynamicObject("bizcloud").getPkValue()).collect(Collectors.toSet());
        }
        return Pair.of(cloudIdSet, appIdSet);
    }

    /**
     * 根据云节点获取应用子节点
     *
     * isShowEntity 为 true 时将应用节点的子节点置为空列表
     */
    protected List<TreeNode> getAppNodesBy(String cloudNodeId, boolean isShowEntity) {
        // Unlike getCloudNodes, no app ids are passed, so every app of the cloud is returned.
        TreeNode root = BizAppServiceHelp.getRuntimeSubsysTree(new String[]{cloudNodeId}, null, null, "app");
        List<TreeNode> clouds = null;
        if (root != null) {
            clouds = root.getChildren();
        }
        if (clouds == null || clouds.isEmpty()) {
            return new ArrayList<>();
        }

        // Only one cloud id is requested, so the first child of the returned root is that cloud.
        List<TreeNode> apps = clouds.get(0).getChildren();
        if (apps == null || apps.isEmpty()) {
            return new ArrayList<>();
        }
        if (isShowEntity) {
            for (TreeNode app : apps) {
                if (app != null) {
                    // Null entries are skipped, and any children the runtime tree attached to an
                    // app are discarded.
                    app.setChildren(new ArrayList<>(0));
                }
            }
        }
        return apps;
    }

    /**
     * 根据应用的id获取同一主应用下的所有应用
     */
    private List<String> getAppIdsBy(String appId) {
        // The same app collection is scanned twice, first to find the master id and then to gather
        // the family.
        DynamicObjectCollection allApps = BizAppServiceHelp.getAllBizApps();
        // 先获取当前节点的主/通用应用id
        String masterId = allApps.stream()
                .filter(obj -> StringUtils.equals(appId, obj.getString("id")))
                .findFirst()
                .map(app -> {
                    String tType = app.getString("type");
                    // Type "0" makes the app its own master; any other type takes its masterid.
                    // For app A with masterid M, the result holds M and every app whose masterid
                    // is M, A included.
                    if (StringUtils.equals("0", tType)) {
                        return app.getString("id");
                    }
                    return app.getString("masterid");
                })
                .orElse("");
        if (StringUtils.isBlank(masterId)) {
            return new ArrayList<>();
        }
        return allApps.stream().filter(obj -> {
            String tId = obj.getString("id");
            String tMasterId = obj.getString("masterid");
            return StringUtils.equals(masterId, tId) || StringUtils.equals(masterId, tMasterId);
        }).map(obj -> obj.getString("id")).collect(Collectors.toList());
    }

    /**
     * 获取应用下的单据节点
     */
    protected List<TreeNode> getBillNodesBy(List<String> appIds) {
        String fields = "id, number, name, bizappid";
        // Only these three model types qualify, and template entities and entities not enabled for
        // import are excluded.
        QFilter modelTypeFilter = new QFilter("modeltype", "in",
                Arrays.asList("BaseFormModel", "BillFormModel", "QueryListModel"));
        QFilter isTemplateFilter = new QFilter("istemplate", "=", Boolean.FALSE);
        QFilter enableImportFilter = new QFilter("enableimport", "=", Boolean.TRUE);
        QFilter appIdFilter = new QFilter("bizappid", "in", appIds);
        QFilter[] filters = {modelTypeFilter, isTemplateFilter, enableImportFilter, appIdFilter};
        // The run-mode service adds blacklist filters on the dentityid field to the four filters.
        filters = RunModeServiceHelper.getEntityIdBlacklistFilters(filters, "dentityid");
        DynamicObject[] objects = BusinessDataServiceHelper.load("bos_entityobject", fields, filters);
        List<TreeNode> billNodes = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            String nodeId = object.getString("id");
            String name = object.getLocaleString("name").toString();
            // The raw foreign-key field gives the app id without loading the app object, and it
            // becomes the node's parent id.
            String parentId = object.getString("bizappid_id");
            String data = object.getString(NUMBER);
            TreeNode node = createTreeNode(nodeId, name, parentId, data);
            billNodes.add(node);
        }
        return billNodes;
    }

    /**
     * 生成树节点实例
     */
    private TreeNode createTreeNode(String nodeId, String name, String parentId, String data) {
        // Nodes get no children list or open state here; only text, parent, id and data are set.
        TreeNode node = new TreeNode();
        node.setText(name);
        node.setParentid(parentId);
        node.setId(nodeId);
        node.setData(data);
        return node;
    }

}
