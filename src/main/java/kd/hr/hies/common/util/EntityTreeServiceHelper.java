/*
 * Builds and maintains a checkable field tree for a template configuration form, with entity nodes
 * under a root "all" node and field nodes under each entity, optionally filtered by a search text.
 * An instance holds the tree view, the main entity number and the query entity number. The rebuild
 * methods call buildEntityTreeNodes, which calls addEntityNode; addEntityNode orders each entity's
 * properties with getSortProperties and then adds field nodes through buildEntryFieldTreeNode.
 * State passes between calls through the view's page cache under the keys "checkedNode",
 * "uncheckedNode", "rootNode" and "disableEntry". resetEdit only works after reBuildWholeTree has
 * stored "rootNode", and resetCheckedNode applies the sets that initCheckedNodeMap wrote.
 */
package kd.hr.hies.common.util;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dtx.util.DynamicObjectSerializeUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NameVersionEntryType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.constant.TemplateConfConst;
import kd.hr.hies.common.enu.OprCategory;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Description: 实体 构建树
 */
@ExcludeFromJacocoGeneratedReport
public class EntityTreeServiceHelper implements TemplateConfConst {

    /**
     * Used only to log a warning when a row's entity description cannot be parsed in
     * getnEntityMap.
     */
    private static final Log LOGGER = LogFactory.getLog(EntityTreeServiceHelper.class);
    /**
     * Keyed by root entity number, then by "parentEntity.field"; during sorting, properties listed
     * under other roots are removed and those under the current root are appended and matched by
     * that qualified name.
     */
    private final Map<String, Map<String, IDataEntityProperty>> acrossPropMap = new HashMap(16);
    /**
     * 树视图
     */
    private final TreeView treeView;
    /**
     * 字段是否配置有动态数据范围
     */
    private Map<String, String> dataRangeMap = new HashMap(16);
    /**
     * Compared with each template row's "childentity" to pick rows of this entity; it also names
     * the form whose layout orders the fields.
     */
    private String mainEntityNumber;

    /**
     * Read only by reBuildTreeBySearchKey when it looks up the query entity's field map.
     */
    private String queryEntityNumber;

    public EntityTreeServiceHelper(TreeView treeView, String mainEntityNumber, String queryEntityNumber) {
        this.treeView = treeView;
        this.mainEntityNumber = mainEntityNumber;
        this.queryEntityNumber = queryEntityNumber;
    }

    /**
     * The root has an empty parent id and a fixed id, and takes index 0, so the shared counter in
     * buildEntityTreeNodes starts its entity and field nodes at 1.
     */
    public static TreeNode buildRootNode() {
        // 初始化一个根节点
        String rootName = ResManager.loadKDString("全部", HiesCommonRes.EntityTreeServiceHelper_0.resId(), "hrmp-hies-common");
        TreeNode rootNode = new TreeNode("", "1010", rootName, true, 0);
        rootNode.setIsOpened(true);
        return rootNode;
    }

    /**
     * 获取已选中字段
     */
    public static Set<TreeNode> getCheckedNode(IFormView view) {
        // 已选中字段
        String json = view.getPageCache().get("checkedNode");
        // A blank cache gives an empty insertion-ordered set; otherwise fastjson parses the stored
        // array and the LinkedHashSet keeps the stored order while dropping nodes that TreeNode
        // equality treats as duplicates.
        Set<TreeNode> treeNodes;
        if (StringUtils.isBlank(json)) {
            treeNodes = Sets.newLinkedHashSetWithExpectedSize(16);
        } else {
            treeNodes = Sets.newLinkedHashSet(JSON.parseArray(json, TreeNode.class));
        }
        return treeNodes;
    }

    /**
     * Walks the tree depth first and adds every node whose id is in checkedField, at any depth and
     * whether it is an entity or a field node. A null or empty list ends the recursion, so leaves
     * need no special case. For example, if checkedField is ["name"], a field node with id "name"
     * under any entity is collected.
     */
    public static void checkNodes(List<TreeNode> nodes, List<String> checkedField, Set<TreeNode> checkedTreeNode) {
        if (!CollectionUtils.isEmpty(nodes)) {
            nodes.forEach(x -> {
                if (checkedField.contains(x.getId())) {
                    checkedTreeNode.add(x);
                }
                // 递归子节点
                List<TreeNode> children = x.getChildren();
                checkNodes(children, checkedField, checkedTreeNode);
            });
        }
    }

    /**
     * Merges the given rows into the "disableEntry" map in the page cache, keyed by fieldnumber,
     * so a later row with the same fieldnumber replaces the earlier one.
     */
    private static void cacheDisableEntrys(IFormView view, List<DynamicObject> unCheckedDyns) {
        DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
        String jsonStr = view.getPageCache().get("disableEntry");
        Map<String, String> disableEntryMap;

        if (StringUtils.isNotBlank(jsonStr)) {
            disableEntryMap = (Map<String, String>) SerializationUtils.fromJsonString(jsonStr, Map.class);
        } else {
            disableEntryMap = new HashMap<>(16);
        }

        for (DynamicObject unCheckedDyn : unCheckedDyns) {
            // Each row is serialized alone with the treeentryentity row type, so each value can
            // later be turned back into a single row of that grid.
            String objectSerialization =
                    DynamicObjectSerializeUtil.serialize(new Object[] {unCheckedDyn}, dynamicObjectType);
            String fieldNumber = unCheckedDyn.getString("fieldnumber");
            disableEntryMap.put(fieldNumber, objectSerialization);
        }
        view.getPageCache().put("disableEntry", SerializationUtils.toJsonString(disableEntryMap));
    }

    /**
     * Groups flat template rows into a map whose key is "entityPath:pid" and whose value maps each
     * qualified path to that row's display data. Rows are read in collection order: a non-field
     * row opens a new group, and each following field row joins the most recent group. Field rows
     * seen before any group exists are dropped, because entityMapKey is still empty. For example,
     * an entity row with childentity "a", a blank fieldnumber and pid 5 gives the key
     * "a.billhead:5"; a later field row "name" is stored under "a.billhead.name".
     */
    public static Map<String, Map<String, LinkedHashMap<String, Object>>> getnEntityMap(
            DynamicObjectCollection dynColl) {
        String root = "";
        String entityMapKey = "";
        Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap = new LinkedHashMap(16);
        Map<String, Map<String, IDataEntityProperty>> propMaps = new HashMap<>(4);
        for (DynamicObject dyn : dynColl) {
            Long pid = (Long)dyn.getLong("pid");
            LinkedHashMap<String, Object> data = new LinkedHashMap(16);
            data.put("id", dyn.getPkValue());
            data.put("pid", pid);

            // The description is trimmed by the helper and parsed as a map whose values are
            // LocaleString JSON. Non-empty locale values are joined with commas into displayname;
            // any failure is only logged and leaves displayname unset.
            String entitydescription = HIESUtil.trimTplFieldEntitydescription(
                    dyn.getString("entitydescription"));
            data.put("entitydescription", entitydescription);

            if (StringUtils.isNotEmpty(entitydescription)) {
                try {
                    Map<String, String> map =
                            (Map<String, String>)SerializationUtils.fromJsonString(entitydescription, Map.class);

                    List<String> list = new ArrayList<>(4);
                    map.values().forEach(x -> {
                        LocaleString lang = SerializationUtils.fromJsonString(x, LocaleString.class);
                        if (StringUtils.isNotEmpty(lang.getLocaleValue())) {
                            list.add(lang.getLocaleValue());
                        }
                    });

                    data.put("displayname", String.join(",", list));
                } catch (Throwable e) {
                    LOGGER.warn(e);
                }
            }

            String fieldNumber = dyn.getString("fieldnumber");
            String entityNumber = dyn.getString("childentity");
            String bdFormat = dyn.getString("imptattr");
            // propMaps caches each child entity's field map, so metadata is read once per entity
            // across all rows. When childentity is blank, allFields stays null, the lookup below
            // throws, and the catch stores the raw default value.
            Map<String, IDataEntityProperty> allFields = propMaps.get(entityNumber);
            if (MapUtils.isEmpty(allFields) && StringUtils.isNotBlank(entityNumber)) {
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
                allFields = mainType.getAllFields();

                propMaps.put(entityNumber, allFields);
            }

            // 按字段类型生成默认值的显示名称
            if (StringUtils.isNotBlank(dyn.get("defvalprop"))) {
                try {
                    IDataEntityProperty property = allFields.get(fieldNumber);
                    if (property instanceof BasedataProp) {

                        // A QueryProp default is shown by the loaded record's "person.name"; any
                        // other base data default is shown by the main name property that
                        // MethodUtil reports for the base entity.
                        if (property instanceof QueryProp){
                            HRBaseServiceHelper serviceHelper =
                                    new HRBaseServiceHelper(((BasedataProp) property).getBaseEntityId());
                            DynamicObject dynamicObject = serviceHelper.loadSingle(dyn.get("defvalprop"));
                            data.put("defvalname", dynamicObject.getString("person.name"));
                        }else {
                            HRBaseServiceHelper serviceHelper =
                                    new HRBaseServiceHelper(((BasedataProp) property).getBaseEntityId());
                            DynamicObject dynamicObject = serviceHelper.loadSingle(dyn.get("defvalprop"));
                            Map<String, Object> bdMainProp =
                                    MethodUtil.getBdMainProp(((BasedataProp) property).getBaseEntityId());
                            String bdName = (String)bdMainProp.get("name");
                            data.put("defvalname", dynamicObject.getString(bdName));
                        }
                    } else if (property instanceof ComboProp) {
                        String comboItems = dyn.getString("defvalprop");
                        ComboProp comboProp = (ComboProp) allFields.get(fieldNumber);
                        // A combo default holds comma-separated item values. Each value is mapped
                        // through getItemByName and the results are joined with ";", skipping
                        // nulls; for example "A, B" becomes the two item names separated by ";".
                        List<String> comboItem =
                                Splitter.on(',').trimResults().omitEmptyStrings().splitToStream(comboItems)
                                        .map(itemName -> comboProp.getItemByName(itemName)).collect(Collectors.toList());
                        data.put("defvalname", Joiner.on(";").skipNulls().join(comboItem));
                    } else if (property instanceof BooleanProp) {
                        String comboItems = dyn.getString("defvalprop");
                        // Each comma-separated value "1" adds the "yes" text and any other value
                        // adds the "no" text, with no separator; for example "1,0" yields the two
                        // texts back to back.
                        List<String> itemList =
                                Splitter.on(",").trimResults().omitEmptyStrings().splitToList(comboItems);
                        StringBuilder sb = new StringBuilder();
                        for (String s : itemList) {
                            if ("1".equals(s)) {
                                sb.append(ResManager.loadKDString("是", HiesCommonRes.EntityTreeServiceHelper_2.resId(), "hrmp-hies-common"));
                            } else {
                                sb.append(ResManager.loadKDString("否", HiesCommonRes.EntityTreeServiceHelper_3.resId(), "hrmp-hies-common"));
                            }
                        }
                        data.put("defvalname", sb.toString());
                    } else if (property instanceof DateProp) {
                        // Date defaults are stored as epoch milliseconds and formatted without
                        // minutes; create-date defaults use the full year-to-second pattern.
                        data.put("defvalname", HRDateTimeUtils.getDateStrWithoutMin(new Date
                                (dyn.getLong("defvalprop"))));
                    } else if (property instanceof CreateDateProp) {
                        data.put("defvalname", DateUtils.dateToString(new Date
                                (dyn.getLong("defvalprop")),DatePattern.YYYY_MM_DD_HH_MM_SS));
                    } else if (property instanceof MuliLangTextProp) {
                        // Multi-language text defaults are LocaleString JSON, and only the value
                        // for the current locale is shown.
                        LocaleString localeString = SerializationUtils
                                .fromJsonString(dyn.getString("defvalprop"), LocaleString.class);
                        data.put("defvalname", localeString.getLocaleValue());
                    } else {
                        data.put("defvalname", dyn.get("defvalprop"));
                    }
                } catch (Exception exception) {
                    data.put("defvalname", dyn.get("defvalprop"));
                }
            }


            // The raw row values are copied whatever the type branch did, so callers always get
            // defvalprop alongside the derived defvalname.
            data.put("fieldimportdesc", dyn.getString("fieldimportdesc"));
            data.put("defvalprop", dyn.getString("defvalprop"));
            data.put("ismustinput", dyn.getBoolean("ismustinput"));
            data.put("isimport", dyn.getBoolean("isimport"));
            data.put("isdownloadcond", dyn.getBoolean("isdownloadcond"));
            data.put("iscondgetdata", dyn.getBoolean("iscondgetdata"));
            data.put("isfield", dyn.getBoolean("isfield"));
            data.put("ischecked", dyn.getBoolean("ischecked"));
            data.put("iscusfield", dyn.getBoolean("iscusfield"));
            data.put("seq", dyn.getInt("seq"));
            data.put("imptattr", bdFormat);
            data.put("exptattr", dyn.getString("exptattr"));
            data.put("issheet", dyn.getString("issheet"));
            data.put("sheetbdfields", dyn.getString("sheetbdfields"));
            data.put("fieldnumber", dyn.getString("fieldnumber"));
            data.put("fieldname", dyn.getString("fieldname"));

            boolean isField = dyn.getBoolean("isfield");
            // Rows with no parent (pid null or 0) are top level; their data is built but never
            // placed in the map.
            if (pid == null || pid == 0) {
                continue;
            }

            if (pid != null && pid != 0 && !isField) {
                root = dyn.getString("fieldnumber");
                // A blank fieldnumber marks the bill head, so the group path becomes
                // "entity.billhead"; otherwise it is "entity.fieldnumber".
                root = StringUtils.isBlank(root) ? entityNumber + ".billhead" : entityNumber + "." + root;
                Map<String, LinkedHashMap<String, Object>> dataMap = new LinkedHashMap(16);
                dataMap.put(root, data);
                entityMapKey = root + ':' + pid;
                entityMap.put(entityMapKey, dataMap);
            } else if (StringUtils.isNotEmpty(entityMapKey)) {
                Map<String, LinkedHashMap<String, Object>> dataMap = entityMap.get(entityMapKey);
                // A field named "billhead" is stored as the group path followed by a trailing dot.
                fieldNumber = "billhead".equals(fieldNumber) ? "" : fieldNumber;
                dataMap.put(root + "." + fieldNumber, data);
            }
        }
        return entityMap;
    }

    /**
     * 重新构建实体集
     */
    public TreeNode reBuildWholeTree(boolean isImport, String searchText, boolean isInit, boolean isShowVirEntity) {
        // Clears the view and rebuilds it from the main entity. The root is focused and a click on
        // it is raised so the form reacts as if the user had selected it. The serialized root is
        // then stored under "rootNode", which resetEdit reads back later.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntityNumber);
        treeView.deleteAllNodes();

        TreeNode rootNode = buildEntityTreeNodes(mainType, isImport, searchText, isInit, isShowVirEntity);
        treeView.addNode(rootNode);
        treeView.focusNode(rootNode);
        treeView.treeNodeClick("", rootNode.getId());
        treeView.getView().getPageCache().put("rootNode", SerializationUtils.toJsonString(rootNode));

        return rootNode;
    }

    /**
     * 重置字段选择对象
     */
    public void resetCheckedNode(IFormView fieldView) {
        // Pushes the cached checked nodes into the tree first. Then, for each cached unchecked
        // node, the matching unchecked main-entity row in treeentryentity is saved to
        // "disableEntry" and deleted from the grid.
        Set<TreeNode> treeNodes = getCheckedNode(fieldView);

        List<TreeNode> treeNodeList = Lists.newArrayList(treeNodes);
        treeView.checkNodes(treeNodeList);

        Set<TreeNode> unTreeNodes = getUnCheckedNode(fieldView);
        int unTreeNodeSize = unTreeNodes.size();
        // With no unchecked nodes cached, nothing is removed and the grid refresh below is skipped
        // as well.
        if (unTreeNodeSize == 0) {
            return;
        }

        List<DynamicObject> unCheckedDyns = new ArrayList<>(unTreeNodeSize);
        List<Integer> unCheckedRowIndexs = new ArrayList<>(unTreeNodeSize);

        IDataModel model = fieldView.getModel();
        List<TreeNode> unCheckedNodes = new ArrayList<>(unTreeNodes);
        Set<String> unCheckedNodeIds = unCheckedNodes.stream().map(TreeNode::getId).collect(Collectors.toSet());
        DynamicObjectCollection entryEntityDyns = model.getEntryEntity("treeentryentity");

        for (DynamicObject dynamicObject : entryEntityDyns) {
            boolean isEntityId = mainEntityNumber.equals(dynamicObject.getString("childentity"));
            boolean isFieldNumber = unCheckedNodeIds.contains(dynamicObject.getString("fieldnumber"));
            boolean isChecked = (boolean)dynamicObject.get("ischecked");

            if (isEntityId && isFieldNumber && !isChecked) {
                unCheckedDyns.add(dynamicObject);
                // The row index is derived as seq minus one, which relies on seq being the 1-based
                // row position; for example, seq 3 deletes row 2.
                unCheckedRowIndexs.add(((int)dynamicObject.get("seq")) - 1);
            }
        }
        if (!CollectionUtils.isEmpty(unCheckedDyns)) {
            cacheDisableEntrys(fieldView, unCheckedDyns);
            model.deleteEntryRows("treeentryentity", unCheckedRowIndexs.stream().mapToInt(Integer::valueOf).toArray());
        }

        // After deletion the shared helper is run on the view, and the model's entry cache and the
        // grid are refreshed from the collection read above.
        TemplateFormCommonUtil.deleteParentNode(fieldView);
        fieldView.getModel().updateEntryCache(entryEntityDyns);
        fieldView.updateView("treeentryentity");

        TemplateFormCommonUtil.refreshChildEntryFieldDisplay(fieldView);
    }

    /**
     * 根据搜索关键字查询
     */
    public boolean reBuildTreeBySearchKey(final TreeView treeView, Boolean isImport, String searchText,
            boolean isShowVirEntity) {
        // Builds a candidate tree with isInit false, so searching never adds must-input nodes to
        // the checked cache. The tree passed in is the one redrawn, and only when something
        // matches. The method returns true when nothing matched; in that case a tip is shown and
        // the current tree is kept.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.mainEntityNumber);
        Map<String, List<String>> queryEntityTypeFieldMap =
                TemplateFormCommonUtil.getQueryEntityTypeFieldMap(queryEntityNumber);
        List<String> querySelectFieldList = queryEntityTypeFieldMap.get(this.mainEntityNumber);
        TreeNode rootNode = buildEntityTreeNodes(mainType, isImport, searchText, false, isShowVirEntity);

        List<TreeNode> children = rootNode.getChildren();

        boolean isEmpty = true;
        // Entity nodes are added whenever the entity has properties, even if none of them match
        // the search, so emptiness has to be judged by whether any entity node has children.
        for (TreeNode child : children) {
            if (!CollectionUtils.isEmpty(child.getChildren())) {
                isEmpty = false;
            }
        }
        if (isEmpty) {
            treeView.getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。", HiesCommonRes.EntityTreeServiceHelper_1.resId(), "hrmp-hies-common"));
        } else {
            treeView.deleteAllNodes();
            treeView.addNode(rootNode);
            treeView.focusNode(rootNode);
            treeView.treeNodeClick("", rootNode.getId());
        }
        return isEmpty;
    }

    /**
     * 构建实体树节点
     */
    public TreeNode buildEntityTreeNodes(MainEntityType mainEntityType, boolean isImport,
            String searchText, boolean isInit, boolean isShowVirEntity) {
        // index is a one-element array so that this method and its helpers share one running
        // counter: entity nodes and field nodes get consecutive indexes in creation order. For
        // example, the first entity gets 1, its three fields get 2 to 4, and the next entity gets
        // 5.
        TreeNode rootNode = buildRootNode();
        int[] index = {1};
        List<MainEntityType> entityTypes = new ArrayList<>();
        boolean isQueryEntity = false;
        String mainEntityNumber;
        // A query entity contributes its main entity and every join entity; the local
        // mainEntityNumber then names the query's main entity, not the field of the same name.
        if (mainEntityType instanceof QueryEntityType) {
            QueryEntityType queryType = (QueryEntityType)mainEntityType;
            entityTypes.add(queryType.getMainEntityType());
            entityTypes.addAll(queryType.getAllJoinEntityType());
            isQueryEntity = true;
            mainEntityNumber = queryType.getMainEntityType().getName();
        } else {
            entityTypes.add(mainEntityType);
            mainEntityNumber = mainEntityType.getName();
        }
        List<TreeNode> entityNodeList = Lists.newArrayListWithExpectedSize(16);
        // The importable entity items are computed once from the type passed in and reused for
        // every entity node.
        List<EntityItem<?>> newItems = TemplateEntityFieldUtil.filterEntityItems(mainEntityType, isImport);

        for (final MainEntityType mainEntity : entityTypes) {

            // 虚拟实体：HR人员信息(HR_VIRENTITY)，排在单据实体之后、子实体之前
            if (isShowVirEntity) {
                for (Map.Entry<String, EntityType> entry : mainEntity.getAllEntities().entrySet()) {
                    EntityType entityType = entry.getValue();
                    String entityNodeId = entityType.getName();

                    // 仅处理单据实体，子实体不处理
                    if (!mainEntityNumber.equals(entityNodeId)) {
                        continue;
                    }
                    addEntityNode(mainEntityType, searchText, isInit, rootNode, index, entityNodeList, newItems, entityType, entityNodeId);
                }

                // HR人员信息虚拟子实体
                DynamicObject[] fields = HRVirEntityUtil.getFields(mainEntityNumber);
                if (ArrayUtils.isNotEmpty(fields)) {

                    TreeNode entityNode = new TreeNode(rootNode.getId(), "HR_VIRENTITY", ResManager.loadKDString("HR人员信息", HiesCommonRes.EntityTreeServiceHelper_5.resId(), "hrmp-hies-common"), index[0]);
                    // Pre-increment and assignment give the same value, so this advances the
                    // counter by exactly one.
                    index[0] = ++index[0];
                    entityNode.setIsOpened(true);

                    List<TreeNode> childrenNode = Lists.newArrayListWithExpectedSize(fields.length);
                    for (DynamicObject field : fields) {
                        String fieldNumber = field.getString("fieldnumber");
                        String fieldName = field.getString("fieldname");

                        // 关键字查询
                        if (StringUtils.isBlank(searchText) || StringUtils.containsIgnoreCase(fieldNumber, searchText) || StringUtils.containsIgnoreCase(fieldName, searchText)) {
                            TreeNode treeNode = new TreeNode(entityNode.getId(), fieldNumber, fieldName + "(" + fieldNumber + ")", index[0]);
                            index[0] = ++index[0];
                            treeNode.setIsOpened(true);

                            // 构建树集合，防止多次 add
                            childrenNode.add(treeNode);
                        }
                    }
                    // 添加节点
                    entityNode.addChildren(childrenNode);
                    // The virtual entity node is added even when the search leaves it with no
                    // children.
                    entityNodeList.add(entityNode);

                }

                // 子实体处理
                for (Map.Entry<String, EntityType> entry : mainEntity.getAllEntities().entrySet()) {
                    EntityType entityType = entry.getValue();
                    String entityNodeId = entityType.getName();

                    // 单据实体已处理，仅处理子实体
                    if (mainEntityNumber.equals(entityNodeId)) {
                        continue;
                    }
                    addEntityNode(mainEntityType, searchText, isInit, rootNode, index, entityNodeList, newItems, entityType, entityNodeId);
                }

            } else {
                for (Map.Entry<String, EntityType> entry : mainEntity.getAllEntities().entrySet()) {
                    EntityType entityType = entry.getValue();
                    String entityNodeId = entityType.getName();
                    addEntityNode(mainEntityType, searchText, isInit, rootNode, index, entityNodeList, newItems, entityType, entityNodeId);
                }
            }
            // 更新根节点
            rootNode.setChildren(entityNodeList);
        }
        return rootNode;
    }

    /**
     * 添加实体节点
     *
     * @param mainEntityType 主实体
     * @param searchText     关键字
     * @param isInit         是否初始化
     * @param rootNode       根节点
     * @param index          节点索引
     * @param entityNodeList 实体结点列表
     * @param newItems       新项目
     * @param entityType     实体类型
     * @param entityNodeId   实体结点id
     */
    private void addEntityNode(MainEntityType mainEntityType, String searchText, boolean isInit,
                               TreeNode rootNode, int[] index, List<TreeNode> entityNodeList,
                               List<EntityItem<?>> newItems, EntityType entityType, String entityNodeId) {
        // 子分录、关联分录和版本分录跳过
        if (entityType instanceof SubEntryType) {
            return;
        }
        if (entityType instanceof LinkEntryType || entityType instanceof NameVersionEntryType) {
            return;
        }
        String entityNodeName = "";
        if (entityType.getDisplayName() != null) {
            // The main entity uses its display name as is; any other entity's name is wrapped by
            // the localized "%s(entry)" pattern. A missing display name leaves the label empty.
            if (entityType instanceof MainEntityType){
                entityNodeName = entityType.getDisplayName().toString();
            }else {
                entityNodeName = String.format(Locale.ROOT, ResManager.loadKDString("%s(分录)", HiesCommonRes.EntityTreeServiceHelper_4.resId(), "hrmp-hies-common"), entityType.getDisplayName().toString());
            }
        }

        // A property is kept when it has a name and either it is a non-join property of a query
        // entity type or the import filter accepts it against the precomputed entity items.
        List<IDataEntityProperty> properties =
                entityType.getFields().values().stream().filter(prop -> prop.getName() != null
                        && ((entityType instanceof QueryEntityType && !(prop instanceof JoinProperty))
                        || TemplateEntityFieldUtil.newInstance().isPropertyImport(newItems, prop)))
                        .collect(Collectors.toList());
        // Passing null for the sort set skips the cache-based reorder, so only the form layout
        // order and must-input-first ordering apply here.
        getSortProperties(this.mainEntityNumber, properties, null, entityType);
        // An entity node is created, and takes an index, only when at least one property survived
        // the filter.
        if (!CollectionUtils.isEmpty(properties)) {
            TreeNode entityNode = new TreeNode(rootNode.getId(), entityNodeId, entityNodeName, index[0]);
            index[0] = ++(index[0]);
            entityNode.setIsOpened(true);
            buildEntryFieldTreeNode(mainEntityType.getName(), properties, entityNode, searchText, index, isInit);
            entityNodeList.add(entityNode);
        }
    }

    /**
     * 构建分录字段树节点
     */
    private void buildEntryFieldTreeNode(String mainEntityNumber, List<IDataEntityProperty> properties,
            TreeNode entityNode, String searchText, int[] index, boolean isInit) {

        // 构建树集合，防止多次 add
        List<TreeNode> childrenNode = Lists.newArrayListWithExpectedSize(properties.size());

        for (IDataEntityProperty property : properties) {
            boolean isMustInputField = TemplateEntityFieldUtil.isMustInputField(property);

            // The cast requires every property here to be a DynamicProperty; the display name
            // falls back to the property name when it is missing.
            DynamicProperty prop = (DynamicProperty)property;
            // 所有属性添加到树结构中
            String fldNodeName =
                    (prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString());
            String fldNodeId = property.getName();
            if (isMustInputField) {
                fldNodeName = fldNodeName + '*';
            }

            TreeNode treeNode = null;

            // 关键字查询
            if (StringUtils.isBlank(searchText)) {
                treeNode = new TreeNode(entityNode.getId(), fldNodeId, fldNodeName + '(' + fldNodeId + ')', index[0]);
                index[0] = ++index[0];

                treeNode.setIsOpened(true);
                childrenNode.add(treeNode);
            } else if (StringUtils.containsIgnoreCase(fldNodeName, searchText)
                    || StringUtils.containsIgnoreCase(fldNodeId, searchText)) {
                treeNode = new TreeNode(entityNode.getId(), fldNodeId, fldNodeName + '(' + fldNodeId + ')', index[0]);
                index[0] = ++index[0];

                treeNode.setIsOpened(true);
                childrenNode.add(treeNode);
            }

            // 如是初始化，且是必填项直接选中并添加到缓存中
            if (isMustInputField && isInit) {
                addCheckedNodeToCache(treeView.getView(), Sets.newHashSet(treeNode));
            }
        }
        // 添加节点
        entityNode.addChildren(childrenNode);
    }

    /**
     * Replaces the whole "checkedNode" cache entry, unlike addCheckedNodeToCache, which merges
     * into it.
     */
    public static void putCheckedNodeToCache(IFormView view, Set<TreeNode> treeNodes) {
        view.getPageCache().put("checkedNode", SerializationUtils.toJsonString(treeNodes));
    }

    /**
     * Reads the current "checkedNode" set, adds the given nodes and writes it back, so repeated
     * calls accumulate entries.
     */
    public void addCheckedNodeToCache(IFormView view, Set<TreeNode> treeNodes) {
        String json = view.getPageCache().get("checkedNode");

        Set<TreeNode> treeNodeSet;
        if (StringUtils.isBlank(json)) {
            treeNodeSet = Sets.newLinkedHashSetWithExpectedSize(16);
        } else {
            treeNodeSet = (Set<TreeNode>)SerializationUtils.fromJsonString(json, Set.class);
        }
        treeNodeSet.addAll(treeNodes);
        view.getPageCache().put("checkedNode", SerializationUtils.toJsonString(treeNodeSet));
    }

    /**
     * Same as getCheckedNode but reads the "uncheckedNode" entry that initCheckedNodeMap writes.
     */
    public Set<TreeNode> getUnCheckedNode(IFormView view) {
        String json = view.getPageCache().get("uncheckedNode");
        Set<TreeNode> treeNodes;
        if (StringUtils.isBlank(json)) {
            treeNodes = Sets.newLinkedHashSetWithExpectedSize(16);
        } else {
            treeNodes = Sets.newLinkedHashSet(JSON.parseArray(json, TreeNode.class));
        }
        return treeNodes;
    }

    /**
     * 得到排序后的属性集合
     */
    private void getSortProperties(String rootEntityNumber, List<IDataEntityProperty> properties, Set<String> currSort, EntityType entityType) {
        List<ControlAp<?>> aps = getFormMetadata(rootEntityNumber);
        int j = 0;
        for (ControlAp<?> ap : aps) {
            if (!(ap instanceof FieldAp)) {
                continue;
            }
            for (int i = 0; i < properties.size(); i++) {
                IDataEntityProperty prop = properties.get(i);
                if (ap.getKey().equals(prop.getName())) {
                    Collections.swap(properties, i, j++);
                    break;
                }
                // Climbs to the top-level entity type so that a dynamic-data-range entry keyed
                // "rootEntity.field" can also pull its property forward when the range maps to
                // this control's key.
                IDataEntityType rootEntityType = prop.getParent();
                while (rootEntityType.getParent() != null) {
                    rootEntityType = rootEntityType.getParent();
                }
                String propFullName = rootEntityType.getName() + '.' + prop.getName();
                if (dataRangeMap.containsKey(propFullName) && dataRangeMap.get(propFullName).equals(ap.getKey())) {
                    Collections.swap(properties, i, j++);
                }
            }
        }

        // 必录项排列到前面
        List<IDataEntityProperty> mustInputProps = new ArrayList<>();
        List<IDataEntityProperty> notMustInputProps = new ArrayList<>();
        for (IDataEntityProperty propertie : properties) {
            if (propertie instanceof FieldProp && ((FieldProp)propertie).isMustInput()) {
                mustInputProps.add(propertie);
            } else {
                notMustInputProps.add(propertie);
            }
        }
        mustInputProps.addAll(notMustInputProps);
        properties.clear();
        properties.addAll(mustInputProps);

        if (currSort != null) {
            sortPropertiesByDataMap(rootEntityNumber, properties, currSort, entityType);
        }
    }

    /**
     * 得到表单模型
     */
    private List<ControlAp<?>> getFormMetadata(String formId) {
        FormMetadata formMetadata =
                (FormMetadata)MetadataDao.readMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
        List<ControlAp<?>> aps = formMetadata.getItems();
        // 排序表单字段
        aps.sort((o1, o2) -> {
            int compareValue;
            if (o1.getParentId() == null && o2.getParentId() == null) {
                compareValue = 0;
            } else if (o1.getParentId() == null && o2.getParentId() != null) {
                compareValue = -1;
            } else if (o1.getParentId() != null && o2.getParentId() == null) {
                compareValue = 1;
            } else {
                compareValue = o1.getParentId().compareTo(o2.getParentId());
            }
            if (compareValue != 0) {
                return compareValue;
            }
            return Integer.compare(o1.getIndex(), o2.getIndex());
        });
        return aps;
    }

    /**
     * 根据缓存里的字段顺序排列对应属性
     * 1.输入数据：属性list，排序list
     * 2.处理步骤：
     * 2.1 遍历排序list
     * 2.2 遍历属性list，判断属性全路径是否等于排序项（单据体字段命名拼写：根实体编号.实体编号(重复实体id显示为实体编号1)）
     * 2.3 若相等则转换属性list对应位置,下一个排序项从上一次的执行步长开始往后进行判断
     * 2.4 若不相等跳到2.2，直至排序list遍历完成
     */
    private void sortPropertiesByDataMap(String rootEntityNumber, List<IDataEntityProperty> properties, Set<String> currSort, EntityType entityType) {
        int j = 0;
        final List<String> currSortList = new ArrayList<>(currSort);
        if (currSortList.size() > 0) {
            // The primary key is matched by a qualified name: "entity.pk" for a main entity, and
            // "root.entity.pk" for an entry. It is inserted as the second sort key when absent;
            // the size check above guarantees that index 1 is valid.
            String pkFullName = entityType.getName() + '.' + entityType.getPrimaryKey().getName();
            // 排序时主键统一处理
            if (!(entityType instanceof MainEntityType)) {
                pkFullName = rootEntityNumber + '.' + pkFullName;
            }
            if (!currSortList.contains(pkFullName)) {
                currSortList.add(1, pkFullName);
            }
            // 存在跨实体查询字段的处理
            if (entityType instanceof MainEntityType) {
                handleAcrossedProperties(properties, rootEntityNumber);
            }
            // 字段重新排序
            for (String key : currSortList) {
                for (int i = 0; i < properties.size(); i++) {
                    IDataEntityProperty prop = properties.get(i);

                    // Other properties are matched as "root.field", unless they are registered as
                    // cross-entity properties for this root, in which case "parentEntity.field" is
                    // used.
                    String propFullName = prop.getName().equals(entityType.getPrimaryKey().getName()) ? pkFullName : rootEntityNumber + '.' + prop.getName();
                    String newProp = prop.getParent().getName() + '.' + prop.getName();
                    if (acrossPropMap.containsKey(rootEntityNumber) && acrossPropMap.get(rootEntityNumber).containsKey(newProp)) {
                        propFullName = newProp;
                    }

                    // Each sort key fills the next front slot j, and the scan for the next key
                    // starts again from the top of the list.
                    if (key.equals(propFullName)) {
                        Collections.swap(properties, i, j++);
                        break;
                    }
                    if (dataRangeMap.containsKey(propFullName) && dataRangeMap.get(propFullName).equals(key)) {
                        Collections.swap(properties, i, j++);
                    }
                }
            }
        }
    }

    /**
     * 把存在跨实体查询字段进行处理，在map中的属性会影响排序，需要先移除，将其添加到最后部分的字段排序
     */
    private void handleAcrossedProperties(List<IDataEntityProperty> properties, String rootEntityNumber) {
        // Removes the cross-entity properties registered under other roots and appends the
        // non-null ones registered under this root at the end. If the root has no entry, only
        // removals happen.
        for (Map.Entry<String, Map<String, IDataEntityProperty>> entry : acrossPropMap.entrySet()) {
            String entityNumber = entry.getKey();
            if (!StringUtils.equals(rootEntityNumber, entityNumber)) {
                for (IDataEntityProperty property : entry.getValue().values()) {
                    properties.remove(property);
                }
            } else {
                if (acrossPropMap.containsKey(rootEntityNumber)) {
                    for (IDataEntityProperty property : acrossPropMap.get(rootEntityNumber).values()) {
                        if (property != null) {
                            properties.add(property);
                        }
                    }
                }
            }
        }
    }

    /**
     * 初始化选中节点集合
     */
    public void initCheckedNodeMap(IFormView fieldView, TreeNode rootNode) {
        // Reads template rows from the parent view's model. A row counts when it is a field of
        // this main entity or a virtual field. It is treated as checked when either ischecked or
        // isimport is set. Both cache entries are replaced, not merged, with the tree nodes whose
        // ids match the collected field numbers.
        final IDataModel model = fieldView.getParentView().getModel();
        final DynamicObjectCollection dynColl = model.getEntryEntity("tpltreeentryentity");

        List<String> checkedField = Lists.newArrayListWithExpectedSize(16);

        List<String> unCheckedField = Lists.newArrayListWithExpectedSize(16);

        for (DynamicObject dyn : dynColl) {
            String fieldNumber = dyn.getString("fieldnumber");
            String entityNumber = dyn.getString("childentity");
            boolean isEntity = entityNumber.equals(this.mainEntityNumber);
            boolean isChecked = dyn.getBoolean("ischecked") || dyn.getBoolean("isimport");
            boolean isField = dyn.getBoolean("isfield") ;
            boolean isVirField = dyn.getBoolean("isvirfield");

            if((isEntity && isField) || isVirField){
                if (isChecked) {
                    checkedField.add(fieldNumber);
                } else {
                    unCheckedField.add(fieldNumber);
                }
            }
        }

        Set<TreeNode> checkedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
        Set<TreeNode> uncheckedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
        List<TreeNode> children = rootNode.getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            checkNodes(children, checkedField, checkedTreeNode);
        }
        if (!CollectionUtils.isEmpty(children)) {
            checkNodes(children, unCheckedField, uncheckedTreeNode);
        }

        putCheckedNodeToCache(fieldView, checkedTreeNode);
        putUnCheckedNodeToCache(fieldView, uncheckedTreeNode);

    }

    public static void putUnCheckedNodeToCache(IFormView view, Set<TreeNode> treeNodes) {
        view.getPageCache().put("uncheckedNode", SerializationUtils.toJsonString(treeNodes));
    }

    /**
     * 新增、编辑模式下初始化树结构
     */
    public void resetEdit(IFormView fieldView) {
        // Does nothing unless reBuildWholeTree has already cached the root. It gathers fields that
        // must stay selected: the entity's must-input fields, formula-related fields, and
        // item-class type fields. Each matching node is checked, a check event is raised for it,
        // and it is disabled so it cannot be unchecked.
        String rootNodeStr = fieldView.getPageCache().get("rootNode");
        if (StringUtils.isBlank(rootNodeStr)) {
            return;
        }

        TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);

        Set<TreeNode> checkedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);

        List<TreeNode> children = rootNode.getChildren();
        IFormView parentView = fieldView.getParentView();

        String mustInputField = TemplateFormCommonUtil.getEntityMustInputField(parentView.getModel(), mainEntityNumber);
        // The must-input fields arrive as one comma-separated string.
        List<String> checkFields = Arrays.stream(mustInputField.split(",")).collect(Collectors.toList());

        Set<String> formulaRelFieldNumbers = MethodUtil.getFormulaRelFieldNumbers(mainEntityNumber, fieldView);
        if(!CollectionUtils.isEmpty(formulaRelFieldNumbers)){
            checkFields.addAll(formulaRelFieldNumbers);
        }

        // This tree is read from the control "treeviewap" and shadows the instance field.
        TreeView treeView = fieldView.getControl("treeviewap");
        if (!CollectionUtils.isEmpty(children)) {
            List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
            Map<String, String> itemClassPropMapTypes = MethodUtil.itemClassPropMapTypes(mainEntityNumber);
            if(MapUtils.isNotEmpty(itemClassPropMapTypes)){
                // An item-class property's mapped type field is forced only when both that
                // property and its type field are already checked in the tree. For example, with
                // {cls→type} and checked ids [cls, type], "type" is added; if "type" is unchecked,
                // it is not added.
                Set<String> itemClassProps = new HashSet(itemClassPropMapTypes.keySet());
                itemClassProps.retainAll(checkedNodeIds);
                if (!CollectionUtils.isEmpty(itemClassProps)) {
                    Set<String> itemClassTypeProps =
                            itemClassProps.stream().map(itemClassProp -> itemClassPropMapTypes.get(itemClassProp)).collect(Collectors.toSet());
                    itemClassTypeProps.retainAll(checkedNodeIds);
                    checkFields.addAll(itemClassTypeProps);
                }
            }

            checkNodes(children, checkFields, checkedTreeNode);
        }


        for (TreeNode treeNode : checkedTreeNode) {
            treeView.checkNode(treeNode);
            treeView.treeNodeCheck(treeNode.getParentid(), treeNode.getId(), true);
            treeNode.setDisabled(true);
            treeView.updateNode(treeNode);
        }
        // Locking runs after the nodes are checked: first the item-class type rows, then the
        // must-input rows, and the latter only for update-type imports.
        dealItemClassTypePropMustInput(fieldView);
        lockMustInputField(fieldView, mustInputField);
    }

    public static void lockMustInputField(IFormView fieldView, String mustInputField) {
        // Only import types that OprCategory reports as update lock the flags; for other types
        // this returns at once.
        String importType = (String)fieldView.getParentView().getModel().getValue("importtype");

        // 非修改类时，不需要进行锁定必录项
        boolean isUpdateType = OprCategory.isUpdate(importType);
        if(!isUpdateType){
            return;
        }

        final DynamicObjectCollection dynColl = fieldView.getModel().getEntryEntity("treeentryentity");

        if (!ObjectUtils.isEmpty(dynColl)) {
            List<String> checkFields = Arrays.stream(mustInputField.split(",")).collect(Collectors.toList());
            // Rows are addressed by their position in treeentryentity, so the ismustinput cell is
            // disabled for row i of each listed field.
            for (int i = 0; i < dynColl.size(); i++) {
                DynamicObject dyn = (DynamicObject)dynColl.get(i);
                String fieldNumber = (String)dyn.get("fieldnumber");
                if (checkFields.contains(fieldNumber)) {
                    // 必填字段在修改类型下不能修改必录设置
                    fieldView.setEnable(Boolean.FALSE, i, new String[] {"ismustinput"});
                }
            }
        }
    }

    /**
     * 项目分类属性设为必录时，锁定其对应分类类型属性的必录设置
     *
     */
    public void dealItemClassTypePropMustInput(IFormView fieldView) {

        // Collects the type fields mapped from item-class rows that are flagged must-input. The
        // ismustinput cell is then disabled on each row for one of those type fields that is
        // itself flagged must-input. For example, if the row for "cls" is must-input and maps to
        // "type", and the row for "type" is also must-input, the flag on the "type" row becomes
        // read-only.
        DynamicObjectCollection collection = fieldView.getModel().getEntryEntity("treeentryentity");
        Map<String, String> itemClassPropMapTypes = MethodUtil.itemClassPropMapTypes(mainEntityNumber);
        Set<String> itemClassPropIds = itemClassPropMapTypes.keySet();
        List<String> itemClassTypePropMustInputIds = collection.stream()
            .filter(item -> itemClassPropIds.contains(item.getString("fieldnumber")) && item.getBoolean("ismustinput"))
            .map(item -> itemClassPropMapTypes.get(item.getString("fieldnumber")))
            .collect(Collectors.toList());

        if(!CollectionUtils.isEmpty(itemClassTypePropMustInputIds)){
            for (int rowNum = 0; rowNum < collection.size(); rowNum++) {
                DynamicObject dynamicObject = collection.get(rowNum);
                boolean isFieldNumber = itemClassTypePropMustInputIds.contains((dynamicObject.getString("fieldnumber")));
                if (isFieldNumber && dynamicObject.getBoolean("ismustinput")) {
                    fieldView.setEnable(Boolean.FALSE, rowNum, new String[] {"ismustinput"});
                }
            }
        }
    }

}
