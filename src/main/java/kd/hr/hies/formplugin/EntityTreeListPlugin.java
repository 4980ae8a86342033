/*
 * Drives a child form that shows the main entity's fields as a checkable tree beside a tree-entry
 * grid ("treeentryentity"), and mirrors every change into the parent view's "tpltreeentryentity"
 * entry. initialize binds an EntityTreeServiceHelper to the tree control, and afterBindData builds
 * the tree and caches it as JSON under the page-cache key "rootNode"; most later handlers
 * deserialize that copy to find field nodes. A tree check flows through treeNodeCheck into
 * checkTreeNode or batchDealNodes and then TemplateFormCommonUtil.updateEntryField, and
 * dealChildEntryFieldDisplay finally caches the checked set and refreshes the grid. Toolbar
 * operations add custom fields, delete rows and move rows, while modal prompts and pickers come
 * back through confirmCallBack and closedCallBack, matched by callback id. initialize must run
 * before any handler, because every path uses treeHelper and mainEntityNumber.
 */
package kd.hr.hies.formplugin;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.constant.TemplateConfConst;
import kd.hr.hies.common.dto.CustomTabPage;
import kd.hr.hies.common.util.EntityTreeServiceHelper;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.TemplateFormCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * @Description 实体树树形列表插件
 */
@ExcludeFromJacocoGeneratedReport
public class EntityTreeListPlugin extends StandardTreeListPlugin implements TreeNodeCheckListener, TemplateConfConst {
    /**
     * Control key of the entity tree; it is used for lookups, for refreshes and as the tree passed
     * to the helper.
     */
    public static final String TREEVIEW = "treeviewap";
    public static final String SEARCHAP = "searchap";
    /**
     * Used in two ways: as the prefix of confirm-callback ids shaped like
     * "confirmcallback_save:a,b", which confirmCallBack matches with contains and splits on ":",
     * and as the close-callback action id of the custom field dialog that closedCallBack handles.
     */
    private static final String CONFIRMCALLBACK_SAVE = "confirmcallback_save";
    /**
     * Close-callback id of the basedata detail-field picker opened by showAllFieldF7.
     */
    private static final String CONFIRMCALLBACK_SELECTBDFIELD = "confirmcallback_selectbdfield";
    /**
     * Close-callback id of the quick-move dialog opened by showQuickMovePage.
     */
    private static final String CONFIRMCALLBACK_QUICKMOVE = "confirmcallback_quickmove";

    /**
     * Page-cache key whose value search sets to "true" after a non-empty search result and to
     * "false" after the full tree is reloaded.
     */
    String PAGECACHE_SEARCH_MODE_KEY = "lefttree_search_mode";

    /**
     * Unit that getCusFieldNumber repeats to build a placeholder field number for a new custom
     * field row.
     */
    private static final String CUSFIELD_FIELDNUMBER = " ";

    /**
     * Set in initialize and used by every tree rebuild, check reset and must-input handler.
     */
    private EntityTreeServiceHelper treeHelper;
    /**
     * Number of the main entity, taken from the "entityId" custom parameter, used for metadata
     * lookups and to match parent rows by "childentity".
     */
    private String mainEntityNumber;

    /**
     * Routes clicks on "sheetbdfieldnames" to beforeClick, which opens the basedata field picker,
     * and toolbar clicks on "fieldcoftoolbar" to beforeItemClick.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        addClickListeners("sheetbdfieldnames");
        addItemClickListeners("fieldcoftoolbar");
    }

    /**
     * 右侧变化调用此方法更新左侧导入模板实体字段
     *
     * @param view         相关视图
     * @param rowIndex     变化行
     * @param propertyName 变化字段
     * @param value        变化值
     * @param oldValue     变化前的值
     */
    public void updateParentEntry(IFormView view, int rowIndex, String propertyName, Object value, Object oldValue) {
        // Finds the parent rows to update in two passes. The first pass matches by cusfieldid,
        // which a custom row shares with its parent row because createEntry writes one generated
        // id into both. Only when nothing matched does the second pass look for custom-field rows
        // of the same "childentity" whose fieldnumber equals oldValue.
        DynamicObject entryRow = view.getModel().getEntryRowEntity("treeentryentity", rowIndex);
        // 获取实体id
        String entityId = entryRow.getString("childentity");
        long cusFieldId = entryRow.getLong("cusfieldid");
        // updae model
        IDataModel beforem = view.getParentView().getModel();
        // 对应左侧分录，获取实体id和字段值
        DynamicObjectCollection beforeRows = beforem.getEntryEntity("tpltreeentryentity");
        // This iterator is created before the first pass but consumed only by the fallback loop,
        // so that loop still starts from the first parent row.
        Iterator<DynamicObject> dynamicObjectIterator = beforeRows.iterator();
        boolean beforeMFlag = false;
        Iterator<DynamicObject> iterator = beforem.getEntryEntity("tpltreeentryentity").iterator();
        boolean propFlag = false;
        // The loop does not stop at the first match, so every parent row carrying the same
        // cusfieldid receives the new value.
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            boolean cusFieldIdFlag = next.getLong("cusfieldid") == cusFieldId;
            if (cusFieldIdFlag) {
                Object obj = next.get(propertyName);
                // A localized property gets the child row's whole ILocaleString, so every language
                // travels with it. A plain value is written between beginInit and endInit, so the
                // parent model treats the write as initialization rather than as a user edit.
                if (obj instanceof OrmLocaleValue) {
                    ILocaleString propNameLocale = entryRow.getLocaleString(propertyName);
                    next.set(propertyName, propNameLocale);
                } else {
                    beforem.beginInit();
                    next.set(propertyName, value);
                    beforem.endInit();
                }
                beforeMFlag = true;
                propFlag = true;
            }
        }
        // Fallback for rows whose cusfieldid did not pair up. It matches custom rows by entity and
        // by the field number the row had before the edit.
        if (!propFlag) {
            while (dynamicObjectIterator.hasNext()) {
                DynamicObject next = dynamicObjectIterator.next();
                boolean entityNumberFlag = entityId.equals(next.getString("childentity"));
                // 判断是否为自定义字段，
                // 判断fieldnumber是否一致
                boolean isCusField = next.getBoolean("iscusfield");
                // oldValue is the value before the edit, so a rename from "a" to "b" finds the
                // parent row still holding "a".
                boolean fieldNumberFlag = next.getString("fieldnumber").equals(oldValue);
                if (isCusField && entityNumberFlag && fieldNumberFlag) {
                    beforem.beginInit();
                    next.set(propertyName, value);
                    beforem.endInit();
                    beforeMFlag = true;
                }
            }
        }
        // 更新父页面视图
        view.getParentView().updateView("tpltreeentryentity", rowIndex);
        view.sendFormAction(view.getParentView());
    }

    /**
     * Reads "entityId" and "queryentityId" from the show parameters, builds the tree helper over
     * the tree control, and registers this plugin as the check listener so that treeNodeCheck is
     * called.
     */
    @Override
    public void initialize() {
        super.initialize();
        IFormView view = this.getView();
        String mainEntityNumber = (String) view.getFormShowParameter().getCustomParam("entityId");
        String queryEntityNumber = (String)view.getFormShowParameter().getCustomParam("queryentityId");
        this.mainEntityNumber = mainEntityNumber;
        TreeView treeView = (TreeView) view.getControl(TREEVIEW);
        this.treeHelper = new EntityTreeServiceHelper(treeView, mainEntityNumber, queryEntityNumber);
        treeView.addTreeNodeCheckListener(this);
    }

    /**
     * The order matters here: the tree is rebuilt with an empty search text and cached under
     * "rootNode" first, because initCheckedNodeMap needs that root before resetCheckedNode can
     * re-tick nodes and resetEdit can restore custom-field editability. The lock state and
     * visibility come after.
     */
    @Override
    public void afterBindData(EventObject e) {
        IFormView view = this.getView();
        // 初始化树节点的数据
        Boolean isImport = (Boolean) view.getFormShowParameter().getCustomParam("isImport");
        // 是否显示虚拟实体
        boolean isShowVirEntity =
            Boolean.TRUE.equals(view.getFormShowParameter().getCustomParam("isShowVirEntity"));
        // The last argument passes isShowVirEntity, which is true only when the custom parameter
        // is exactly Boolean.TRUE; null or any other value hides virtual entities.
        TreeNode treeNodeRoot = treeHelper.reBuildWholeTree(isImport, "", true, isShowVirEntity);
        // This JSON is the copy of the tree that treeNodeCheck, checkTreeNode, batchDealNodes,
        // getTargetNode and the delete operation deserialize. It is written before the disabled
        // flags below are set, so the cached copy does not carry them.
        view.getPageCache().put("rootNode", SerializationUtils.toJsonString(treeNodeRoot));
        // 初始化勾选节点Map
        this.treeHelper.initCheckedNodeMap(view, treeNodeRoot);
        // 初始化时重新设置勾选节点
        this.treeHelper.resetCheckedNode(view);
        // 初始化时要重置自定义字段的编辑状态
        this.treeHelper.resetEdit(view);
        // 左侧分录
        TreeEntryGrid entryGrid = view.getControl("treeentryentity");
        entryGrid.setCollapse(false);
        String operationStatus = (String) view.getFormShowParameter().getCustomParam("operationStatus");
        // 增加权限,查看页面不可编辑
        boolean permission = !OperationStatus.VIEW.toString().equals(operationStatus);
        view.setEnable(permission, "searchap");
        // 是否锁定树形
        boolean isView = OperationStatus.VIEW.toString().equals(operationStatus);
        // A non-blank "treeLockFlag" in the parent page cache overrides the VIEW-based lock: "Y"
        // locks the tree, and any other value unlocks it even in VIEW status. Only in that case
        // does the operation column's visibility change.
        String treeLockFlag = view.getParentView().getPageCache().get("treeLockFlag");
        if (StringUtils.isNotBlank(treeLockFlag)) {
            isView = "Y".equals(treeLockFlag);
            // 添加自定义字段、新增字段按钮不可见
            view.setVisible(!isView, "operationcolumnap");
        }
        // 导入页面可见
        view.setVisible(isImport, "insertcusfieldbar");
        // 根节点按锁定状态设置是否可用
        treeNodeRoot.setDisabled(isView);
        List<TreeNode> children = treeNodeRoot.getChildren();
        // 设置不可用
        this.updateChildNodes(children, isView);
        
        // 重置业务变更状态
        DataEntityState dataEntityState = this.getModel().getDataEntity(true).getDataEntityState();
        dataEntityState.setBizChanged(false);
    }

    /**
     * Walks the tree depth-first and sets the same disabled flag on each node. A null or empty
     * child list ends that branch.
     */
    private void updateChildNodes(List<TreeNode> nodes, boolean isView) {
        if (!CollectionUtils.isEmpty(nodes)) {
            nodes.forEach(x -> {
                x.setDisabled(isView);
                List<TreeNode> children = x.getChildren();
                this.updateChildNodes(children, isView);
            });
        }
    }

    /**
     * The import flag is always true here, unlike afterBindData, which reads it from the show
     * parameter. The rebuilt tree is not written back to "rootNode", so the cached copy keeps the
     * tree built at bind time.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        IFormView view = this.getView();
        boolean isImport = true;
        // 是否显示虚拟实体
        boolean isShowVirEntity =
            Boolean.TRUE.equals(view.getFormShowParameter().getCustomParam("isShowVirEntity"));

        String searchText = evt.getText();
        // 空文本 重新加载树形
        if (HRStringUtils.isEmpty(searchText)) {
            // Empty text restores the full tree and re-ticks the cached checked nodes before the
            // tree control is refreshed.
            this.treeHelper.reBuildWholeTree(isImport, searchText, false, isShowVirEntity);
            // 初始化时重新设置勾选节点
            this.treeHelper.resetCheckedNode(view);
            this.getPageCache().put(PAGECACHE_SEARCH_MODE_KEY, "false");
            view.updateView(TREEVIEW);
        } else {
            TreeView treeView = (TreeView) view.getControl(TREEVIEW);
            // When the helper reports an empty result, nothing else happens: the tree is not
            // refreshed and the search-mode flag keeps its previous value.
            boolean isEmptyTree =
                this.treeHelper.reBuildTreeBySearchKey(treeView, isImport, searchText, isShowVirEntity);
            if (!isEmptyTree) {
                this.treeHelper.resetCheckedNode(view);
                this.getPageCache().put(PAGECACHE_SEARCH_MODE_KEY, "true");
                view.updateView(TREEVIEW);
            }
        }
    }

    /**
     * A root-node check loops over every field leaf of the cached tree and calls updateEntryField
     * with the same checked flag and the shared checked set. It skips the default-value prompt and
     * must-input checks that checkTreeNode applies. Any other node goes through checkTreeNode.
     * Both branches end in dealChildEntryFieldDisplay, which persists the resulting set.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        IFormView view = this.getView();
        // The current checked set is loaded from the page cache, and
        // TemplateFormCommonUtil.updateEntryField receives it along with each node it processes.
        Set<TreeNode> checkedNode = EntityTreeServiceHelper.getCheckedNode(view);
        String nodeId = (String) event.getNodeId();
        Boolean checked = event.getChecked();

        // Third-level node ids are the field numbers themselves.
        if ("1010".equals(nodeId)) {  // 根节点 全选/全不选
            // The root check does not write "focusNode", so dealChildEntryFieldDisplay will
            // refocus whatever node an earlier check cached there.
            TreeNode rootNode = SerializationUtils.fromJsonString(view.getPageCache().get("rootNode"), TreeNode.class);
            List<TreeNode> childrenLv2 = rootNode.getChildren();
            for (TreeNode child : childrenLv2) {    // 第二层
                List<TreeNode> childrenLv3 = child.getChildren();
                for (TreeNode treeNode : childrenLv3) { // 第三层
                    String fieldNubmer = treeNode.getId();

                    // 更新右方字段
                    TemplateFormCommonUtil.updateEntryField(checkedNode, treeNode, view, this.mainEntityNumber, fieldNubmer,
                            checked);
                }
            }
        } else {
            // 检查节点
            checkedNode = this.checkTreeNode(checkedNode, nodeId, checked);
        }
        // 检查后处理节点的展示
        this.dealChildEntryFieldDisplay(checkedNode);
    }

    /**
     * 处理子分录字段显示
     * 这个方法主要用于处理子分录字段的显示，包括更新视图、聚焦节点、锁定必填字段等操作
     * 
     * @param checkedNode 一组被选中的树节点，这些节点的子分录字段需要进行显示处理
     */
    private void dealChildEntryFieldDisplay(Set<TreeNode> checkedNode) {
        // The checked set is written to the cache before the child-entry refresh and the
        // must-input lock run. The refresh then works from the state this check produced.
        IFormView view = this.getView();
        EntityTreeServiceHelper.putCheckedNodeToCache(this.getView(), checkedNode);
        TemplateFormCommonUtil.refreshChildEntryFieldDisplay(view);

        // "focusNode" is written by checkTreeNode and batchDealNodes. It is never cleared here, so
        // a later check that sets no focus reuses the old value.
        String focusNodeStr = view.getPageCache().get("focusNode");
        if (StringUtils.isNotBlank(focusNodeStr)) {
        	TreeNode focusNode = (TreeNode)SerializationUtils.fromJsonString(focusNodeStr, TreeNode.class);
            TreeView treeView = (TreeView)view.getControl(TREEVIEW);
            treeView.focusNode(focusNode);
        }

        // The grid is refreshed before the must-input lock, so the lock applies to the rows as
        // they now stand.
        view.updateView("treeentryentity");
        // 更新完子分录字段后,检查左侧主实体字段是否有必填,有则锁定右侧必填字段
        IFormView parentView = view.getParentView();
        // Must-input field numbers come from the parent model as one comma-separated string, the
        // same string that other callers split with Splitter on ",".
        String mustInputField =
            TemplateFormCommonUtil.getEntityMustInputField(parentView.getModel(),this.mainEntityNumber);
        EntityTreeServiceHelper.lockMustInputField(view, mustInputField);
    }

    /**
     * Depth-first search that compares ids only on leaves, meaning nodes whose child list is null;
     * a node with any non-null child list, even an empty one, is treated as a branch and never
     * matched. Every match is appended in tree order, and callers rely on that order. Searching
     * field "x" and then its type field "xt" leaves x at index 0 and xt at index 1.
     */
    public void search(TreeNode treeNode, String targetNodeId, List<TreeNode> targetNode) {
        for (TreeNode node : treeNode.getChildren()) {
            if (node.getChildren() != null) {
                search(node, targetNodeId, targetNode);
            } else {
                if (node.getId().equals(targetNodeId)) {
                    targetNode.add(node);
                }
            }
        }
    }

    /**
     * 勾选树节点
     *
     * @param checkedNode
     * @param nodeId
     * @param checked
     */
    private Set<TreeNode> checkTreeNode(Set<TreeNode> checkedNode, String nodeId, Boolean checked) {
        // A nodeId that names an entity of the main type, or equals "HR_VIRENTITY", is handled as
        // an entity node; any other id is treated as a field number. Prompting paths and failed
        // item-class checks return the cached set unchanged and skip deleteParentNode. The other
        // paths update the right-hand entry and cache a focus node.
        IFormView view = this.getView();
        // 判断父节点还是字段节点
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.mainEntityNumber);
        Map<String, EntityType> allEntities = mainType.getAllEntities();
        EntityType entityType = allEntities.get(nodeId);
        // Entity nodes sit on the second tree level and field nodes on the third. The entity map
        // therefore decides which kind of node was clicked.
        if (Objects.isNull(entityType) && !"HR_VIRENTITY".equals(nodeId)) {
            // 字段节点
            String fieldNumber = nodeId;
            if (Boolean.TRUE.equals(checked)) {
                // 默认值维护字段
                if (this.isDefField(fieldNumber)) {
                    // Checking a field that already has a default-value row waits for the user.
                    // The confirm id carries the field number after ":", and confirmCallBack reads
                    // it back from there.
                    String message = String.format(Locale.ROOT,
                            ResManager.loadKDString("字段“%s”已在“字段默认值配置”维护，若添加为导入模板字段，将清空已维护的默认值配置，确认要添加吗？",
                                    HiesCommonRes.EntityTreeListPlugin_2.resId(), "hrmp-hies-common"),
                            fieldNumber);
                    // 保存前提示
                    view.showConfirm(message, MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(CONFIRMCALLBACK_SAVE + ":" + fieldNumber, this));
                    // Returns before any entry update, so the field is added only through
                    // confirmCallBack when the user answers Yes.
                    return checkedNode;
                } else {
                    String entityNumber = this.mainEntityNumber;
                    TreeNode rootNode =
                        SerializationUtils.fromJsonString(view.getPageCache().get("rootNode"), TreeNode.class);
                    List<TreeNode> nodes = new ArrayList<>();
                    // The field is located on the cached tree, not read from the event, because
                    // updateEntryField and the focus cache both need the TreeNode object.
                    this.search(rootNode, nodeId, nodes);
                    Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
                    IDataEntityProperty property = allFields.get(fieldNumber);
                    // 多类别处理
                    if (property instanceof ItemClassProp) {
                        // An item-class field can only be imported together with the field that
                        // holds its type. That type field is searched for next, so it lands at
                        // index 1 when it is on the tree.
                        String typePropFieldNumber = ((ItemClassProp)property).getTypePropName();
                        this.search(rootNode, typePropFieldNumber, nodes);
                        // Exactly two matches are required, the field and its type field. Zero or
                        // one means the type field is not on the tree, so the user is asked to
                        // make it importable and nothing changes.
                        if (nodes.size() != 2) {
                            property = allFields.get(typePropFieldNumber);
                            String message = String.format(Locale.ROOT, ResManager.loadKDString(
                                    "字段“%1$s”为多类别基础资料，请将其关联基础资料类型“%2$s”配置为可导入。",
                                    HiesCommonRes.EntityTreeListPlugin_5.resId(), "hrmp-hies-common"),
                                fieldNumber, property.getName());
                            view.showTipNotification(message);
                            return checkedNode;
                        }
                        // 判断类型属性字段是否已勾选
                        boolean isTypeFieldChecked =
                            checkedNode.stream().anyMatch(item -> item.getId().equals(typePropFieldNumber));
                        TreeView treeView = view.getControl(TREEVIEW);
                        // nodes.get(1) is the type field because the second search appended it. It
                        // is ticked only if it is not already checked, which avoids a second
                        // updateEntryField for it.
                        TreeNode treeNode = nodes.get(1);
                        if (!isTypeFieldChecked) {
                            treeView.checkNode(treeNode);
                            // 未勾选时同时勾选类型属性字段
                            TemplateFormCommonUtil.updateEntryField(checkedNode, treeNode, view, entityNumber,
                                    typePropFieldNumber, true);
                        }
                        // 类型属性字段节点不可操作
                        treeNode.setDisabled(true);
                        // The type field node stays disabled while its item-class field is
                        // checked, so the user cannot untick it on its own.
                        // dealItemClassTypePropMustInput then adjusts its must-input state.
                        treeView.updateNode(treeNode);
                        // 勾选多类别字段
                        TemplateFormCommonUtil.updateEntryField(checkedNode, nodes.get(0), view, entityNumber, fieldNumber,
                            true);
                        // 处理类型属性字段必填
                        this.treeHelper.dealItemClassTypePropMustInput(view);
                    } else {
                        // 更新右方字段
                        TemplateFormCommonUtil.updateEntryField(checkedNode, nodes.get(0), view, entityNumber, fieldNumber,
                            true);
                    }
                    // Cached so that dealChildEntryFieldDisplay can refocus the tree on the field
                    // just handled.
                    view.getPageCache().put("focusNode", SerializationUtils.toJsonString(nodes.get(0)));
                }
            } else {
                // The untick path repeats the same lookup and the same two-match rule, but passes
                // the event's checked value instead of true.
                String entityNumber = this.mainEntityNumber;
                TreeNode rootNode =
                    SerializationUtils.fromJsonString(view.getPageCache().get("rootNode"), TreeNode.class);
                List<TreeNode> nodes = new ArrayList<>();
                this.search(rootNode, nodeId, nodes);
                Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
                IDataEntityProperty property = allFields.get(fieldNumber);
                // 多类别处理
                if (property instanceof ItemClassProp) {
                    // Unticking an item-class field re-enables its type field node only when the
                    // parent does not list that type field as must-input. The type field's own
                    // check state is left unchanged.
                    String typePropFieldNumber = ((ItemClassProp)property).getTypePropName();
                    this.search(rootNode, typePropFieldNumber, nodes);
                    if (nodes.size() != 2) {
                        property = allFields.get(typePropFieldNumber);
                        String message = String.format(Locale.ROOT, ResManager.loadKDString(
                                "字段“%1$s”为多类别基础资料，请将其关联基础资料类型“%2$s”配置为可导入。",
                                HiesCommonRes.EntityTreeListPlugin_5.resId(), "hrmp-hies-common"),
                            fieldNumber, property.getName());
                        view.showTipNotification(message);
                        return checkedNode;
                    }
                    // 如果父页面多类别的类型属性字段为必填字段，那么就不可取消
                    String entityMustInputField =
                        TemplateFormCommonUtil.getEntityMustInputField(view.getParentView().getModel(),
                                this.mainEntityNumber);
                    // Splitter trims each part and drops empty ones, so an empty or blank string
                    // gives an empty list and a value such as "a, b," gives [a, b].
                    List<String> mustInputFieldList =
                        Splitter.on(",").trimResults().omitEmptyStrings().splitToList(entityMustInputField);
                    // 非必填时恢复类型属性字段节点可操作
                    if (!mustInputFieldList.contains(typePropFieldNumber)) {
                        TreeView treeView = view.getControl(TREEVIEW);
                        TreeNode treeNode = nodes.get(1);
                        treeNode.setDisabled(false);
                        treeView.updateNode(treeNode);
                    }
                    // 取消多类别字段
                    TemplateFormCommonUtil.updateEntryField(checkedNode, nodes.get(0), view, entityNumber, fieldNumber,
                        checked);
                    // 处理类型属性字段必填
                    this.treeHelper.dealItemClassTypePropMustInput(view);
                } else {
                    // 更新右方字段
                    TemplateFormCommonUtil.updateEntryField(checkedNode, nodes.get(0), view, entityNumber, fieldNumber,
                        checked);
                }
                view.getPageCache().put("focusNode", SerializationUtils.toJsonString(nodes.get(0)));
            }
        } else {
            // 检查是否存在默认值维护字段
            List<String> toCheckDefField = Lists.newArrayListWithExpectedSize(16);
            // Entity-node path: every direct field child of the matching second-level node is
            // tested for a default-value row, so that all affected fields can be confirmed in one
            // prompt.
            TreeNode rootNode = SerializationUtils.fromJsonString(view.getPageCache().get("rootNode"), TreeNode.class);
            List<TreeNode> childrenLv2 = rootNode.getChildren();
            for (TreeNode child : childrenLv2) {    // 第二层
                String id = child.getId();
                // Only the second-level node whose id equals the clicked entity is inspected; the
                // loop does not stop after it.
                if (id.equals(nodeId)) {
                    List<TreeNode> childrenLv3 = child.getChildren();
                    for (TreeNode treeNode : childrenLv3) { // 第三层
                        // 检查字段
                        String fieldNumber = treeNode.getId();
                        if (this.isDefField(fieldNumber)) {
                            toCheckDefField.add(fieldNumber);
                        }
                    }
                }
            }
            // With fields "a" and "b" found, the prompt lists "a,b", the callback id becomes
            // "confirmcallback_save:a,b", and the entity id travels as the custom value, so
            // confirmCallBack can rerun batchDealNodes for that entity.
            if (Boolean.TRUE.equals(checked) && CollectionUtils.isNotEmpty(toCheckDefField)) {
                String fieldNumber = Joiner.on(",").join(toCheckDefField);
                String message = String.format(Locale.ROOT,
                        ResManager.loadKDString("字段“%s”已在“字段默认值配置”维护，若添加为导入模板字段，将清空已维护的默认值配置，确认要添加吗？",
                                HiesCommonRes.EntityTreeListPlugin_2.resId(), "hrmp-hies-common"),
                        fieldNumber);
                // 保存前提示
                view.showConfirm(message, null, MessageBoxOptions.YesNo, null,
                        new ConfirmCallBackListener(CONFIRMCALLBACK_SAVE + ":" + fieldNumber, this), null, nodeId);
                // Nothing is changed until the user answers the prompt.
                return checkedNode;
            } else {
                // On untick, or when no default-value field was found, the whole entity is
                // processed at once without a prompt.
                checkedNode = this.batchDealNodes(nodeId, checked);
            }
        }
        // Runs only on the paths that did not return early.
        TemplateFormCommonUtil.deleteParentNode(view);
        return checkedNode;
    }

    /**
     * 批量处理实体节点下的字段节点，跳过默认值维护字段和必填字段；
     * 多类别类型属性字段勾选时节点设置为disabled状态，取消勾选时恢复可操作并取消勾选
     */
    private Set<TreeNode> batchDealNodes(String entityNodeId, Boolean checked) {
        // Works on a fresh copy of the checked set from the cache rather than on the caller's set.
        // Must-input fields are never unticked here. Default-value fields are skipped, and
        // confirmCallBack handles them one by one after the user confirms.
        IFormView view = this.getView();
        Set<TreeNode> checkedNode = EntityTreeServiceHelper.getCheckedNode(view);
        // Maps each type field number to the set of item-class field numbers that use it, so its
        // key set tells which fields are type fields.
        Map<String, Set<String>> itemClassTypePropMapProps =
            MethodUtil.itemClassTypePropMapProps(this.mainEntityNumber);
        Set<String> itemClassTypePropMapPropKeys = itemClassTypePropMapProps.keySet();
        // 必填字段不需要取消
        String entityMustInputField =
            TemplateFormCommonUtil.getEntityMustInputField(view.getParentView().getModel(), this.mainEntityNumber);
        List<String> mustInputFieldList =
            Splitter.on(",").trimResults().omitEmptyStrings().splitToList(entityMustInputField);
        TreeNode rootNode = SerializationUtils.fromJsonString(view.getPageCache().get("rootNode"), TreeNode.class);
        List<TreeNode> childrenLv2s = rootNode.getChildren();
        TreeNode focusNode = null;
        // Only the second-level node whose id equals entityNodeId is processed; the break below
        // ends the scan after it. If none matches, no field changes and focusNode stays null.
        for (TreeNode childrenLv2 : childrenLv2s) {
            String nodeId = childrenLv2.getId();
            if (!nodeId.equals(entityNodeId)) {
                continue;
            }
            focusNode = childrenLv2;
            List<TreeNode> childrenLv3s = childrenLv2.getChildren();
            for (TreeNode treeNode : childrenLv3s) {
                String fieldNumber = treeNode.getId();
                // 默认值维护字段和必填字段不更新
                if (this.isDefField(fieldNumber) || mustInputFieldList.contains(fieldNumber)) {
                    continue;
                }
                // Updated before the disable or enable step, so the entry row exists or is removed
                // before the node state changes.
                TemplateFormCommonUtil.updateEntryField(checkedNode, treeNode, view, this.mainEntityNumber, fieldNumber,
                    checked);
                // Type fields get the same lock as in the single-field path: disabled while
                // checked, and re-enabled and unticked when unchecked.
                if (itemClassTypePropMapPropKeys.contains(fieldNumber)) {
                    if (checked) {
                        // 节点勾选
                        TreeView treeView = view.getControl(TREEVIEW);
                        treeNode.setDisabled(true);
                        treeView.updateNode(treeNode);
                    } else {
                        // 节点取消勾选
                        if (!mustInputFieldList.contains(fieldNumber)) {
                            // 父页面不包含的类别字段取消勾选
                            TreeView treeView = view.getControl(TREEVIEW);
                            treeNode.setDisabled(false);
                            treeView.uncheckNode(treeNode.getId());
                            treeView.updateNode(treeNode);
                        }
                    }
                }
            }
            // Only one entity node can match, so the scan stops after it.
            break;
        }
        // 处理多类别类型属性字段必填
        this.treeHelper.dealItemClassTypePropMustInput(view);
        // 缓存焦点节点
        view.getPageCache().put("focusNode", SerializationUtils.toJsonString(focusNode));
        return checkedNode;
    }

    /**
     * Rebuilds the set of "deffieldnumber" values from every "cusfieldentryentity" row on each
     * call. In loops the cost is therefore fields times rows.
     */
    private boolean isDefField(String fieldNumber) {
        Set<String> fieldNumberList =
            TemplateFormCommonUtil.getAllListIdSet(this.getModel(), "cusfieldentryentity", "deffieldnumber");
        return fieldNumberList.contains(fieldNumber);
    }

    /**
     * Handles the default-value prompt. On Yes, it runs batchDealNodes for the entity carried as
     * the custom value, which skips default-value fields. Then, for each field listed after ":" in
     * the callback id, it checks the field into the entry, clears the parent's "defvalprop" and
     * deletes the matching default-value row. On any other answer, it unticks the tree nodes of
     * main-entity fields that the parent has neither checked nor marked for import.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        IFormView view = this.getView();
        String callBackId = event.getCallBackId();

        // Matched with contains because the id also carries ":" and the field list.
        if (callBackId.contains(CONFIRMCALLBACK_SAVE)) {
            if (event.getResult().equals(MessageBoxResult.Yes)) {
                if (view != null) {
                    // The set returned here is the one that the per-field updates below extend and
                    // that is cached at the end.
                    Set<TreeNode> checkedNode = this.batchDealNodes(event.getCustomVaule(), true);
                    TemplateFormCommonUtil.deleteParentNode(view);
                    // For the id "confirmcallback_save:a,b", split[1] is "a,b", which gives the
                    // fields a and b.
                    String[] split = callBackId.split(":");
                    String fieldStr = split[1];
                    String[] fieldList = fieldStr.split(",");
                    for (String fieldNumber : fieldList) {
                        // 查找树上节点
                        TreeNode treeNode = this.getTargetNode(fieldNumber);
                        // 删除对应默认值字段
                        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("cusfieldentryentity");
                        Iterator<DynamicObject> iterator = entryEntity.iterator();
                        // i counts the rows passed before the matching row, so targetIndex is that
                        // row's zero-based position; the row is deleted after the loop.
                        int i = 0;
                        int targetIndex = 0;
                        while (iterator.hasNext()) {
                            DynamicObject next = iterator.next();
                            boolean isFieldNumber = fieldNumber.equals(next.getString("deffieldnumber"));
                            if (!isFieldNumber) {
                                i++;
                                continue;
                            } else {
                                // Only the first row carrying this deffieldnumber is handled,
                                // because the loop breaks after it.
                                targetIndex = i;
                                // 更新右方字段
                                TemplateFormCommonUtil.updateEntryField(checkedNode, treeNode, view, this.mainEntityNumber,
                                    fieldNumber, true);
                                // 更新默认值
                                TemplateFormCommonUtil.updateParentEntry(view, this.mainEntityNumber, fieldNumber,
                                    "defvalprop", "");
                                TemplateFormCommonUtil.refreshChildEntryFieldDisplay(this.getView());
                                break;
                            }
                        }
                        // Each deletion shifts the rows below it, which is why the position is
                        // looked up again for every field.
                        view.getModel().deleteEntryRow("cusfieldentryentity", targetIndex);
                    }
                    // Custom-field editability and the checked-node cache are restored once, after
                    // all the listed fields are processed.
                    this.treeHelper.resetEdit(view);
                    EntityTreeServiceHelper.putCheckedNodeToCache(view, checkedNode);
                }
            } else {
                // 取消时还原未勾选字段的树节点
                if (view != null) {
                    // Cancelling has to undo the ticks shown on the tree. Which fields are still
                    // unchecked is read from the parent entry.
                    IDataModel model = view.getParentView().getModel();
                    DynamicObjectCollection dynColl = model.getEntryEntity("tpltreeentryentity");
                    List<String> unCheckedField = Lists.newArrayListWithExpectedSize(16);
                    for (DynamicObject dyn : dynColl) {
                        String fieldNumber = dyn.getString("fieldnumber");
                        String entityNumber = dyn.getString("childentity");
                        boolean isEntity = entityNumber.equals(this.mainEntityNumber);
                        // A row counts as selected when it is either checked or marked for import.
                        boolean isChecked = dyn.getBoolean("ischecked") || dyn.getBoolean("isimport");
                        boolean isField = dyn.getBoolean("isfield");
                        // Only field rows of the main entity qualify; rows of other entities and
                        // entity header rows are ignored.
                        if (isEntity && isField && !isChecked) {
                            unCheckedField.add(fieldNumber);
                        }
                    }
                    if (CollectionUtils.isNotEmpty(unCheckedField)) {
                        TreeView treeView = view.getControl(TREEVIEW);
                        for (String nodeId : unCheckedField) {
                            treeView.uncheckNode(nodeId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches the cached tree through EntityTreeServiceHelper.checkNodes with a one-element list
     * and returns any node it finds. If none is found, Optional.get throws NoSuchElementException.
     */
    private TreeNode getTargetNode(String fieldNumber) {
        String rootNodeStr = this.getView().getPageCache().get("rootNode");
        TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
        List<TreeNode> children = rootNode.getChildren();
        List<String> fieldNumberList = Lists.newArrayList(fieldNumber);
        Set<TreeNode> treeNodeList = Sets.newHashSetWithExpectedSize(1);
        EntityTreeServiceHelper.checkNodes(children, fieldNumberList, treeNodeList);
        return treeNodeList.stream().findFirst().get();
    }

    /**
     * Cancels every operation when the first selected grid row is not a field row. Without a
     * selection the operation proceeds, and afterDoOperation then returns early.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        EntryGrid entryentity = this.getControl("treeentryentity");
        int[] selectRows = entryentity.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        int rowNum = selectRows[0];
        DynamicObject curDyn = this.getModel().getEntryRowEntity("treeentryentity", rowNum);
        boolean isField = curDyn.getBoolean("isfield");
        if (!isField) {
            args.setCancel(true);
        }
    }

    /**
     * Does nothing in VIEW status. "new" inserts a custom field after the selected row. "delete"
     * removes a custom row from both grids, or checks a normal field against several rules before
     * unticking it and rebuilding the tree. The move operations re-apply the locks that depend on
     * row position and refocus the moved row.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        IFormView view = this.getView(); // 树形模塊
        IDataModel parentModel = view.getParentView().getModel();
        String tmpltype = (String)parentModel.getValue("tmpltype");
        // The parent's "tmpltype" decides the import flag used when the tree is rebuilt here,
        // comparing "IMPT" case-insensitively.
        boolean isImportTmpl = "IMPT".equalsIgnoreCase(tmpltype);
        String operationStatus = (String) view.getFormShowParameter().getCustomParam("operationStatus");
        if (OperationStatus.VIEW.toString().equals(operationStatus)) {
            return;
        }
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "new":
                EntryGrid entryentity = this.getControl("treeentryentity");
                int[] selectRows = entryentity.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    return;
                }
                String cusFieldName = "";
                // The name starts empty; the field number is a placeholder that no current grid
                // row has, so rows can still be told apart by fieldnumber.
                String cusFieldNumber = this.getCusFieldNumber();
                this.createEntry(cusFieldNumber, cusFieldName);
                break;
            case "delete":
                EntryGrid entryentity2 = this.getControl("treeentryentity");
                int[] selectRows2 = entryentity2.getSelectRows();
                if (selectRows2 == null || selectRows2.length == 0) {
                    return;
                }
                int rowNum = selectRows2[0];
                DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeentryentity", rowNum);
                boolean isCusField = dynamicObject.getBoolean("iscusfield");
                String selectFieldNumber = dynamicObject.getString("fieldnumber");
                // Custom rows exist only in the two entries, so deleting them needs no tree
                // rebuild, only the row removal on both sides and an edit-state reset.
                if (isCusField) {
                    // 如果是自定义字段，删除左侧分录和父页面分录行
                    long cusFieldId = dynamicObject.getLong("cusfieldid");
                    view.getModel().deleteEntryRow("treeentryentity", rowNum);

                    // 删除父页面分录
                    int fieldIndex = this.getParentEntryIndex(this.mainEntityNumber, selectFieldNumber, cusFieldId);
                    // getParentEntryIndex finds the parent row by cusfieldid first and by entity
                    // and field number second.
                    parentModel.deleteEntryRow("tpltreeentryentity", fieldIndex);
                    // 重置自定义字段的编辑状态
                    this.treeHelper.resetEdit(view);

                    // As in updateParentEntry, sendFormAction is needed to push the parent's
                    // refresh in this response.
                    view.getParentView().updateView("tpltreeentryentity");
                    // 这个操作需要重新推送父视图才会实时更新
                    view.sendFormAction(view.getParentView());
                } else {
                    // 非自定义字段则取消勾选记录，并且重构树形
                    String entityMustInputField = TemplateFormCommonUtil
                            .getEntityMustInputField(view.getParentView().getModel(), this.mainEntityNumber);
                    // Rules checked before a normal field can be deleted, in order: it must not be
                    // must-input, must not be referenced by a default-value formula, and, if it is
                    // a type field, none of its item-class fields may still be checked.
                    List<String> mustInputFieldList =
                        Splitter.on(",").trimResults().omitEmptyStrings().splitToList(entityMustInputField);
                    // 如果是需更新记录识别字段，不可删除
                    if (mustInputFieldList.contains(selectFieldNumber)) {
                        view.showTipNotification(
                            ResManager.loadKDString("该字段为“需更新记录识别字段”，不可删除。", HiesCommonRes.EntityTreeListPlugin_3.resId(), "hrmp-hies-common"));
                        return;
                    }
                    // 校验公式依赖
                    Set<String> formulaRelFieldNumbers = MethodUtil.getFormulaRelFieldNumbers(this.mainEntityNumber, view);
                    if (CollectionUtils.isNotEmpty(formulaRelFieldNumbers)
                        && formulaRelFieldNumbers.contains(selectFieldNumber)) {
                        view.showTipNotification(String.format(Locale.ROOT,
                            ResManager.loadKDString("字段“%1$s”被字段默认值公式关联，请取消关联后再进行删除。",
                                HiesCommonRes.EntityTreeListPlugin_6.resId(), "hrmp-hies-common"),
                            selectFieldNumber));
                        return;
                    }
                    // 如果是多类别类型属性字段，且关联的多类别字段已勾选，提示先删除关联字段
                    Map<String, Set<String>> itemClassTypePropMapProps =
                        MethodUtil.itemClassTypePropMapProps(this.mainEntityNumber);
                    // Example: deleting type field "t" while item-class field "x" that uses t is
                    // checked leaves {x} after the intersection, and the user is told to delete x
                    // first.
                    Set<String> relItemClassTypeProps = itemClassTypePropMapProps.get(selectFieldNumber);
                    if (CollectionUtils.isNotEmpty(relItemClassTypeProps)) {
                        Set<TreeNode> checkedNode = EntityTreeServiceHelper.getCheckedNode(view);
                        if (CollectionUtils.isNotEmpty(checkedNode)) {
                            Set<String> selectedNodeIds =
                                checkedNode.stream().map(TreeNode::getId).collect(Collectors.toSet());
                            // retainAll narrows the set returned by itemClassTypePropMapProps to
                            // the field numbers that are currently checked.
                            relItemClassTypeProps.retainAll(selectedNodeIds);
                            if (CollectionUtils.isNotEmpty(relItemClassTypeProps)) {
                                view.showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString(
                                        "请先删除“%1$s”关联的“%2$s”，再进行删除。",
                                        HiesCommonRes.EntityTreeListPlugin_9.resId(), "hrmp-hies-common"),
                                    selectFieldNumber, String.join(",", relItemClassTypeProps)));
                                return;
                            }
                        }
                    }
                    // 寻找当前勾选的节点
                    TreeNode rootNode =
                        SerializationUtils.fromJsonString(view.getPageCache().get("rootNode"), TreeNode.class);
                    List<TreeNode> nodes = new ArrayList<>();
                    // Same field lookup and two-match rule as checkTreeNode; here it serves only
                    // to re-enable the type field node.
                    this.search(rootNode, selectFieldNumber, nodes);
                    MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.mainEntityNumber);
                    Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
                    IDataEntityProperty property = allFields.get(selectFieldNumber);
                    // 多类别处理
                    if (property instanceof ItemClassProp) {
                        String typePropFieldNumber = ((ItemClassProp)property).getTypePropName();
                        this.search(rootNode, typePropFieldNumber, nodes);
                        if (nodes.size() != 2) {
                            property = allFields.get(typePropFieldNumber);
                            String format = String.format(Locale.ROOT, ResManager.loadKDString(
                                    "字段“%1$s”为多类别基础资料，请将其关联基础资料类型“%2$s”配置为可导入。",
                                    HiesCommonRes.EntityTreeListPlugin_5.resId(), "hrmp-hies-common"),
                                selectFieldNumber, property.getName());
                            view.showTipNotification(format);
                            return;
                        }
                        // 类型属性字段非必填时恢复树节点可操作
                        if (!mustInputFieldList.contains(typePropFieldNumber)) {
                            TreeView treeView = view.getControl(TREEVIEW);
                            TreeNode treeNode = nodes.get(1);
                            treeNode.setDisabled(false);
                            treeView.updateNode(treeNode);
                        }
                    }
                    // 取消当前行的勾选状态
                    DynamicObject dyn = (DynamicObject)view.getModel().getEntryEntity("treeentryentity").get(rowNum);
                    // The row flags are cleared and the parent is updated from dyn, and the
                    // disabled row is cached at rowNum; all of this reads the row, so it must
                    // happen before deleteEntryRow removes it.
                    dyn.set("ischecked", false);
                    dyn.set("isimport", false);
                    // 更新父页面字段
                    TemplateFormCommonUtil.updateParentEntry(view, dyn.getString("childentity"), selectFieldNumber, "ischecked",
                        false);
                    TemplateFormCommonUtil.updateParentEntry(view, dyn.getString("childentity"), selectFieldNumber, "isimport",
                        false);
                    // 缓存被禁用的子分录行
                    TemplateFormCommonUtil.cacheDisableEntry(view, selectFieldNumber, rowNum);
                    // 删除当前分录行
                    view.getModel().deleteEntryRow("treeentryentity", rowNum);
                    // 重置树形
                    boolean isShowVirEntity =
                        Boolean.TRUE.equals(view.getFormShowParameter().getCustomParam("isShowVirEntity"));
                    // Rebuilds the tree, rebuilds the checked map from it and re-ticks, so the
                    // deleted field shows as unchecked. The result is not written to "rootNode".
                    TreeNode treeNodeRoot = this.treeHelper.reBuildWholeTree(isImportTmpl, "", false, isShowVirEntity);
                    this.treeHelper.initCheckedNodeMap(view, treeNodeRoot);
                    this.treeHelper.resetCheckedNode(view);

                    this.treeHelper.resetEdit(view);
                }
                TemplateFormCommonUtil.refreshChildEntryFieldDisplay(this.getView());
                break;
            // The framework has already moved the row. Child-entry display, type-field must-input
            // and must-input locks depend on row positions, so they are re-applied before the row
            // is refocused.
            case "moveentryup":
            case "moveentrydown":
                EntryGrid entryentity3 = this.getControl("treeentryentity");
                int[] selectRows3 = entryentity3.getSelectRows();
                if (selectRows3 == null || selectRows3.length == 0) {
                    return;
                }
                TemplateFormCommonUtil.refreshChildEntryFieldDisplay(view);
                // 移动后禁用勾选属性字段
                this.treeHelper.dealItemClassTypePropMustInput(view);
                String mustInputField =
                    TemplateFormCommonUtil.getEntityMustInputField(parentModel, this.mainEntityNumber);
                EntityTreeServiceHelper.lockMustInputField(view, mustInputField);
                // 选中行定焦
                IClientViewProxy proxy = (IClientViewProxy)view.getService(IClientViewProxy.class);
                // seq is one-based, so a selected row with seq 5 gives grid index 4.
                int rowNum3 = selectRows3[0];
                DynamicObject moveRow = this.getModel().getEntryRowEntity("treeentryentity", rowNum3);
                int moveRowInt = moveRow.getInt("seq") - 1;
                this.focusMoveRow(moveRow, proxy, moveRowInt);
                break;
            default:
                break;
        }
    }

    /**
     * Scans upward from moveRowInt to index 1 for rows whose id equals the moved row's pid, and
     * calls grid.focus(i, moveRowInt) for each one. Index 0 is never examined and the loop does
     * not break. Example: a row at index 4 whose parent sits at index 1 is checked at 4, 3, 2 and
     * 1, and focus(1, 4) is called.
     */
    private void focusMoveRow(DynamicObject moveRow, IClientViewProxy proxy, int moveRowInt) {
        String pid = moveRow.getString("pid");
        // 定焦选中的分录行
        DynamicObjectCollection collection = this.getModel().getEntryEntity("treeentryentity");
        TreeEntryGrid grid = this.getControl("treeentryentity");
        for (int i = moveRowInt; i > 0; i--) { // 从当前行开始向上查找父分录行
            if(StringUtils.equals(pid, collection.get(i).getString("id"))) grid.focus(i,moveRowInt); // pid=id，因为父分录的id就是创建子分录时的pid
        }
        // Client-side selection of the moved row, applied after any focus calls.
        proxy.getEntryState("treeentryentity").selectRow(moveRowInt);
    }

    /**
     * 保证唯一性
     */
    private String getCusFieldNumber() {
        // Tries one copy of CUSFIELD_FIELDNUMBER, then two, and so on, until no "treeentryentity"
        // row has that fieldnumber. The loop ends because the rows are finite.
        StringBuilder sb = new StringBuilder();
        sb.append(CUSFIELD_FIELDNUMBER);
        while (this.exsist(sb.toString())) {
            sb.append(CUSFIELD_FIELDNUMBER);
        }
        return sb.toString();

    }

    /**
     * Linear, case-sensitive comparison against every row's fieldnumber in this form's entry.
     */
    private boolean exsist(String fieldNumber) {
        DynamicObjectCollection dynColl = this.getView().getModel().getEntryEntity("treeentryentity");
        for (DynamicObject dyn : dynColl) {
            String dynFieldNumber = dyn.getString("fieldnumber");
            if (fieldNumber.equals(dynFieldNumber)) {
                return true;
            }
        }
        return false;
    }

    private void createEntry(String fieldNumber, String fieldName) {
        // One generated id becomes both id and cusfieldid of the new child row and of the new
        // parent row, which is how updateParentEntry and getParentEntryIndex later pair them. The
        // child row goes right after the selected row with the same pid, so it becomes a sibling.
        // The parent row goes right after the selected field's parent row, again with that row's
        // pid.
        IFormView view = this.getView(); // 树形模塊
        IDataModel parentModel = view.getParentView().getModel();
        String tmpltype = (String)parentModel.getValue("tmpltype");
        boolean isImportTmpl = "IMPT".equalsIgnoreCase(tmpltype);
        EntryGrid entryentity = this.getControl("treeentryentity");
        int[] selectRows = entryentity.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        int rowNum = selectRows[0];
        // Fixed localized label written to "tplentityname" of the new child row only.
        String cusfieldName = ResManager.loadKDString("自定义字段", HiesCommonRes.EntityTreeListPlugin_0.resId(), "hrmp-hies-common");
        // 获取分录数据包类型对象
        DynamicObjectType dynamicObjectType =
            this.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
        // 获取分录主键Id
        Long id = DBServiceHelper.genLongIds("tpltreeentryentity", 1)[0];
        // 创建对象,左侧树形模块
        DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
        // The values are set on the template object and again on the row the model returns after
        // insertion, so the stored row carries them either way.
        dynamicObject.set("id", id);
        dynamicObject.set("cusfieldid", id);
        dynamicObject.set("fieldnumber", fieldNumber);
        dynamicObject.set("tplentityname", cusfieldName);
        dynamicObject.set("childentity", this.mainEntityNumber);
        dynamicObject.set("fieldname", fieldName);
        dynamicObject.set("isfield", true);
        dynamicObject.set("ischecked", true);
        dynamicObject.set("iscusfield", true);
        dynamicObject.set("isimport", true);
        dynamicObject.set("imptattr","");
        // 获取选中字段信息
        DynamicObject entity = this.getModel().getEntryRowEntity("treeentryentity", rowNum);
        String selectFieldNumber = entity.getString("fieldnumber");
        // 获取pid
        Object pid = entity.get("pid");
        // Copying pid makes the new row a sibling of the selected field in the tree grid.
        dynamicObject.set("pid",pid);
        // 添加到新的一行
        rowNum++;
        // rowNum was incremented above, so the insert position is selectedIndex + 1; newEntryRow
        // is the index the model reports.
        int newEntryRow = this.getModel().createNewEntryRow("treeentryentity", rowNum, dynamicObject);
        // 获取新添加的数据并回填字段值
        DynamicObject newObject = (DynamicObject)this.getModel().getEntryEntity("treeentryentity").get(newEntryRow);
        newObject.set("cusfieldid", id);
        newObject.set("fieldnumber", fieldNumber);
        newObject.set("tplentityname", cusfieldName);
        newObject.set("childentity", this.mainEntityNumber);
        newObject.set("fieldname", fieldName);
        newObject.set("ischecked", true);
        newObject.set("isfield", true);
        newObject.set("iscusfield", true);
        newObject.set("isimport", true);
        newObject.set("imptattr","");
        // Selected now, and again at the end, after the tree rebuild and the edit reset.
        entryentity.selectRows(newEntryRow);

        // 获取当前选中字段在父页面的位置
        int fieldIndex = this.getParentEntryIndex(this.mainEntityNumber, selectFieldNumber);
        // Found by main entity and field number. If nothing matches, the lookup returns 0 and the
        // new row goes in at position 1.
        IFormView parentView = view.getParentView();
        DynamicObjectType pDynamicObjectType = parentView.getModel().getEntryEntity("tpltreeentryentity").getDynamicObjectType();
        DynamicObject pDynamicObject = new DynamicObject(pDynamicObjectType);
        pDynamicObject.set("id", id);
        pDynamicObject.set("cusfieldid", id);
        pDynamicObject.set("fieldnumber", fieldNumber);
        pDynamicObject.set("childentity", this.mainEntityNumber);
        pDynamicObject.set("fieldname", fieldName);
        pDynamicObject.set("isfield", true);
        pDynamicObject.set("ischecked", true);
        pDynamicObject.set("iscusfield", true);
        pDynamicObject.set("isimport", true);
        pDynamicObject.set("imptattr","");
        // The pid comes from the parent row at fieldIndex, before fieldIndex is advanced.
        DynamicObject pEntity = view.getParentView().getModel().getEntryRowEntity("tpltreeentryentity", fieldIndex);
        pDynamicObject.set("pid",pEntity.get("pid"));
        // 添加到下一行
        fieldIndex++;
        // The insert position is fieldIndex + 1, mirroring the child-side insert.
        int pEntryRow = view.getParentView().getModel().createNewEntryRow("tpltreeentryentity", fieldIndex, pDynamicObject);
        // 获取新添加的数据并回填字段值
        DynamicObject pNewObject = (DynamicObject)parentView.getModel().getEntryEntity("tpltreeentryentity").get(pEntryRow);
        pNewObject.set("cusfieldid", id);
        pNewObject.set("fieldnumber", fieldNumber);
        pNewObject.set("childentity", this.mainEntityNumber);
        pNewObject.set("fieldname", fieldName);
        pNewObject.set("ischecked", true);
        pNewObject.set("isfield", true);
        pNewObject.set("iscusfield", true);
        pNewObject.set("isimport", true);
        pNewObject.set("imptattr","");

        // Refresh plus sendFormAction so the parent grid shows the new row in this response.
        parentView.updateView("tpltreeentryentity");
        view.sendFormAction(parentView);
        // 重置树形
        boolean isShowVirEntity =
            Boolean.TRUE.equals(view.getFormShowParameter().getCustomParam("isShowVirEntity"));
        // The rebuild uses the parent's template type, then the checked map and the ticks are
        // rebuilt so the tree matches both entries.
        TreeNode treeNodeRoot = this.treeHelper.reBuildWholeTree(isImportTmpl, "", false, isShowVirEntity);
        this.treeHelper.initCheckedNodeMap(view, treeNodeRoot);
        this.treeHelper.resetCheckedNode(view);

        // 重置自定义字段的编辑状态
        this.treeHelper.resetEdit(view);
        // 操作完成后，重新选中新增行
        entryentity.selectRows(newEntryRow);
    }

    /**
     * Opens the "hies_cusfieldconf" form as a 440 by 330 modal. closedCallBack expects a Map with
     * an OrmLocaleValue "fieldname" and a String "fieldnumber", which it passes to createEntry.
     */
    private void showCusFieldConfForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hies_cusfieldconf");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // inlineStyle
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("440");
        styleCss.setHeight("330");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setCloseCallBack(new CloseCallBack(this, CONFIRMCALLBACK_SAVE));
        this.getView().showForm(showParameter);
    }

    /**
     * Only the first ChangeData of the event is used, for its new value, old value and row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String propertyName = args.getProperty().getName();
        String entryEntity = args.getProperty().getParent().getName();
        ChangeData[] changeSet = args.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        int row = args.getChangeSet()[0].getRowIndex();
        // Edits to number or name are mirrored to the parent only for rows of "treeentryentity".
        if ("fieldnumber".equals(propertyName) || "fieldname".equals(propertyName)) {
            // 修改后值也同步修改父页面值
            if ("treeentryentity".equals(entryEntity)) {
                this.updateParentEntry(view, row, propertyName, newValue, oldValue);
            }
        } else if ("issheet".equals(propertyName)) {
            // Only the string "1" enables the picker. Any other value, including null, disables
            // it, clears both detail columns and sets issheet to "0".
            if ("1".equals(newValue)) {
                // 启用基础资料字段f7
                view.setEnable(Boolean.TRUE, row, "sheetbdfieldnames");
            } else {
                // 禁用基础资料字段f7
                view.setEnable(Boolean.FALSE, row, "sheetbdfieldnames");
                // 清空基础资料对应的明细字段
                model.setValue("sheetbdfields", null, row);
                model.setValue("sheetbdfieldnames", null, row);
                model.setValue("issheet","0",row);
            }
        } else if ("sheetbdfieldnames".equals(propertyName)) {
            // Clearing the names also clears the stored field values, so the two columns stay
            // paired.
            if (StringUtils.isBlank(newValue)) {
                model.setValue("sheetbdfields", null, row);
                model.setValue("sheetbdfieldnames", null, row);
            }
        } else if ("ismustinput".equals(propertyName)) {
            // Maps each item-class field number to its type field number; an empty or null map
            // ends handling.
            Map<String, String> itemClassPropMapTypes = MethodUtil.itemClassPropMapTypes(this.mainEntityNumber);
            if (!MapUtils.isNotEmpty(itemClassPropMapTypes)) return;
            DynamicObject rowEntity = view.getModel().getEntryRowEntity("treeentryentity", row);
            String fieldNumber = rowEntity.getString("fieldnumber");
            // 获取对应关系
            String relItemClassTypePropId = itemClassPropMapTypes.get(fieldNumber);
            // Rows that are not item-class fields have no mapping and are ignored.
            if (StringUtils.isBlank(relItemClassTypePropId)) return;
            boolean isMustInput = rowEntity.getBoolean("ismustinput");
            // 寻找类型属性字段
            DynamicObjectCollection collection = this.getModel().getEntryEntity("treeentryentity");
            for (int rowNum = 0; rowNum < collection.size(); rowNum++) {
                DynamicObject dyn = (DynamicObject)collection.get(rowNum);
                String dynFieldNumber = dyn.getString("fieldnumber");
                // Only the first row holding the type field is changed, because of the break
                // below.
                if (relItemClassTypePropId.equals(dynFieldNumber)) {
                    // 类型属性字段随多类别字段必填并锁定
                    if (isMustInput) {
                        // Making the item-class field must-input forces its type field to
                        // must-input and locks that checkbox.
                        model.setValue("ismustinput", Boolean.TRUE, rowNum);
                        view.setEnable(Boolean.FALSE, rowNum, "ismustinput");
                    } else {
                        // Clearing must-input only unlocks the type field's checkbox; its value
                        // stays as it was.
                        view.setEnable(Boolean.TRUE, rowNum, "ismustinput");
                    }
                    break;
                }
            }
        }
    }

    /**
     * Dispatches on the action id. The custom field dialog adds a row through createEntry, the
     * picker writes detail-field names and values to the selected row, and quick move shifts the
     * selected row one step at a time to the chosen target. A return value that is not a Map is
     * ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        IFormView view = this.getView(); // 树形模塊
        String actionId = closedCallBackEvent.getActionId();
        // Shares its id with the confirm prefix, but it is compared here with exact equality
        // against the close action id.
        if (HRStringUtils.equals(CONFIRMCALLBACK_SAVE, actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> data = (Map<String, Object>)returnData;
                // fieldname must be an OrmLocaleValue; its toString value becomes the new row's
                // name.
                OrmLocaleValue fieldName = (OrmLocaleValue)data.get("fieldname");
                String fieldNumber = (String)data.get("fieldnumber");
                this.createEntry(fieldNumber, fieldName.toString());
            }
        } else if (HRStringUtils.equals(CONFIRMCALLBACK_SELECTBDFIELD, actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // The names and the values are written to the first selected row.
            if (returnData instanceof Map) {
                // 选中行
                EntryGrid entryentity = this.getControl("treeentryentity");
                int[] selectRows = entryentity.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    return;
                }
                int rowNum = selectRows[0];
                Map<String, Object> data = (Map<String, Object>)returnData;
                String selectFieldName = (String)data.get("selectfieldname");
                String selectFieldValue = (String)data.get("selectfieldvalue");
                this.getModel().setValue("sheetbdfieldnames", selectFieldName, rowNum);
                this.getModel().setValue("sheetbdfields", selectFieldValue, rowNum);
            }
        } else if (HRStringUtils.equals(CONFIRMCALLBACK_QUICKMOVE, actionId)) {
            // Expects "targetFieldIndex" as an int and "position" as a String from the returned
            // map.
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof Map) {
                // 选中行
                EntryGrid entryentity = this.getControl("treeentryentity");
                int[] selectRows = entryentity.getSelectRows();
                if (selectRows == null || selectRows.length == 0) { return; }
                int rowNum = selectRows[0];
                Map<String, Object> data = (Map<String, Object>)returnData;
                // The target is adjusted to the index the row will hold once moved. Above a later
                // row: target 5 from row 2 becomes 4. Below an earlier row: target 1 from row 5
                // becomes 2.
                int targetFieldIndex = (int) data.get("targetFieldIndex");
                String position = (String) data.get("position");
                // Any position other than "below" is treated as above.
                if (!"below".equals(position)) {
                    if(targetFieldIndex > rowNum) { targetFieldIndex--; }
                } else {
                    if(targetFieldIndex < rowNum) { targetFieldIndex++; }
                }
                // Positive means moving down, negative means up, and zero means the row is already
                // in place, so handling stops.
                int distance = targetFieldIndex - rowNum;
                if(distance == 0) { return; }
                // Each model call moves the row one step, and selectRows[0] is advanced to follow
                // it. From row 2 with distance 2, the calls use index 2 and then index 3, so the
                // row ends at index 4.
                if(distance > 0) { // 下移
                    this.getModel().moveEntryRowsDown("treeentryentity", selectRows);
                    for (int i = 0; i < distance - 1; i++) { // 向下移动的距离除了第一次移动外的次数
                        selectRows[0] +=1;
                        getModel().moveEntryRowsDown("treeentryentity",selectRows);
                    }
                } else { // 上移
                    this.getModel().moveEntryRowsUp("treeentryentity", selectRows);
                    for (int i = 0; i < Math.abs(distance) - 1; i++) { // 向上移动的距离除了第一次移动外的次数
                        selectRows[0] -=1;
                        getModel().moveEntryRowsUp("treeentryentity",selectRows);
                    }
                }
                // The row's new index. The must-input locks depend on row positions, so they are
                // re-applied before the row is refocused.
                rowNum += distance;
                // 移动后禁用勾选属性字段
                TemplateFormCommonUtil.refreshChildEntryFieldDisplay(view);
                this.treeHelper.dealItemClassTypePropMustInput(view);
                String mustInputField = TemplateFormCommonUtil.getEntityMustInputField(view.getParentView().getModel(), // 父页面model
                    this.mainEntityNumber);
                EntityTreeServiceHelper.lockMustInputField(view, mustInputField);
                // 选中行定焦
                IClientViewProxy proxy = (IClientViewProxy)view.getService(IClientViewProxy.class);
                DynamicObject moveRow = this.getModel().getEntryRowEntity("treeentryentity", rowNum);
                int moveRowInt = moveRow.getInt("seq") - 1;
                this.focusMoveRow(moveRow, proxy, moveRowInt);
            }
        }
    }

    /**
     * Returns the index of the first parent row whose "childentity" equals mainEntityNumber and
     * whose fieldnumber equals fieldNumber. When no row matches it returns 0, the same value as a
     * match on the first row.
     */
    private int getParentEntryIndex(String mainEntityNumber, String fieldNumber) {
        DynamicObjectCollection collection = this.getView().getParentView().getModel().getEntryEntity("tpltreeentryentity");
        Iterator<DynamicObject> iterator = collection.iterator();
        int i = 0;
        int targetIndex = 0;
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            boolean isEntityId = mainEntityNumber.equals(next.getString("childentity"));
            boolean isFieldNumber = fieldNumber.equals(next.getString("fieldnumber"));
            if (isEntityId && isFieldNumber) {
                targetIndex = i;
                break;
            }
            i++;
        }
        return targetIndex;
    }

    /**
     * Looks up by cusfieldid first. Only if no row has that id does a second scan look for a
     * custom-field row of the entity with the given field number. When neither scan matches it
     * returns 0.
     */
    private int getParentEntryIndex(String mainEntityNumber, String fieldNumber, Long cusFieldId) {
        DynamicObjectCollection collection = this.getView().getParentView().getModel().getEntryEntity("tpltreeentryentity");
        // 优先按cusfieldid定位，找不到再按实体和字段编码定位
        Iterator<DynamicObject> idIterator = collection.iterator();
        Iterator<DynamicObject> iterator = collection.iterator();
        int i = 0;
        int targetIndex = 0;
        boolean isTarget = false;
        // The comparison unboxes cusFieldId, so a null argument would throw NullPointerException.
        while (idIterator.hasNext()) {
            DynamicObject next = idIterator.next();
            boolean isTargetId = next.getLong("cusfieldid") == cusFieldId;
            if (isTargetId) {
                targetIndex = i;
                isTarget = true;
                break;
            }
            i++;
        }
        // 没有找到，需要根据实体和对应字段找
        if (!isTarget) {
            // i is reset because the first scan advanced it. The fallback also requires
            // iscusfield, so normal field rows with the same number are never chosen.
            i = 0;
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                boolean isEntityId = mainEntityNumber.equals(next.getString("childentity"));
                boolean isCusField = next.getBoolean("iscusfield");
                // 判断fieldnumber是否一致
                boolean isFieldNumber = next.getString("fieldnumber").equals(fieldNumber);
                if (isCusField && isEntityId && isFieldNumber) {
                    targetIndex = i;
                    break;
                }
                i++;
            }
        }
        return targetIndex;
    }

    /**
     * Clicking "sheetbdfieldnames" opens the custom picker. The event is cancelled so the
     * control's default click handling does not run as well.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        String operateKey = ((Control)evt.getSource()).getKey();
        if ("sheetbdfieldnames".equalsIgnoreCase(operateKey)) {
            // 弹出单据所有基础资料字段
            showAllFieldF7();
            evt.setCancel(true);
        }
    }

    /**
     * The selection is read from the client entry state. Without a selection, only new, move and
     * quickmove are cancelled with a tip, and other operations continue. Any operation on a
     * non-field row is cancelled. quickmove is handled here and then cancelled.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        IFormView view = this.getView();
        String operateKey = (evt.getOperationKey()).toLowerCase();
        IClientViewProxy proxy = (IClientViewProxy)view.getService(IClientViewProxy.class);
        // Operation keys are lowercased first, so the comparisons below match regardless of case.
        int[] selectRows = proxy.getEntryState("treeentryentity").getSelectedRows();
        if (ArrayUtils.isEmpty(selectRows)) {
            if (operateKey.equals("new") || operateKey.equals("moveentryup")
                    || operateKey.equals("moveentrydown")  || operateKey.equals("quickmove")) {
                evt.setCancel(true);
                view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。",HiesCommonRes.EntityTreeListPlugin_10.resId(),"hrmp-hies-common"));
            }
            return;
        }
        int rowNum = selectRows[0];
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeentryentity", rowNum);
        // 提示仅能选择字段
        boolean isField = dynamicObject.getBoolean("isfield");
        if(!isField) {
            evt.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("仅支持针对字段进行操作。",HiesCommonRes.EntityTreeListPlugin_11.resId(),"hrmp-hies-common"));
            return;
        }
        if("quickmove".equalsIgnoreCase(operateKey)){
            this.showQuickMovePage();
            evt.setCancel(true);
        }
    }

    /**
     * Builds one picker tab per basedata entity the selected field can reference. For an
     * item-class field these are the base entities of its type field, which must not be empty.
     * Otherwise the field has to be a multi-basedata or basedata property, because the cast fails
     * for any other type. Metadata comes from the open style's target key, not from
     * mainEntityNumber.
     */
    private void showAllFieldF7() {
        // 选中行
        IFormView view = this.getView();
        EntryGrid entryGrid = view.getControl("treeentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hies_bdsheetfieldconf");
        // 设置openstyle为modal
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowNum = selectRows[0];
        DynamicObject entity = this.getModel().getEntryRowEntity("treeentryentity", rowNum);
        String selectFieldNumber = entity.getString("fieldnumber");
        // 获取单据实体的全部字段
        String billFormId = view.getFormShowParameter().getOpenStyle().getTargetKey();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        IDataEntityProperty property = allFields.get(selectFieldNumber);
        // customTabPage
        List<CustomTabPage> customTabPages = new ArrayList<>();
        // 多类别处理
        if (property instanceof ItemClassProp) {
            String typePropFieldNumber = ((ItemClassProp)property).getTypePropName();
            IDataEntityProperty typeProperty = allFields.get(typePropFieldNumber);
            // The type field is cast to ItemClassTypeProp; its base entity ids become the tab
            // list.
            List<String> baseEntityIds = ((ItemClassTypeProp)typeProperty).getBaseEntityIds();
            if (CollectionUtils.isEmpty(baseEntityIds)) {
                String message = String.format(Locale.ROOT, ResManager.loadKDString(
                    "字段“%1$s”为多类别基础资料，其关联基础资料类型“%2$s”的多类别基础资料类型属性不能为空。", HiesCommonRes.EntityTreeListPlugin_7.resId(),
                    "hrmp-hies-common"), selectFieldNumber, typeProperty.getName());
                view.showTipNotification(message);
                return;
            }
            // Each tab is keyed by the base entity id and labelled with that entity's localized
            // display name.
            for (String baseEntityId : baseEntityIds) {
                MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                CustomTabPage customTabPage =
                    new CustomTabPage(baseEntityId, baseEntityType.getDisplayName().getLocaleValue());
                customTabPages.add(customTabPage);
            }
        } else {
            String baseEntityId = "";
            if (property instanceof MulBasedataProp) {
                baseEntityId = ((MulBasedataProp)property).getBaseEntityId();
            } else {
                baseEntityId = ((BasedataProp)property).getBaseEntityId();
            }
            MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
            CustomTabPage customTabPage =
                new CustomTabPage(baseEntityId, baseEntityType.getDisplayName().getLocaleValue());
            customTabPages.add(customTabPage);
        }
        // The tabs and the current "sheetbdfields" value go to the picker, and the result comes
        // back through CONFIRMCALLBACK_SELECTBDFIELD.
        showParameter.getCustomParams().put("customTabPages", customTabPages);
        showParameter.getCustomParams().put("sheetbdfields", this.getModel().getValue("sheetbdfields"));
        showParameter.setCloseCallBack(new CloseCallBack(this, CONFIRMCALLBACK_SELECTBDFIELD));
        view.showForm(showParameter);
    }
    
    /**
     * 快速移动分录，可以快速移动到同pid的其它分录
     */
    private void showQuickMovePage() {
    	// The move targets are rows that share the selected row's pid, excluding the selected row.
    	// The row whose id equals that pid is the parent, and it decides the tree the dialog
    	// shows. The method assumes such a parent row exists whenever there are targets.
    	IFormView view = this.getView();
    	EntryGrid entryGrid = view.getControl("treeentryentity");
    	int[] selectRows = entryGrid.getSelectRows();
    	if(selectRows == null || selectRows.length == 0) {return;}
    	FormShowParameter showParameter = new FormShowParameter();
    	showParameter.setFormId("hies_quickmove");
    	showParameter.getOpenStyle().setShowType(ShowType.Modal);
    	// 选中分录的父节点
    	int rowNum = selectRows[0];
    	DynamicObject pidDyn = null;
    	DynamicObject entity = this.getModel().getEntryRowEntity("treeentryentity",rowNum); // 当前分录
    	String pid = entity.getString("pid");
    	String id = entity.getString("id");
    	// id等于pid的为父分录，其余同pid且非当前分录的为可移动的目标分录
    	DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
    	List<DynamicObject> targetDyns = new ArrayList<>(entryEntity.size());
    	// Single pass over every row: the parent row is recorded and skipped, and siblings are
    	// collected in grid order.
    	for (DynamicObject dyn : entryEntity) {
    		String curId = dyn.getString("id");
    		if(pid.equals(curId)) {pidDyn = dyn; continue;}
    		if(!id.equals(curId) && pid.equals(dyn.getString("pid"))){targetDyns.add(dyn);}
    	}
    	// A row with no siblings has nowhere to move, so the user is told and no dialog opens.
    	if(CollectionUtils.isEmpty(targetDyns)) {
    		view.showTipNotification(ResManager.loadKDString("没有可快速移动的目标字段。",
    				HiesCommonRes.EntityTreeListPlugin_12.resId(), "hrmp-hies-common"));
    		return;
    	}
    	// 参数 nodes entityNumber，对于pid的父分录来说，对应的应该是实体或者单据头
    	String billFormId = view.getFormShowParameter().getOpenStyle().getTargetKey(); // 单据编号
    	MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId); // 实体
    	// The entity name serves as the bill node's id and is also passed as both "entityalias"
    	// and "entitynumber".
    	String billName = entityType.getName(); // 单据别名
    	TreeNode billNode = new TreeNode("", billName, entityType.getDisplayName().toString());
    	billNode.setIsOpened(true);
    	String pFieldNumber = pidDyn.getString("fieldnumber"); // 父分录对应字段编码
    	// A parent row with a field number is an entry; an empty field number means the entity
    	// header.
    	boolean isEntry = !StringUtils.isEmpty(pFieldNumber);
    	if(isEntry) { // 属于分录
    		// Target ids combine the path, the field number and the row's seq. For entity "b",
    		// entry "e", field "f" and seq 7 the id is "b.e.f_7", which stays unique even when two
    		// rows share a field number.
    		String entryId = billName + "." + pFieldNumber;
    		TreeNode entryNode = new TreeNode(billNode.getId(), entryId, pidDyn.getString("tplentityname"));
    		entryNode.setIsOpened(true);
    		billNode.addChild(entryNode);
    		for (DynamicObject targetDyn : targetDyns) {
    			String fieldName = targetDyn.getString("fieldname");
    			// A single trailing asterisk is dropped from the displayed name.
    			if (StringUtils.isNotBlank(fieldName) && fieldName.endsWith("*")){
					fieldName = fieldName.substring(0, fieldName.length() - 1);
				}
    			TreeNode targetNode = new TreeNode(entryNode.getId(),
    					entryId + "." + targetDyn.getString("fieldnumber")  + "_" + targetDyn.getString("seq"),
						fieldName);
    			targetNode.setIsOpened(false);
    			entryNode.addChild(targetNode);
    		}
    	} else { // 属于实体或单据头，均用实体来代表
    		// Header fields hang under a node with id billName + "billhead", and their ids are
    		// "b.f_7" for the same example.
    		TreeNode entityNode = new TreeNode(billName, billName+"billhead",
    				ResManager.loadKDString("单据头",
    						HiesCommonRes.EntityTreeListPlugin_13.resId(), "hrmp-hies-common"));
    		entityNode.setIsOpened(true);
    		billNode.addChild(entityNode);
    		for (DynamicObject targetDyn : targetDyns) {
    			String fieldName = targetDyn.getString("fieldname");
    			if (StringUtils.isNotBlank(fieldName) && fieldName.endsWith("*")){
					fieldName = fieldName.substring(0, fieldName.length() - 1);
				}
    			TreeNode targetNode = new TreeNode(entityNode.getId(),
    					billName + "." + targetDyn.getString("fieldnumber") + "_" + targetDyn.getString("seq"),
						fieldName);
    			targetNode.setIsOpened(false);
    			entityNode.addChild(targetNode);
    		}
    	}
    	// The tree goes to the dialog as JSON. closedCallBack later reads "targetFieldIndex" and
    	// "position" from the returned map.
    	String nodesJson = SerializationUtils.toJsonString(billNode);
    	showParameter.getCustomParams().put("treenodes", nodesJson);
    	showParameter.getCustomParams().put("entityalias", billName);
    	showParameter.getCustomParams().put("entitynumber", billName);
    	showParameter.getCustomParams().put("rowindex", 0);
    	showParameter.setCloseCallBack(new CloseCallBack(this, CONFIRMCALLBACK_QUICKMOVE));
    	view.showForm(showParameter);
    }
}
