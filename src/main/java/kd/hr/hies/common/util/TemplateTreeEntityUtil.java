/*
 * Builds a template record of type hies_diaetplconf from a DiaeTemplateInfo, generates its field
 * tree from entity and form metadata, and saves it. createTemplate fills the header fields, the
 * related-entity rows and the apply-scope rows, then builds the tree, writes the record and runs
 * the save operation. The tree is built per entity number: one root row per entity type, a group
 * row per header or entry below it, and one row per shown field below each group. These rows are
 * linked by id and pid and numbered by one seq counter. The instance maps carry state between
 * these helper calls, so getInstance hands out a new object for each build.
 */
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NameVersionEntryType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AttachmentCountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.entity.operate.imp.HRMPOperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.dto.DiaeTemplateInfo;
import kd.hr.hies.common.dto.OrgInfo;
import kd.hr.hies.common.dto.RoleOrgInfo;
import kd.hr.hies.common.dto.SubEntityInfo;

/**
 * @description: 模板字段树公共构建工具
 */
@ExcludeFromJacocoGeneratedReport
public class TemplateTreeEntityUtil {
    // 保存实体缓存映射关系
    private final Map<String, DynamicObject> entityIndexMapping = new HashMap<String, DynamicObject>(16);
    // 取时间区间开始字段 & 结束字段最前的字段映射
    private final Map<String, String> dataRangeMap = new HashMap<>(16);
    // 缓存模板新字段集合
    private final Map<String, IDataEntityProperty> newPropMap = new HashMap<>(16);

    /**
     * The three instance maps start empty. entityIndexMapping links an entity or entry name to its
     * tree row, so that child rows can take its key as pid. dataRangeMap links
     * 'parentName.fieldName' of a range start or end field to the range control key. newPropMap is
     * read by buildFldTreeNode.
     */
    public TemplateTreeEntityUtil() {
    }

    /**
     * 获取实例对象
     *
     * @return 实例对象
     */
    public static TemplateTreeEntityUtil getInstance() {
        // Each call returns a new object, so the mappings kept in the instance maps start empty
        // for every template built through it.
        return new TemplateTreeEntityUtil();
    }

    /**
     * 模板初始化方法
     *
     * @param diaeTemplateInfo 入参对象，需要输入基础以及画像信息
     * @return opRet 提交结果
     */
    public OperationResult createTemplate(DiaeTemplateInfo diaeTemplateInfo) {
        // 创建前校验入参
        checkParam(diaeTemplateInfo);
        // 创建模板实体对象
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("hies_diaetplconf");
        // 填充模板基础头信息和分录
        fillBaseInfo(diaeTemplateInfo, data);
        // fillBaseInfo and fillSubEntity must run before buildTreeEntity, because getAllEntity
        // reads entity_id and entityrelation back from the data object to decide which entities
        // get a tree.
        fillSubEntity(diaeTemplateInfo, data);
        // Apply-scope rows do not affect the tree; they only add user, role, org and org-role
        // entries.
        fillApplyScope(diaeTemplateInfo, data);
        // 构建模板字段树
        buildTreeEntity(diaeTemplateInfo, data);
        // 保存模板数据
        SaveServiceHelper.save(new DynamicObject[]{data});
        // The object is first written with SaveServiceHelper, then the save operation runs through
        // the HR operation service with ishasright set to "true"; only that operation's result is
        // returned. When the operation fails, the written object is deleted again.
        HRMPOperationServiceImpl serviceImpl =
                new HRMPOperationServiceImpl("hies_diaetplconf");
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        OperationResult operationResult  = serviceImpl.localInvokeOperation("save", new DynamicObject[]{data}, operateOption);
        if (!operationResult.isSuccess()) {
            new HRBaseServiceHelper("hies_diaetplconf").delete(new Object[]{data.getPkValue()});
        }
        return operationResult;
    }

    /**
     * 获取当前所有实体标识
     *
     * @param model 当前模板模型
     * @return 所有实体标识 key为实体唯一标识，value为实体名称
     */
    private LinkedHashMap<String, String> getAllEntity(DynamicObject model) {
        // LinkedHashMap keeps insertion order, so the main entity's tree is built first and
        // related entities follow in their entry order. Keys have the form 'a:b', and
        // buildTreeEntity uses the part after the colon as the entity number.
        LinkedHashMap<String, String> objectMap = new LinkedHashMap<>(16);
        //获取主实体
        String mainDyObj = model.getString("entity_id");
        if (StringUtils.isNotBlank(mainDyObj)) {
            // For the main entity both halves of the key are the entity_id string, e.g. 'abc'
            // gives key 'abc:abc' and value 'abc'. A blank entity_id adds no main entry.
            objectMap.put(mainDyObj + ":" + mainDyObj, mainDyObj);
        }
        //获取子实体
        DynamicObjectCollection subEntityCollection = model.getDynamicObjectCollection("entityrelation");
        if (subEntityCollection.size() > 0) {
            // Relation rows whose rentity is null are skipped and get no tree.
            subEntityCollection.stream()
                    .filter(entityDynamicObject -> Objects.nonNull(entityDynamicObject.get("rentity")))
                    .forEach(entityDynamicObject -> {
                        // Related entities are keyed by the referenced object's id and number,
                        // with its name as value. A second row with the same id and number
                        // replaces the value but keeps the first position, so that entity still
                        // gets one tree.
                        String s = objectMap.put(((DynamicObject) entityDynamicObject.get("rentity")).getString("id") + ":" +
                                ((DynamicObject) entityDynamicObject.get("rentity")).getString("number"), ((DynamicObject) entityDynamicObject.get("rentity")).getString("name"));
                    });
        }
        return objectMap;
    }

    private void checkParam(DiaeTemplateInfo diaeTemplateInfo) {

    }

    /**
     * 构建模板维度信息
     *
     * @param diaeTemplateInfo
     * @param data
     */
    private void fillApplyScope(DiaeTemplateInfo diaeTemplateInfo, DynamicObject data) {
        // Each apply-scope list is optional. A null or empty list leaves its entry collection
        // unchanged; otherwise one row is appended per element, in list order.
        List<Long> userIds = diaeTemplateInfo.getUserIds();
        if (CollectionUtils.isNotEmpty(userIds)) {
            DynamicObjectCollection userEntryEntity = data.getDynamicObjectCollection("userlist");
            for (Long userId : diaeTemplateInfo.getUserIds()) {
                DynamicObject dynamicObject = userEntryEntity.addNew();
                dynamicObject.set("user", userId);
            }
        }
        List<String> roleIds = diaeTemplateInfo.getRoleIds();
        if (CollectionUtils.isNotEmpty(roleIds)) {
            DynamicObjectCollection roleEntryEntity = data.getDynamicObjectCollection("rolelist");
            for (String roleId : roleIds) {
                DynamicObject dynamicObject = roleEntryEntity.addNew();
                dynamicObject.set("role", roleId);
            }
        }
        List<OrgInfo> orgInfoList = diaeTemplateInfo.getOrgInfoList();
        if (CollectionUtils.isNotEmpty(orgInfoList)) {
            DynamicObjectCollection orgEntryEntity = data.getDynamicObjectCollection("orglist");
            for (OrgInfo orgInfo : orgInfoList) {
                DynamicObject dynamicObject = orgEntryEntity.addNew();
                dynamicObject.set("org", orgInfo.getOrgId());
                dynamicObject.set("isincludesuborg", orgInfo.getIsincludesuborg());
            }
        }
        List<RoleOrgInfo> roleOrgInfoList = diaeTemplateInfo.getRoleOrgInfoList();
        if (CollectionUtils.isNotEmpty(roleOrgInfoList)) {
            DynamicObjectCollection roleOrgEntryEntity = data.getDynamicObjectCollection("orgrolelist");
            for (RoleOrgInfo roleOrgInfo : roleOrgInfoList) {
                DynamicObject dynamicObject = roleOrgEntryEntity.addNew();
                dynamicObject.set("orgrole", roleOrgInfo.getRoleId());
                dynamicObject.set("orgrolenumber", roleOrgInfo.getOrgId());
                dynamicObject.set("isincludesuborgrole", roleOrgInfo.getIsincludesuborg());
            }
        }
    }

    /**
     * 构建关联实体
     *
     * @param diaeTemplateInfo
     * @param data
     */
    private void fillSubEntity(DiaeTemplateInfo diaeTemplateInfo, DynamicObject data) {
        // Each SubEntityInfo becomes one entityrelation row holding the related entity, its unique
        // value and the left and right relation properties, all copied as given. getAllEntity
        // reads these rows later.
        List<SubEntityInfo> subEntityInfoList = diaeTemplateInfo.getSubEntityInfoList();
        if (CollectionUtils.isNotEmpty(subEntityInfoList)) {
            DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("entityrelation");
            for (SubEntityInfo subEntityInfo : subEntityInfoList) {
                DynamicObject dynamicObject = entryEntity.addNew();
                dynamicObject.set("rentity", subEntityInfo.getRentity());
                dynamicObject.set("entityuniqueval", subEntityInfo.getEntityuniqueval());
                dynamicObject.set("relationleftprop", subEntityInfo.getRelationleftprop());
                dynamicObject.set("relationrightprop", subEntityInfo.getRelationrightprop());
            }
        }
    }

    /**
     * 构建模板基础信息
     *
     * @param diaeTemplateInfo 模板描述对象
     * @param data             模板实体
     */
    private void fillBaseInfo(DiaeTemplateInfo diaeTemplateInfo, DynamicObject data) {
        // Header values are copied one to one from the descriptor; nothing is validated or
        // defaulted here except the request-context values and enable.
        data.set("number", diaeTemplateInfo.getNumber());
        // The plain name is wrapped in a LocaleString before it is stored in the name property.
        data.set("name",  new LocaleString(diaeTemplateInfo.getName()));
        data.set("tmpltype", diaeTemplateInfo.getTmpltype());
        data.set("entitytype", diaeTemplateInfo.getEntitytype());
        data.set("entity_id", diaeTemplateInfo.getEntity());
        // entity_id and queryentity_id receive the same value from getEntity().
        data.set("queryentity_id", diaeTemplateInfo.getEntity());
        data.set("instruction", diaeTemplateInfo.getInstruction());
        data.set("importtype", diaeTemplateInfo.getImporttype());
        data.set("enabledowncond", diaeTemplateInfo.getEnabledowncond());
        data.set("mainentityuniqueval", diaeTemplateInfo.getMainentityuniqueval());
        data.set("plugin", diaeTemplateInfo.getPlugin());
        data.set("allocationpolicy", diaeTemplateInfo.getAllocationpolicy());
        data.set("applyscope", diaeTemplateInfo.getApplyscope());
        data.set("source", diaeTemplateInfo.getSource());
        data.set("tplgenmode", diaeTemplateInfo.getTplGenMode());
        data.set("metaversion", diaeTemplateInfo.getMetaVersion());
        // Creator and org come from the current request context, not from the descriptor, so the
        // caller's session decides them.
        data.set("creator", RequestContext.get().getCurrUserId());
        data.set("orgfield", RequestContext.get().getOrgId());
        // New templates are stored enabled, with the string value 1.
        data.set("enable", "1");
    }

    /**
     * 构建模板字段树
     *
     * @param diaeTemplateInfo 模板描述对象
     * @param data             模板实体
     * @return 模板字段树
     */
    public DynamicObjectCollection buildTreeEntity(DiaeTemplateInfo diaeTemplateInfo, DynamicObject data) {
        //获取模板字段树分录
        DynamicObjectCollection treeEntryEntity = data.getDynamicObjectCollection("tpltreeentryentity");
        // The entity list is read back from the data object, so entity_id and entityrelation must
        // already be filled.
        Map<String, String> allEntity = getAllEntity(data);
        //循环处理所有实体标识，构建实体字段树
        for (Map.Entry<String, String> entityEntry : allEntity.entrySet()) {
            // A key 'id:number' splits in two, and split[1] is the entity number; e.g. '123:abc'
            // gives 'abc'.
            String[] split = entityEntry.getKey().split(":");
            String entityNumber = split[1];
            // isImport and isOpen are both TRUE and dataMap is null here, so no existing ids are
            // reused and mandatory fields can be pre-marked for import.
            this.addTreeEntryRow(treeEntryEntity, entityNumber, Boolean.TRUE, Boolean.TRUE, null);
        }
        return treeEntryEntity;
    }

    /**
     * 构建模板字段树
     *
     * @param treeEntryEntity 字段树分录对象
     * @param entityNumber    实体numebr
     * @param isImport        是否是导入
     * @param isOpen          是否引用数据中心
     * @param dataMap         数据中心dataMap
     */
    public void addTreeEntryRow(DynamicObjectCollection treeEntryEntity, String entityNumber, Boolean isImport, Boolean isOpen, Map<String, Map<String, Object>> dataMap) {
        //获取实体元数据对象
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        // A query entity expands into its main entity type followed by every joined entity type;
        // any other entity is processed alone.
        List<MainEntityType> entityTypes = new ArrayList<>();
        boolean isQueryEntity = false;
        // A one-element array acts as a mutable counter shared by all helpers, so seq runs 1, 2, 3
        // … across every row this call adds, including rows of joined types. Each call starts
        // again at 1.
        int[] seq = new int[]{1};
        if (mainType instanceof QueryEntityType) {
            QueryEntityType queryType = (QueryEntityType) mainType;
            // 获取主实体、子实体、关联实体
            entityTypes.add(queryType.getMainEntityType());
            entityTypes.addAll(queryType.getAllJoinEntityType());
            isQueryEntity = true;
        } else {
            entityTypes.add(mainType);
        }
        // 循环处理所有实体的字段
        for (MainEntityType mainEntityType : entityTypes) {
            // Each entity type gets its own root row, so a query entity produces several roots in
            // the same collection.
            buildFldTreeRowExt(seq, treeEntryEntity, entityNumber, mainEntityType, isImport, isOpen, dataMap);
        }
    }

    /**
     * 构建字段树
     *
     * @param seq             字段树序号
     * @param treeEntryEntity 字段树实体
     * @param entityNumber    实体标识
     * @param mainType        主实体类型
     * @param isImport        是否是导入字段树
     * @param isOpen          是否引用数据中心
     * @param dataMap         数据中心dataMap
     */
    private void buildFldTreeRowExt(int[] seq, DynamicObjectCollection treeEntryEntity, String entityNumber, MainEntityType mainType, Boolean isImport, Boolean isOpen, Map<String, Map<String, Object>> dataMap) {
        // 实体字段列表
        List<EntityItem<?>> newItems = filterEntityItems(mainType, isImport);
        // 表单中，字段的排序
        List<ControlAp<?>> aps = getFormMetadata(mainType.getName());
        // 新建单据头分录行
        DynamicObject entityTreeEntry = new DynamicObject(treeEntryEntity.getDynamicObjectType());
        // 新增节点seq
        Long id = (Long) DBServiceHelper.genLongIds("tpltreeentryentity", 1)[0];
        // The root row gets a new generated id and pid 0 as a top-level marker; both can be
        // replaced from dataMap just below.
        entityTreeEntry.set("id", id);
        entityTreeEntry.set("pid", 0);
        // 设置分录行序号
        entityTreeEntry.set("seq", seq[0]++);
        // The row is added before its children, so root, group and field rows sit in the
        // collection in creation order.
        treeEntryEntity.add(entityTreeEntry);
        // 根据主实体&关联实体组织树结构
        fillExistingRowIdAndPid(entityTreeEntry, mainType.getName(), dataMap);
        // Registering the root under the type name lets entitySortAndBulid find it as the parent
        // of the header and of every entry whose parent type has this name.
        entityIndexMapping.put(mainType.getName(), entityTreeEntry);
        // 填充部分字段信息
        fillPartialFieldsInfo(entityTreeEntry, mainType.getDisplayName().toString(), entityNumber, mainType.getName());
        // 构建单据头中字段分录行
        buildEntryTreeRow(seq, entityNumber, treeEntryEntity, entityTreeEntry, mainType, dataMap, newItems, aps, isImport, isOpen);
    }

    /**
     * entry root node
     *
     * @param seq             分录序号
     * @param entityNumber    实体标识
     * @param treeEntryEntity 字段树实体
     * @param entityTreeEntry 单据头分录行
     * @param mainType        实体类型对象
     * @param dataMap         数据中心dataMap
     * @param newItems        实体字段列表
     * @param aps             表单控件列表
     * @param isImport        是否是导入
     * @param isOpen          是否引用数据中心
     */
    private void buildEntryTreeRow(int[] seq, String entityNumber, DynamicObjectCollection treeEntryEntity,
                                   DynamicObject entityTreeEntry, MainEntityType mainType, Map<String, Map<String, Object>> dataMap,
                                   List<EntityItem<?>> newItems, List<ControlAp<?>> aps, Boolean isImport, Boolean isOpen) {
        // 是否全模板
        boolean[] isAllCheck = new boolean[]{false};
        // row and isAllCheck are one-element arrays so that entitySortAndBulid can read and update
        // them for each entry in turn.
        int[] row = new int[]{-1};
        // 获取实体所有的分录对象，跳过子分录
        for (Map.Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
            EntityType entityType = entry.getValue();
            // SubEntryType entities are skipped here, so no group or field rows are made for them.
            if (entityType instanceof SubEntryType) {
                continue;
            }
            entitySortAndBulid(seq, entityNumber, treeEntryEntity, entityTreeEntry, mainType, dataMap,
                    newItems, aps, row, isAllCheck, entry, isImport, isOpen);
        }
        if (row[0] > 0) {
            treeEntryEntity.remove(entityTreeEntry);
        }
        if (isAllCheck[0]) {
            entityTreeEntry.set("ismustinput", Boolean.TRUE);
            entityTreeEntry.set("isimport", Boolean.TRUE);
        }
    }

    /**
     * For one header or entry type, this adds a group row under its parent's row, selects and
     * orders the fields to show, and builds one field row per selected field. The MainEntityType
     * itself is the header: it gets the localized header label and an empty node id.
     */
    private void entitySortAndBulid(int[] seq, String entityNumber, DynamicObjectCollection treeEntryEntity,
                                    DynamicObject parentTreeEntry, MainEntityType mainType, Map<String, Map<String, Object>> dataMap,
                                    List<EntityItem<?>> newItems, List<ControlAp<?>> aps, int[] row, boolean[] isAllCheck,
                                    Map.Entry<String, EntityType> entry, Boolean isImport, Boolean isOpen) {
        // 实体对象类型
        EntityType entityType = entry.getValue();
        // Link entries and name-version entries get neither a group row nor field rows.
        if (entityType instanceof LinkEntryType || entityType instanceof NameVersionEntryType) {
            return;
        }
        String entityNodeId = entityType.getName();
        //分录父id
        String entityNodeName = "";
        //分录父名称
        if (entityType.getDisplayName() != null) {
            entityNodeName = entityType.getDisplayName().toString();
        }
        if (entityType instanceof MainEntityType) {
            // 获取分录名称
            entityNodeName = ResManager.loadKDString("单据头", HiesCommonRes.TemplateTreeEntityUtil_0.resId(), "hrmp-hies-common");
            // With an empty node id, the header group's fieldnumber ends up empty, while an entry
            // group's fieldnumber is the entry name.
            entityNodeId = "";
        }
        // 获取分录所属的实体parent
        IDataEntityType parentType = entityType.getParent();
        // The parent row is looked up by the parent type's name. A type without a parent finds the
        // row registered under its own name, e.g. the root registered in buildFldTreeRowExt. A
        // name with no mapping leaves parentTreeEntry null, and the getPkValue call below then
        // throws a NullPointerException.
        parentTreeEntry = entityIndexMapping.get(parentType != null ? parentType.getName() : entityType.getName());
        DynamicObject pEntry = null;
        // While row holds its starting value -1, a group row is created for this type before its
        // fields are known. It carries only id, pid and seq until buildEntryFieldTreeRow fills it.
        if (row[0] < 0) {
            // 新增节点seq
            pEntry = new DynamicObject(treeEntryEntity.getDynamicObjectType());
            pEntry.set("id", (Long) DBServiceHelper.genLongIds("tpltreeentryentity", 1)[0]);
            pEntry.set("pid", parentTreeEntry.getPkValue());
            pEntry.set("seq", seq[0]++);
            treeEntryEntity.add(pEntry);
        }
        // Fields of a query entity type are kept unless they are join properties; isPropertyImport
        // is not evaluated for those. For any other type, a field is kept only when
        // isPropertyImport matches it against the metadata items, which also records range start
        // and end fields in dataRangeMap.
        List<IDataEntityProperty> properties = entityType.getFields().values().stream().filter(prop -> ((entityType instanceof QueryEntityType) && !(prop instanceof JoinProperty)) || isPropertyImport(newItems, prop)).collect(Collectors.toList());
        // Sorting relies on dataRangeMap entries written by the filter above, so it has to run
        // after it.
        getSortProperties(mainType, properties, aps, dataMap != null ? dataMap.keySet() : null, entityType, isImport);
        boolean isAllChildrenCheck = true;
        if (!properties.isEmpty()) {
            // pEntry is the group row just created; its fields hang below it, and it receives its
            // labels and flags there.
            isAllChildrenCheck = buildEntryFieldTreeRow(seq, entityNumber, treeEntryEntity, pEntry, mainType, dataMap, entry.getKey(), entityNodeId, entityNodeName, properties, isImport, isOpen);
            // One entry containing a non-mandatory field clears the shared flag for the whole
            // entity.
            if (!isAllChildrenCheck) {
                isAllCheck[0] = Boolean.FALSE;
            }
            row[0] = -1;
        }
    }

    /**
     * This appends one field row per property in the given order, each with pid set to the group
     * row's key and the next seq, then fills the group row's labels. It returns true only when
     * every property counts as mandatory; e.g. three fields of which one is optional return false.
     */
    private boolean buildEntryFieldTreeRow(int[] seq, String entityNumber, DynamicObjectCollection treeEntryEntity, DynamicObject billheadEntry, MainEntityType mainType, Map<String, Map<String, Object>> dataMap, String entryKey, String entityNodeId, String entityNodeName, List<IDataEntityProperty> properties, Boolean isImport, Boolean isOpen) {
        // 默认全模板
        boolean isAllChildrenCheck = true;
        int i = 0;
        for (IDataEntityProperty property : properties) {
            // 新增节点seq
            DynamicObject fieldEntry = new DynamicObject(treeEntryEntity.getDynamicObjectType());
            // The group row's primary key must already be set, since every field row copies it as
            // pid.
            fieldEntry.set("pid", billheadEntry.getPkValue());
            fieldEntry.set("id", DBServiceHelper.genLongIds("tpltreeentryentity", 1)[0]);
            // 设置分录行序号
            fieldEntry.set("seq", seq[0]++);
            //是否获取为必录项
            if (!this.buildFldTreeNode(entityNumber, fieldEntry, property, mainType, dataMap, isImport, isOpen)) {
                isAllChildrenCheck = false;
            }
            treeEntryEntity.add(fieldEntry);
            i++;
        }
        fillPartialFieldsInfo(billheadEntry, entityNodeName, entityNumber, entityNodeId);
        // Both group flags mirror the all-mandatory result, so a group with any optional field is
        // marked neither mandatory nor imported.
        billheadEntry.set("ismustinput", isAllChildrenCheck);
        billheadEntry.set("isimport", isAllChildrenCheck);
        // The first row stored for a key is kept, e.g. a root row already registered under a name
        // equal to entryKey is not replaced by the group row.
        if (!entityIndexMapping.containsKey(entryKey)) {
            entityIndexMapping.put(entryKey, billheadEntry);
        }
        return isAllChildrenCheck;
    }

    /**
     * 封装字段行字段映射关系
     *
     * @param entityNumber 实体标识
     * @param fieldEntry   字段分录行
     * @param fldProperty  字段属性
     * @param mainType     实体类型
     * @param dataMap      数据中心数据map
     * @param isImport     是否构建导入字段树
     * @param isOpen       是否引用数据中心
     * @return 是否必录
     */
    private boolean buildFldTreeNode(String entityNumber, DynamicObject fieldEntry, IDataEntityProperty fldProperty,
                                     MainEntityType mainType, Map<String, Map<String, Object>> dataMap, Boolean isImport, Boolean isOpen) {
        // This fills one field row and returns whether the field counts as mandatory.
        // isFullTemplate is a local constant true, so the id check further down alone decides the
        // import flag.
        boolean isFullTemplate = true;
        //获取字段对象
        DynamicProperty prop = (DynamicProperty) fldProperty;
        // The label falls back to the property name when there is no display name.
        String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
        //字段number
        String fieldNumber = prop.getName();
        //实体number
        fieldEntry.set("childentity", entityNumber);
        // The parent type's primary key gets the localized key label. When the parent is an
        // EntryType, its number is qualified with the entry name, e.g. key id of entry e1 becomes
        // 'e1.id'; otherwise it stays the bare key name.
        if (prop == prop.getParent().getPrimaryKey()) {
            //如果是主键显示"内码"
            fldNodeName = ResManager.loadKDString("内码", HiesCommonRes.TemplateTreeEntityUtil_1.resId(), "hrmp-hies-common");
            if (prop.getParent() instanceof EntryType) {
                //如果父是分录类型
                fieldNumber = prop.getParent().getName() + "." + prop.getName();
            }
        } else if (prop.getName().equals("pid") && prop.getParent() instanceof TreeEntryType) {
            // A tree entry's pid column gets the localized parent-key label and a qualified number
            // such as 'e1.pid'.
            fldNodeName = ResManager.loadKDString("上级内码", HiesCommonRes.TemplateTreeEntityUtil_2.resId(), "hrmp-hies-common");
            fieldNumber = prop.getParent().getName() + "." + prop.getName();
        }
        // A field counts as mandatory when it is a FieldProp, BasedataProp or MulBasedataProp with
        // isMustInput set; its label then gets a trailing asterisk.
        boolean isValidField = fldProperty instanceof FieldProp
                && ((FieldProp) fldProperty).isMustInput();
        boolean isValidBaseData = fldProperty instanceof BasedataProp
                && ((BasedataProp) fldProperty).isMustInput();
        boolean isValidMulBaseData = fldProperty instanceof MulBasedataProp
                && ((MulBasedataProp) fldProperty).isMustInput();
        if (isValidField || isValidBaseData || isValidMulBaseData) {
            //如果是必录字段
            fldNodeName += "*";
            //加上*表示必录
        }
        //字段名称
        fieldEntry.set("fieldname", fldNodeName);
        //是否为必录字段
        boolean ismustinput = fldNodeName.endsWith("*");
        //字段全名
        String propFullName = setPropFullName(mainType, prop);
        //是否为模板新字段
        boolean isNewProp = newPropMap.containsKey(propFullName);
        // Mandatory is read back from the label, so a display name that already ends in an
        // asterisk also counts. Rows are pre-marked mandatory and imported only in import trees
        // with isOpen set, and only for fields whose setPropFullName key is absent from
        // newPropMap.
        if (ismustinput && !isNewProp && isImport && isOpen) {
            //如果为必录字段 且不是新字段
            fieldEntry.set("ismustinput", Boolean.TRUE);
            fieldEntry.set("isimport", Boolean.TRUE);
        }
        // Every field whose number is non-blank and is not an id column is marked for import. 'id'
        // and 'e1.id' stay unmarked, while 'e1.pid' or 'name' are marked.
        if (isFullTemplate && StringUtils.isNotBlank(fieldNumber) && !"id".equals(fieldNumber) && !fieldNumber.endsWith(".id")) {
            // 是全模板，且字段不为空，不为id类型
            fieldEntry.set("isimport", Boolean.TRUE);
        }
        fieldEntry.set("fieldnumber", fieldNumber);
        // isfield TRUE separates field rows from root and group rows, which fillPartialFieldsInfo
        // sets to FALSE.
        fieldEntry.set("isfield", Boolean.TRUE);
        // This stores the import and export format settings that TemplateEntityFieldUtil returns
        // for the field, if any.
        this.initBdFormatConfig(fieldEntry, fldProperty);
        // The return value feeds the group's all-mandatory check in buildEntryFieldTreeRow.
        return ismustinput;
    }

    /**
     * Properties are reordered in place. First they follow the position of matching field controls
     * in the sorted form layout. Then mandatory FieldProps move ahead of the rest, keeping their
     * relative order. For import trees, the primary key, and a tree entry's pid, are put at the
     * very front.
     */
    private void getSortProperties(MainEntityType mainType, List<IDataEntityProperty> properties,
                                   List<ControlAp<?>> aps, Set<String> currSort, EntityType entityType, Boolean isImport) {
        //取出处理实体实体type的所有字段，然后解析按照界面表单的顺序存入entity
        //循环字段
        int j = 0;
        // j is the next free slot at the front, and each field control, in form order, pulls its
        // property into slot j. Example: properties [a,b,c] and controls [c,a] give [c,b,a] after
        // c (swap 2 and 0) and [c,a,b] after a (swap 2 and 1). Unmatched properties stay behind
        // the matched ones.
        for (ControlAp<?> ap : aps) {
            if (!(ap instanceof FieldAp)) {
                // 过滤掉非字段
                continue;
            }
            for (int i = 0; i < properties.size(); i++) {
                // 循环存在的字段
                IDataEntityProperty prop = properties.get(i);

                // On a name match the property moves forward and the scan for this control stops.
                if (ap.getKey().equals(prop.getName())) {
                    // 正常取字段
                    Collections.swap(properties, i, j++);
                    break;
                }
                // Range start and end fields have no control of their own. They are looked up by
                // 'rootEntity.fieldName' in dataRangeMap and placed where their range control
                // sits. The scan goes on after such a swap, so the start and end fields of one
                // range can both be pulled forward by the same control.
                IDataEntityType rootEntityType = prop.getParent();
                while (rootEntityType.getParent() != null) {
                    rootEntityType = rootEntityType.getParent();
                }
                String propFullName = rootEntityType.getName() + "." + prop.getName();
                if (dataRangeMap.containsKey(propFullName) && dataRangeMap.get(propFullName).equals(ap.getKey())) {
                    // 时间区间字段取开始时间 & 结束时间字段中，排序在更前那个位置的字段
                    Collections.swap(properties, i, j++);
                }
            }
        }
        // 必录字段在前，非必录字段在后
        List<IDataEntityProperty> mustInputProps = new ArrayList<>();
        List<IDataEntityProperty> notMustInputProps = new ArrayList<>();

        // This split is stable: mandatory FieldProps keep their form order among themselves, and
        // so do the rest.
        for (IDataEntityProperty propertie : properties) {
            if (propertie instanceof FieldProp && ((FieldProp) propertie).isMustInput()) {
                mustInputProps.add(propertie);
            } else {
                notMustInputProps.add(propertie);
            }
        }

        mustInputProps.addAll(notMustInputProps);
        properties.clear();
        properties.addAll(mustInputProps);
        // Two insertions at index 0 give [primary key, pid, …] for a tree entry and [primary key,
        // …] otherwise. Export trees get neither added here.
        if (entityType != null && isImport) {
            if (entityType instanceof TreeEntryType) {
                properties.add(0, entityType.getProperty("pid"));
            }
            properties.add(0, entityType.getPrimaryKey());
        }
    }

    /**
     * This builds the lookup key for newPropMap, prefixed with the name of the type passed in. For
     * a main type m whose key is named id, property id gives 'm.id' and property f gives 'm.f'.
     * The doubled prefix applies only to non-main types, and buildFldTreeNode always passes a
     * MainEntityType.
     */
    private String setPropFullName(EntityType entityType, IDataEntityProperty prop) {
        String rootEntityNumber = entityType.getName();
        String pkFullName = entityType.getName() + "." + entityType.getPrimaryKey().getName();
        if (!(entityType instanceof MainEntityType)) {
            pkFullName = rootEntityNumber + "." + pkFullName;
        }
        String propFullName = prop.getName().equals(entityType.getPrimaryKey().getName()) ? pkFullName : rootEntityNumber + "." + prop.getName();
        return propFullName;
    }

    /**
     * 判断字段是否需要展示给用户并且需要填充
     *
     * @param newItems 数据库中字段元数据（即用户可定制、自定义字段）
     * @param prop     @see {@link IDataEntityProperty}本次模板生成字段，可能是数据库中字段，也可能是模板中的自定义字段
     * @return 是否展示
     */
    private boolean isPropertyImport(List<EntityItem<?>> newItems, IDataEntityProperty prop) {
        // Attachment fields, and any property named id or seq (case-insensitive), are never
        // offered.
        if (prop instanceof AttachmentProp || prop instanceof AttachmentCountProp || "id".equalsIgnoreCase(prop.getName()) || "seq".equalsIgnoreCase(prop.getName())) {
            return false;
        }
        String controlKey = null;
        // Flex and item-class properties depend on a controlling property. They are offered only
        // when that controlling key is also among newItems.
        if (prop instanceof FlexProp) {
            controlKey = ((FlexProp) prop).getBasePropertyKey();
        } else if (prop instanceof ItemClassProp) {
            controlKey = ((ItemClassProp) prop).getTypePropName();
        }
        boolean existControlField = false;
        boolean existProp = false;
        for (EntityItem<?> item : newItems) {
            // A range control covers two stored fields. When the property is its start or end
            // field, the range key is recorded under 'parentEntity.fieldName' for
            // getSortProperties and the property is accepted at once.
            if (item instanceof DateRangeField) {
                // 过滤出时间范围控件而不是时间控件
                DateRangeField field = (DateRangeField) item;
                if (field.getStartDateFieldKey().equals(prop.getName()) || field.getEndDateFieldKey().equals(prop.getName())) {
                    dataRangeMap.put(prop.getParent().getName() + "." + prop.getName(), field.getKey());
                    existProp = true;
                    break;
                }
            } else if (item instanceof TimeRangeField) {
                // 过滤出时间范围控件而不是时间控件
                TimeRangeField field = (TimeRangeField) item;
                if (field.getStartDateFieldKey().equals(prop.getName()) || field.getEndDateFieldKey().equals(prop.getName())) {
                    dataRangeMap.put(prop.getParent().getName() + "." + prop.getName(), field.getKey());
                    existProp = true;
                    break;
                }
            }
            // The controlling field may appear before or after the property's own item, so both
            // are tracked across the whole loop.
            if (controlKey != null && controlKey.equals(item.getKey())) {
                existControlField = true;
            }
            if (!prop.getName().equals(item.getKey())) {
                // 进行属性匹配校验
                continue;
            }
            existProp = true;
            // When the name is found but the controlling field has not been seen yet, the scan
            // continues, since that field may come later in the list.
            if (controlKey != null && !existControlField) {
                // 属性匹配必须满足对应子控件也满足，即控件控制子控件可编辑
                continue;
            }
            break;
        }
        // Example: a FlexProp whose own key is listed but whose base property key is not returns
        // false; a plain property returns true once its key is found.
        return existProp && (controlKey == null || existControlField);
    }

    /**
     * 设置节点数据
     *
     * @param rowObj      字段行
     * @param nodeName    实体Number
     * @param dataMap     数据Map
     */
    private void fillExistingRowIdAndPid(DynamicObject rowObj, String nodeName, Map<String, Map<String, Object>> dataMap) {
        // Without a dataMap, the generated id and pid 0 stay on the row.
        if (dataMap == null || dataMap.isEmpty()) {
            return;
        }
        // The lookup is by entity type name, and the 'id' and 'pid' values found there replace the
        // generated ones. A name missing from dataMap leaves the row unchanged.
        Map<String, Object> rootData = dataMap.get(nodeName);
        if (rootData != null) {
            rowObj.set("id", rootData.get("id"));
            rowObj.set("pid", rootData.get("pid"));
        }
    }

    /**
     * 填充部分字段信息
     */
    private void fillPartialFieldsInfo(DynamicObject rowObj, String entityName, String entityNumber, String childNumber) {
        //子实体唯一标识
        rowObj.set("childentity", entityNumber);
        //所属实体名称
        rowObj.set("tplentityname", entityName);
        //字段唯一标识
        rowObj.set("fieldnumber", childNumber);
        //不是字段
        rowObj.set("isfield", Boolean.FALSE);
    }

    /**
     * Runtime entity metadata is read by the entity's number, and only Field items are kept: those
     * marked importable for import trees, or exportable otherwise. isPropertyImport matches
     * properties against this list by key.
     */
    private List<EntityItem<?>> filterEntityItems(MainEntityType mainType, Boolean isImport) {
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Entity),
                MetaCategory.Entity);
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        return entityItems.stream()
                .filter(item -> item instanceof Field &&
                        (isImport ? ((Field) item).getFeatures().isImportable() : ((Field) item).getFeatures().isExportable()))
                .collect(Collectors.toList());
    }

    /**
     * The form layout stored under the same number as the entity is read, and its controls are
     * sorted in place.
     */
    private List<ControlAp<?>> getFormMetadata(String formId) {
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(
                MetadataDao.getIdByNumber(formId, MetaCategory.Form),
                MetaCategory.Form);
        List<ControlAp<?>> aps = formMetadata.getItems();
        Collections.sort(aps, new Comparator<ControlAp<?>>() {
            @Override
            public int compare(final ControlAp<?> o1, ControlAp<?> o2) {
                int compareValue = 0;

                // Controls without a parent id come first; the rest are grouped by parent id and
                // ordered by index within a group. E.g. parent ids null, B, A sort as null, A, B,
                // and two controls under A with index 2 and 1 sort 1 then 2.
                if (o1.getParentId() == null && o2.getParentId() == null) {
                    //两者都为null
                    compareValue = 0;

                } else if (o1.getParentId() == null && o2.getParentId() != null) {
                    //o1为null
                    compareValue = -1;

                } else if (o1.getParentId() != null && o2.getParentId() == null) {
                    //o2为null
                    compareValue = 1;

                } else {
                    compareValue = o1.getParentId().compareTo(o2.getParentId());
                }
                if (compareValue != 0) {
                    return compareValue;
                }
                return Integer.compare(o1.getIndex(), o2.getIndex());
            }
        });
        return aps;
    }


    /**
     * The 'val' entry of the import and export format settings is copied into imptattr and
     * exptattr. A null settings map leaves that column unset.
     */
    private static void initBdFormatConfig(DynamicObject fieldEntry, IDataEntityProperty fldProperty) {
        Map<String, Object> imptFormatConfig = TemplateEntityFieldUtil.getImptInitF7BdFormatConfig(fldProperty);
        Map<String, Object> exptFormatConfig = TemplateEntityFieldUtil.getExptInitF7BdFormatConfig(fldProperty);
        if (imptFormatConfig != null) {
            fieldEntry.set("imptattr", imptFormatConfig.get("val"));
        }
        if (exptFormatConfig != null) {
            fieldEntry.set("exptattr", exptFormatConfig.get("val"));
        }
    }

}
