/*
 * Builds the field tree of an import or export template form. For each selected entity it writes a
 * root row, one group row per header or entry, and one row per field into the tree entry
 * tpltreeentryentity, then restores saved ids, flags, defaults and order. Static entry points
 * snapshot the current rows with getEntityMap, clear the entry, reorder the snapshot with
 * sortField, and then call addTreeEntryRow and resetCustomStyles on new instances, because the
 * instance maps are filled while one entity is built. The page cache carries rootEntityNumber,
 * cusFieldList and entryCollection between these steps. Separate static methods build TreeNode
 * pickers and default base-data reference formats.
 */
package kd.hr.hies.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.designer.query.QueryEntityTreeNode;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NameVersionEntryType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.AttachmentCountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.hr.metadata.prop.MulQueryProp;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.constant.TemplateConfConst;
import kd.hr.hies.common.dto.CustomTabPage;
import kd.hr.hies.common.dto.EntityFieldContext;
import kd.hr.hies.common.enu.OprCategory;
import kd.hr.hies.common.enu.TemplateTypeEnum;
import kd.hr.hies.common.ext.property.VirEntityTextProp;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 导入导出模板--实体及字段构建辅助类
 * 
 */
@ExcludeFromJacocoGeneratedReport
public class TemplateEntityFieldUtil implements TemplateConfConst {
    /**
     * Used only to log a failed parse of a row's entity description; the row is still added to the
     * snapshot, just without a display name.
     */
    private static final Log logger = LogFactory.getLog(TemplateEntityFieldUtil.class);
    /**
     * Compared with the context entity number, not with a field name, when buildFldTreeNode
     * decides whether a must-input field of a time-sequence entity is checked by default.
     */
    private static final String FIELD_HIS_BSED = "bsed";
    /**
     * Property names on tpltreeentryentity rows. getEntityMap and getEntityCssMap reuse the same
     * strings as keys of the per-field data maps, so renaming one side means renaming the other.
     * FIELD_ENTITYFID holds the entity number a row was built for. A FIELD_PID of null or 0 marks
     * an entity root row.
     */
    private static final String FIELD_ENTITYNAME = "tplentityname";
    private static final String FIELD_NAME = "fieldname";
    private static final String FIELD_ENTITYNUMBER = "fieldnumber";
    private static final String FIELD_ENTITYFID = "childentity";
    private static final String FIELD_ISFIELD = "isfield";
    private static final String FIELD_ISIMPORT = "isimport";
    private static final String FIELD_ISMUSTINPUT = "ismustinput";
    private static final String FIELD_ISDOWNLOADCOND = "isdownloadcond";
    private static final String FIELD_ISCONDGETDATA = "iscondgetdata";
    private static final String FIELD_ID = "id";
    private static final String FIELD_PID = "pid";
    private static final String FIELD_SEQ = "seq";
    
    /**
     * Localized labels loaded when each instance is created: one for the bill-head group row, one
     * for primary key rows and one for the parent-key row of tree entries.
     */
    public final String RES_BILLHEAD_NAME = ResManager.loadKDString("单据头", HiesCommonRes.TemplateEntityFieldUtil_0.resId(),
            "hrmp-hies-common");
    public final String RES_ID_NAME = ResManager.loadKDString("内码", HiesCommonRes.TemplateEntityFieldUtil_1.resId(),
            "hrmp-hies-common");
    public final String RES_SUPERIOR_ID_NAME = ResManager.loadKDString("上级内码", HiesCommonRes.TemplateEntityFieldUtil_2.resId(),
            "hrmp-hies-common");
    /**
     * 日期段字段映射表，key为实体.开始/结束日期字段key，value为日期段字段key
     */
    private Map<String, String> dataRangeMap = new HashMap<>(16);
    /**
     * Maps a root entity number to cross-bill properties keyed by parent.field. A property found
     * here keeps the id and pid of its new row instead of the saved ones and uses its parent.field
     * name as its sort key. handleAcrossedProperties adds it to, or removes it from, the property
     * list. Each instance starts with this map empty.
     */
    private final Map<String, Map<String, IDataEntityProperty>> acrossPropMap = new HashMap<>(16);
    /**
     * proName-->property的map
     */
    private Map<String, IDataEntityProperty> newPropMap = new HashMap<>();
    /**
     * 模板为多表头的entry
     */
    private Set<String> entryCollection = new HashSet<>();
    /**
     * 实体标识 -> [实体行号, 最后字段行号]
     */
    private Map<String, Integer[]> entityIndexMapping = new HashMap<>();

    /**
     * Every call gives a fresh object with empty instance maps. The static entry points create one
     * per entity, so nothing collected for one entity's tree (date-range keys, new fields, row
     * index mapping) is seen by the next.
     */
    public static TemplateEntityFieldUtil newInstance() {
        return new TemplateEntityFieldUtil();
    }
    
    /**
     * 构造字段树(上次已有记录或构造相关实体，仅补充记录信息)
     * 
     * @param view 业务表单
     * @param model 表单模型
     * @param allEntity 单据相关实体
     * @param operationStatus 操作状态
     */
    public static void buildAndRestoreFieldTree(IFormView view, IDataModel model, LinkedHashMap<String, String> allEntity,
            OperationStatus operationStatus) {
        // Restores the tree when the template is opened or reloaded. The flags come from the
        // template header, and the unique-field string of every entity is merged with that of its
        // relation fields. The whole tree is then rebuilt with isClear false, so saved values are
        // put back. Nothing is done until a business entity is selected. Only the value "IMPT"
        // counts as an import template.
        String templateType = (String)model.getValue("tmpltype");
        String downloadCond = (String)model.getValue("enabledowncond");
        boolean isImport = "IMPT".equals(templateType);
        // The header stores the download-condition switch as the string "1" when it is on; any
        // other value, including null, leaves it off.
        boolean isDownloadCond = "1".equals(downloadCond);
        boolean isOpen = mustInputIsOpen(model);
        boolean canEdit = mustInputCanEdit(model);
        boolean baseCanEdit = baseCanEdit(model);
        DynamicObject bizobject = (DynamicObject)model.getValue("entity");  
        
        if (Objects.nonNull(bizobject)) {
            // Both maps are keyed by entity number, and each value holds the comma-separated
            // unique field names under "uniqueVal".
            Map<String, Map<String, Object>> importTypeUniqueMap = TemplateFormCommonUtil.getAllEntityUnique(model);
            Map<String, Map<String, Object>> importTypeRelationFieldMap = TemplateFormCommonUtil.getAllEntityRelationField(model);
            for (Entry<String, Map<String, Object>> entityEntry : importTypeUniqueMap.entrySet()) {
                String entityNumber = entityEntry.getKey();
                Map<String, Object> uniqueDataMap = entityEntry.getValue();
                Map<String, Object> relationFieldDataMap = importTypeRelationFieldMap.get(entityNumber);
                String uniqueVal = (String)uniqueDataMap.get("uniqueVal");
                // The relation value is appended as-is, with no separator added. The combined
                // string is written back into the same map that is passed on, and later steps
                // split it on commas.
                if (!ObjectUtils.isEmpty(relationFieldDataMap)) {
                    uniqueVal += relationFieldDataMap.get("uniqueVal");
                }
                uniqueDataMap.put("uniqueVal", uniqueVal);
            }
            // orderObj is null here, so sortField keeps the snapshot order of fields. isClear
            // false makes resetCustomStyles copy the saved values back onto the rebuilt rows.
            rebuildEntryEntityAndInit(view, model, isImport, isDownloadCond, isOpen, false, canEdit, baseCanEdit, allEntity,
                    operationStatus, null, importTypeUniqueMap, isShowVirEntity(view));
        }
    }

    /**
     * Base columns are editable only for the "delete" import type; null or any other value returns
     * false.
     */
    public static boolean baseCanEdit(IDataModel model) {
        String value = (String)model.getValue("importtype");
        return "delete".equals(value);
    }

    /**
     * Must-input flags are locked for "new" and "updateandnew"; every other value, including null,
     * returns true.
     */
    public static boolean mustInputCanEdit(IDataModel model) {
        String value = (String)model.getValue("importtype");
        return !"new".equals(value)
                && !"updateandnew".equals(value);
    }

    /**
     * The must-input switch is on for "new", "updateandnew" and "update"; "delete", null and
     * unknown values leave it off.
     */
    public static boolean mustInputIsOpen(IDataModel model) {
        String value = (String)model.getValue("importtype");
        return "new".equals(value) || "updateandnew".equals(value) || "update".equals(value);
    }

    /**
     * 重新构建字段树
     * 
     * @param view 业务表单
     * @param model 表单模型
     * @param isImport 是否导入模板
     * @param isDownloadCond 是否构造下载条件
     * @param isOpen 必录是否开启
     * @param isClear 是否清除缓存数据(false可能使用缓存)
     * @param allEntity 单据相关实体
     * @param orderObj 已缓存字段顺序
     * @param uniqueVal 导入唯一性据key
     * @param isShowVirEntity 单据类型是否为IHR端，且无其它实体维度数据时，是否显示人员虚拟实体数据
     */
    public static void rebuildEntryEntityAndInit(IFormView view, IDataModel model, boolean isImport, boolean isDownloadCond,
            boolean isOpen, Boolean isClear, Boolean canEdit, Boolean baseCanEdit, LinkedHashMap<String, String> allEntity,
            OperationStatus operationStatus, JSONObject orderObj, Map<String, Map<String, Object>> uniqueVal, boolean isShowVirEntity) {
        // Rebuilds the whole field tree and the entity tabs. The current rows are snapshotted
        // first because the entry is emptied right after; everything restored later (ids, pids,
        // flags, defaults, descriptions) comes from that snapshot. Entities are then visited in
        // allEntity order, each through a fresh instance. The entity field must be set, since a
        // null value fails when its number is read.
        Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap = getEntityMap(model);
        
        DynamicObject bizobject = (DynamicObject)model.getValue("entity");
        String entityNumber = bizobject.getString("number");
        DynamicObject queryBizobject = (DynamicObject)model.getValue("queryentity");
        // Stays empty when no query entity is chosen; it is only passed on to the tab page
        // builder.
        String queryEntityNumber = "";
        if (Objects.nonNull(queryBizobject)) {
            queryEntityNumber = queryBizobject.getString("number");
        }
        // Custom field names must reach the page cache before the rows holding them are deleted,
        // because registerCusField reads them back from there when the rows are rebuilt.
        cacheCusField(view);
        model.beginInit();
        model.deleteEntryData("tpltreeentryentity");
        model.endInit();
        
        // Entities missing from allEntity are dropped here. With a non-empty orderObj, each
        // entity's fields also receive new seq values in the saved order.
        Map<String, Map<String, LinkedHashMap<String, Object>>> orderEntityMap = sortField(allEntity, orderObj, entityMap, false);
        List<String> emptyList = new ArrayList<>();
        // A data entity that was not loaded from the database means the template is being created.
        boolean isNew = !model.getDataEntity().getDataEntityState().getFromDatabase();
        for (Entry<String, Map<String, LinkedHashMap<String, Object>>> entryMap : orderEntityMap.entrySet()) {
            // Snapshot keys have the form "<childentity>:<root field number>". The first part
            // becomes the tab page key, and the second is looked up in metadata as the entity
            // number.
            String[] split = entryMap.getKey().split(":");
            String entityId = split[0];  
            String number = split[1];
            Map<String, LinkedHashMap<String, Object>> dataMap = entryMap.getValue();
            Map<String, Object> data = uniqueVal.get(number);
            // An entity without unique data gets an empty unique string, so no field of it is
            // treated as unique.
            String uniqueval = ObjectUtils.isEmpty(data) ? "" : (String)data.get("uniqueVal"); 
            List<String> cancelUnique = ObjectUtils.isEmpty(data) ? emptyList :(List<String>)data.get("cancelUnique");
            // 新建单据时，默认勾选主实体的唯一性字段
            if (isNew && number.equals(entityNumber) && StringUtils.isNotBlank(uniqueval)){
                // Only on a new template, and only for the main entity, each listed unique field
                // is marked imported and must-input in the snapshot before the rows exist, so the
                // restore step checks them. For example, unique value "number,name" on entity
                // "abc" marks the snapshot entries "abc.number" and "abc.name". Names with no
                // snapshot entry are skipped.
                for (String fieldNumber : uniqueval.split(",")) {
                    if (StringUtils.isNotBlank(fieldNumber)) {
                        String dataKey = number + "." + fieldNumber;
                        LinkedHashMap<String, Object> dataValue = dataMap.get(dataKey);
                        if(!ObjectUtils.isEmpty(dataValue)){
                            dataValue.put("isimport", true);
                            dataValue.put("ismustinput", true);
                        }
                    }
                }
            }
            // 实体tab页签
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(number);
            String name = mainType.getDisplayName().getLocaleValue();
            EntityFieldContext entityFieldContext = new EntityFieldContext(view, number, "tpltreeentryentity", isImport,
                    isOpen, canEdit, baseCanEdit, uniqueval, dataMap);
            // A new instance per entity keeps the date-range, new-field and row index maps of one
            // entity apart from those of the next.
            newInstance().addTreeEntryRow(entityFieldContext);
            // With isClear true the snapshot is not copied back, so the rows keep only the
            // defaults set while building.
            if (!isClear){
                newInstance().resetCustomStyles(view, model, "tpltreeentryentity", number, dataMap, isImport);
            }
            // Each entity gets its own tab page, keyed by the first part of the snapshot key and
            // titled with the entity's display name.
            TemplateFormCommonUtil.addTabPage(view, new CustomTabPage(entityId, name), number, queryEntityNumber, isImport, isDownloadCond, isOpen, 
                    isClear, canEdit, baseCanEdit, uniqueval, dataMap, operationStatus, isShowVirEntity);
            
        }
        
    }

    /**
     * 重新构造字段简单字段构造
     * 
     * @param view 当前视图
     * @param model 当前模型
     * @param isImport 是否导入模板
     * @param isDownloadCond 下载条件
     * @param isOpen 必录是否开启
     * @param isClear 是否清除
     * @param allEntity 已有实体
     * @param orderObj 排序
     * @param uniqueVal 唯一性字段
     */
    public static void rebuildEntryEntityAndInitPage(IFormView view, IDataModel model, boolean isImport, boolean isDownloadCond,
            boolean isOpen, Boolean isClear, Boolean canEdit, Boolean baseCanEdit, LinkedHashMap<String, String> allEntity,
            OperationStatus operationStatus, JSONObject orderObj, Map<String, Map<String, Object>> uniqueVal) {
        // Same rebuild as rebuildEntryEntityAndInit, but without caching custom fields, without
        // default unique checks on new templates and without tab pages. The unique string is still
        // passed on, so unique must-input fields are checked while building.
        Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap = getEntityMap(model);
        
        model.beginInit();
        model.deleteEntryData("tpltreeentryentity");
        model.endInit();
        
        Map<String, Map<String, LinkedHashMap<String, Object>>> orderEntityMap = sortField(allEntity, orderObj, entityMap, false);
        for (Entry<String, Map<String, LinkedHashMap<String, Object>>> entryMap : orderEntityMap.entrySet()) {
            String[] split = entryMap.getKey().split(":");
            String number = split[1];
            Map<String, LinkedHashMap<String, Object>> dataMap = entryMap.getValue();
            Map<String, Object> data = uniqueVal.get(number);
            String uniqueval = ObjectUtils.isEmpty(data) ? "" : (String)data.get("uniqueVal"); 
            EntityFieldContext entityFieldContext = new EntityFieldContext(view, number, "tpltreeentryentity", isImport,
                    isOpen, canEdit, baseCanEdit, uniqueval, dataMap);
            newInstance().addTreeEntryRow(entityFieldContext);
            if (!isClear){
                newInstance().resetCustomStyles(view, model, "tpltreeentryentity", number, dataMap, isImport);
            }
        }
        
    }
    
    // 实体字段重新排序
    /*
     * isEntryTpl需过滤不可导出导入字段，此处占为方法扩展以适用分录模板
     */
    public static Map<String, Map<String, LinkedHashMap<String, Object>>> sortField(LinkedHashMap<String, String> allEntity, JSONObject orderObj,
            Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap, boolean isEntryTpl) {
        // Rebuilds the entity map in allEntity order. For each allEntity key, the snapshot entry
        // with exactly the same key is copied, so snapshot entities absent from allEntity are
        // dropped. When orderObj holds a non-empty field list for the entity number, the fields
        // are renumbered by getOrderedFieldMap; otherwise the snapshot map is used unchanged.
        // Example: allEntity keys "1:b" then "2:a" give b before a, whatever order the snapshot
        // HashMap has.
        Map<String, Map<String, LinkedHashMap<String, Object>>> orderEntityMap = new LinkedHashMap<>(allEntity.size());
        // 按allEntity的顺序重排entityMap
        for (Entry<String, String> allEntityEntry : allEntity.entrySet()) {
            for (Entry<String, Map<String, LinkedHashMap<String, Object>>> entryMap : entityMap.entrySet()) {
                if (entryMap.getKey().equals(allEntityEntry.getKey())) {
                    if (!ObjectUtils.isEmpty(orderObj)) {
                        String[] split = entryMap.getKey().split(":");
                        String entityId = split[0];
                        String number = split[1];
                        // orderObj maps an entity number to its saved list of field names without
                        // the entity prefix, such as ["name","number"]; an absent or empty list
                        // keeps the snapshot order.
                        List<String> fieldOrder = JSON.parseObject(orderObj.getString(number), List.class);
                        if (CollectionUtils.isNotEmpty(fieldOrder)) {
                            orderEntityMap.put(entryMap.getKey(),
                                    getOrderedFieldMap(fieldOrder, entryMap, number, isEntryTpl));
                        } else {
                            orderEntityMap.put(entryMap.getKey(), entryMap.getValue());
                        }
                    } else {
                        orderEntityMap.put(entryMap.getKey(), entryMap.getValue());
                    }
                }
            }
        }
        return orderEntityMap;
    }

    /**
     * Puts the saved field order back while keeping the tree structure. Saved names are grouped by
     * the pid of their snapshot entry. The snapshot is then walked in its own order: when a row is
     * an id row, or belongs to the saved group of its pid, that whole group is emitted first in
     * saved order, followed by the row itself. Example: E, E.id, E.a, E.b (the last three sharing
     * one pid) with saved order [b,a] gives E=1, E.b=2, E.a=3, E.id=4. Every saved name needs a
     * snapshot entry, or reading its pid fails.
     */
    private static Map<String, LinkedHashMap<String, Object>> getOrderedFieldMap(List<String> fieldOrder,
            Entry<String, Map<String, LinkedHashMap<String, Object>>> entryMap, String number, boolean isEntryTpl) {
        // index grows across the whole entity, so seq values start at 1 and are unique within it;
        // they are written into the snapshot maps themselves.
        int index = 0;
        Map<String, LinkedHashMap<String, Object>> fieldMap = entryMap.getValue();
        ArrayListMultimap<Long, String> fieldOrderMultimap = ArrayListMultimap.create();
        /*
         * 按pid对已排序字段分组
         */
        LinkedHashMap<String, Object> fieldInfo;
        // Entry templates may have saved a key like "org_id" whose snapshot entry is "org.id".
        // Every "_id" in the name is replaced for this lookup, but the group keeps the saved name,
        // and the emit loop below skips names that have no direct entry.
        if (isEntryTpl) {
            // 分录模板中xxx_id字段可能以xxx.id形式存储
            for (String field : fieldOrder) {
                fieldInfo = fieldMap.get(number + "." + field);
                if (MapUtils.isEmpty(fieldInfo) && field.endsWith("_id")) {
                    fieldInfo = fieldMap.get(number + "." + field.replaceAll("_id", "\\.id"));
                }
                fieldOrderMultimap.put((Long)fieldInfo.get(FIELD_PID), field);
            }
        } else {
            for (String field : fieldOrder) {
                fieldInfo = fieldMap.get(number + "." + field);
                fieldOrderMultimap.put((Long)fieldInfo.get(FIELD_PID), field);
            }
        }
        Map<String, LinkedHashMap<String, Object>> seqFieldMap = new LinkedHashMap<>(fieldMap.size());
        String key;
        LinkedHashMap<String, Object> value;
        Long id;
        String entityField;
        List<String> fields;
        String[] split;
        for (Entry<String, LinkedHashMap<String, Object>> fieldMapEntry : fieldMap.entrySet()) {
            key = fieldMapEntry.getKey();
            // A field already emitted as part of an earlier group keeps its earlier seq.
            if (seqFieldMap.containsKey(key)) {
                continue;
            }
            value = fieldMapEntry.getValue();
            id = (Long)value.get(FIELD_PID);
            fields = fieldOrderMultimap.get(id);
            entityField = "";
            // Only keys of exactly two parts yield a plain field name. Root keys and keys such as
            // "E.entry.id" leave it empty; the latter are still caught by the ".id" suffix test.
            split = key.split("\\.");
            if (split.length == 2) {
                entityField = split[1];
            }
            if (needGenerateSeq(key, fields, entityField)) {
                for (String field : fields) {
                    // Saved names with no matching entry are left out of the group without using
                    // up a seq number.
                    LinkedHashMap<String, Object> fieldDetail = fieldMap.get(number + "." + field);
                    if (!ObjectUtils.isEmpty(fieldDetail)) {
                        index++;
                        fieldDetail.put(FIELD_SEQ, index);
                        seqFieldMap.put(number + "." + field, fieldDetail);
                    }
                }
                // 当前字段排在同组字段之后
                index++;
                // The row that triggered the group goes after it.
                value.put(FIELD_SEQ, index);
                seqFieldMap.put(key, value);
            } else {
                index++;
                value.put(FIELD_SEQ, index);
                seqFieldMap.put(key, value);
            }

        }
        return seqFieldMap;
    }

    /**
     * True when the field part is "id", when the key ends with ".id" (as entry primary keys such
     * as "E.entry.id" do), or when the field part is one of the saved names in the group of the
     * same pid. A blank field part or an empty group never passes the last test.
     */
    public static boolean needGenerateSeq(String key, List<String> fields, String entityField) {
        return FIELD_ID.equals(entityField) 
                || key.endsWith("."+FIELD_ID) 
                || (StringUtils.isNotBlank(entityField) 
                        && CollectionUtils.isNotEmpty(fields) 
                        && fields.contains(entityField));
    }

    /**
     * 打开单据获取单据各个实体字段样式集合
     * 
     * @param model 模板实体
     * @param allEntity 单据对应实体标识
     * @return 单据各实体字段总集
     */
    public static Map<CustomTabPage, Map<String, LinkedHashMap<String, Object>>> getEntityCssMap(IDataModel model, LinkedHashMap<String, String> allEntity) {
        // Builds per-tab field lists for the style sheet from the current rows, in row order. A
        // root row (pid null or 0) opens a new tab page keyed by its field number. Each later
        // non-field row with a parent is a group row and raises a running counter, which replaces
        // pid in the field data. Imported field rows other than ids and bill-head markers are kept
        // and numbered 1, 2, ... per page. Pages are then reordered by the first part of each
        // allEntity key, and pages not named there are dropped. A child row must follow its root
        // row.
        DynamicObjectCollection dynColl = model.getEntryEntity("tpltreeentryentity");
        String root = "";
        CustomTabPage entityMapKey = null;
        int index = 0;
        Map<CustomTabPage, Map<String, LinkedHashMap<String, Object>>> entityMap = new LinkedHashMap<>(16);
        for (DynamicObject dyn : dynColl) {
            Long pid = dyn.getLong(FIELD_PID);
            boolean isField = dyn.getBoolean(FIELD_ISFIELD);
            boolean isImport = dyn.getBoolean(FIELD_ISIMPORT);
            if (isSubField(pid, isField)) {
                // The counter is not reset between pages. With root A, group A1, group A2, root B
                // and group B1, the groups get 1, 2 and 3, so fields of B1 carry pid 3.
                index++;
            }
            // Only unimported field rows are skipped; root and group rows always pass this check.
            if (!isImport && isField) {
                continue;
            }
            LinkedHashMap<String, Object> data = new LinkedHashMap<>(16);
            data.put(FIELD_NAME, dyn.getString(FIELD_NAME));
            data.put(FIELD_PID, index);
            if (pid == null || pid == 0) {
                root = dyn.getString("fieldnumber");
                String entityName = dyn.getString(FIELD_ENTITYNAME);
                entityMapKey = new CustomTabPage(root, entityName);
                Map<String, LinkedHashMap<String, Object>> dataMap = new LinkedHashMap<>(16);
                entityMap.put(entityMapKey, dataMap);
                
            } else {// 已选字段
                Map<String, LinkedHashMap<String, Object>> dataMap = entityMap.get(entityMapKey);
                
                String fieldNumber = dyn.getString("fieldnumber");
                // A bill-head group key becomes blank and is filtered out by the next check, as
                // are "id" and keys ending in ".id".
                fieldNumber = "billhead".equals(fieldNumber) ? "" : fieldNumber;
                if (isField && StringUtils.isNotBlank(fieldNumber) && !FIELD_ID.equals(fieldNumber) && !fieldNumber.endsWith("."+FIELD_ID)) {
                    dataMap.put(fieldNumber, data);
                }
            }
        }
        // 字段排序
        for (Entry<CustomTabPage, Map<String, LinkedHashMap<String, Object>>> customTabPageMapEntry : entityMap.entrySet()) {
            Map<String, LinkedHashMap<String, Object>> value = customTabPageMapEntry.getValue();
            int i = 1;
            for (Entry<String, LinkedHashMap<String, Object>> field : value.entrySet()) {
                LinkedHashMap<String, Object> data = field.getValue();
                data.put(FIELD_SEQ, i++);
            }
        }
        Map<CustomTabPage, Map<String, LinkedHashMap<String, Object>>> linkedEntityMap = new LinkedHashMap<>(16);
        for (Entry<String, String> entity : allEntity.entrySet()) {
            String key = entity.getKey().split(":")[0];
            for (Entry<CustomTabPage, Map<String, LinkedHashMap<String, Object>>> customTabPageMapEntry : entityMap.entrySet()) {
                String tabPageKey = customTabPageMapEntry.getKey().getTabPageKey();
                if (key.equals(tabPageKey)) {
                    linkedEntityMap.put(customTabPageMapEntry.getKey(), customTabPageMapEntry.getValue());
                }
            } 
        }
        
        return linkedEntityMap;
    }

    /**
     * Identifies group rows, which are rows that are not fields but have a parent; root rows and
     * field rows return false.
     */
    public static boolean isSubField(Long pid, boolean isField) {
        return !isField && pid != null && pid != 0;
    }

    /**
     * 获取已选实体字段样式集合
     * 
     * @param model 当前表单模型
     * @return 已选实体字段总集合
     */
    public static Map<String, Map<String, LinkedHashMap<String, Object>>> getEntityMap(IDataModel model) {
        // Snapshots tpltreeentryentity as a map from entity key "<childentity>:<root field
        // number>" to entries. Inside each entity, the root row is keyed by the root field number
        // and other rows by "root.fieldnumber", with the bill-head group stored as "root.". Each
        // entry keeps id, pid, flags and attributes, plus display texts derived from stored
        // values. The outer map is a HashMap, so callers reorder entities with sortField. Rows
        // must start with a root row, because children are added to the last root's map.
        DynamicObjectCollection dynColl = model.getEntryEntity("tpltreeentryentity");
        String root = "";
        String entityMapKey = "";
        Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap = new HashMap<>(16);
        for (DynamicObject dyn : dynColl) {
            Long pid = dyn.getLong(FIELD_PID);
            LinkedHashMap<String, Object> data = new LinkedHashMap<>(16);

            // Keeping the row's primary key and pid lets the rebuilt rows reuse the same ids, so
            // parent links between rows stay valid.
            data.put(FIELD_ID, dyn.getPkValue());
            data.put(FIELD_PID, pid);
            String entitydescription = HIESUtil.trimTplFieldEntitydescription(dyn.getString("entitydescription"));
            data.put("entitydescription", entitydescription);
            // The description is a JSON object whose values are serialized locale strings. Their
            // non-empty current-locale texts are joined with commas into displayname. Any parsing
            // failure is logged and leaves displayname unset.
            if (StringUtils.isNotEmpty(entitydescription)) {
                try {
                    Map<String, String> map = SerializationUtils.fromJsonString(entitydescription, Map.class);
                    List<String> list = new ArrayList<>(4);
                    map.values().forEach(x -> {
                        LocaleString lang = SerializationUtils.fromJsonString(x, LocaleString.class);
                        if (StringUtils.isNotEmpty(lang.getLocaleValue())) {
                            list.add(lang.getLocaleValue());
                        }            
                    });
                    data.put("displayname", String.join(",", list));
                }catch (Throwable e) {  
                    logger.warn(e);
                }  
            }
            String fieldNumber = dyn.getString("fieldnumber");
            String entityNumber = dyn.getString(FIELD_ENTITYFID);
            
            // Turns the stored default value into the text shown in defvalname, chosen by the type
            // of the field in the row's own entity metadata. A field number not found there, such
            // as an entry primary key, falls through to the raw value.
            if (StringUtils.isNotBlank(dyn.get("defvalprop"))) {
                String defVal = dyn.getString("defvalprop");
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
                Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
                IDataEntityProperty property = allFields.get(fieldNumber);
                // A default that carries the dynamic marker is an expression. The marker is
                // removed, and every field path key the expression contains is replaced by its
                // display name.
                if (defVal.contains("$dynamicFlag_")) {
                    String finalDefVal = defVal.replace("$dynamicFlag_", "");
                    boolean isEntityTpl = "hies_tplfieldconf_new".equals(model.getDataEntityType().getName());
                    Map<String, String> fieldPathDisplayNames =
                        MethodUtil.getFieldPathDisplayNames(allFields, isEntityTpl, entityNumber, dynColl);
                    for (Entry<String, String> entry : fieldPathDisplayNames.entrySet()) {
                        String key = entry.getKey();
                        if (finalDefVal.contains(key)) {
                            finalDefVal = finalDefVal.replace(key, entry.getValue());
                        }
                    }
                    data.put("defvalname", finalDefVal);
                } else {
                    // Multi base data defaults are comma-separated ids. Each id is loaded on its
                    // own and its name property value collected, so "1,2" becomes the two names
                    // joined by ";". HR person query fields take the name property from the person
                    // main properties instead.
                    if (property instanceof MulBasedataProp) {
                        if (StringUtils.isNotBlank(defVal)) {
                            String[] ids = defVal.split(",");
                            DynamicObjectCollection collection = new DynamicObjectCollection();
                            String baseEntityId = ((MulBasedataProp)property).getBaseEntityId();
                            DynamicObjectType type = EntityMetadataCache.getDataEntityType(baseEntityId);
                            Map<String, Object> bdMainProp;
                            if (property instanceof  MulQueryProp) {
                                bdMainProp = MethodUtil.getHRPersonMainProp(baseEntityId);
                            } else {
                                bdMainProp = MethodUtil.getBdMainProp(baseEntityId);
                            }
                            String bdName = (String)bdMainProp.get("name");
                            List<String> mulBaseVal = Lists.newArrayListWithExpectedSize(ids.length);
                            DynamicObject dynamicObject;
                            for (String tempId : ids) {
                                dynamicObject = BusinessDataServiceHelper.loadSingle(tempId, type);
                                collection.add(dynamicObject);
                                mulBaseVal.add(dynamicObject.getString(bdName));
                            }
                            String collect = mulBaseVal.stream().collect(Collectors.joining(";"));
                            data.put("defvalname", collect);
                        }
                    } else if (property instanceof BasedataProp) {
                        String baseEntityId = ((BasedataProp)property).getBaseEntityId();
                        // Single base data defaults hold one id, loaded through the HR service
                        // helper. Query fields find the name property through the person main
                        // properties, and other fields through the base data main properties.
                        if (property instanceof QueryProp) {
                            Map<String, Object> bdMainProp = MethodUtil.getHRPersonMainProp(baseEntityId);
                            String bdName = (String)bdMainProp.get("name");
                            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(baseEntityId);
                            DynamicObject dynamicObject = serviceHelper.loadSingle(defVal);
                            data.put("defvalname", (dynamicObject.getString(bdName)));
                        } else {
                            Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(baseEntityId);
                            String bdName = (String)bdMainProp.get("name");
                            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(baseEntityId);
                            DynamicObject dynamicObject = serviceHelper.loadSingle(defVal);
                            data.put("defvalname", (dynamicObject.getString(bdName)));
                        } 
                    } else if (property instanceof ComboProp) {
                        // Combo defaults are comma-separated values. Each value is mapped to its
                        // item name, and values with no item are dropped by skipNulls before the
                        // names are joined with ";".
                        ComboProp comboProp = (ComboProp)mainType.getAllFields().get(fieldNumber);
                        List<String> comboItem = Splitter.on(',').trimResults().omitEmptyStrings().splitToStream(defVal)
                                .map(str -> comboProp.getItemByName(str)).collect(Collectors.toList());
                        data.put("defvalname", Joiner.on(";").skipNulls().join(comboItem));
                    } else if (property instanceof BooleanProp) {
                        // Each comma-separated item equal to "1" becomes the localized yes text,
                        // and any other item the no text. They are appended without separators, so
                        // "1,0" gives yes followed directly by no.
                        List<String> itemList = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(defVal);
                        StringBuilder sb = new StringBuilder();
                        for (String s : itemList) {
                            if (Objects.equals("1", s)) {
                                sb.append(ResManager.loadKDString("是", HiesCommonRes.TemplateEntityFieldUtil_5.resId(),
                                    "hrmp-hies-common"));
                            } else {
                                sb.append(ResManager.loadKDString("否", HiesCommonRes.TemplateEntityFieldUtil_6.resId(),
                                    "hrmp-hies-common"));
                            }
                        }
                        data.put("defvalname", sb.toString());
                    } else if (property instanceof DateProp) {
                        // Date, date-time and create/modify date defaults are stored as epoch
                        // milliseconds. Dates go through the HR date helper, and the others
                        // through the year-month-day hours-minutes-seconds pattern. Time defaults
                        // are stored as an int and formatted by MethodUtil.
                        data.put("defvalname", HRDateTimeUtils.getDateStrWithoutMin(new Date(dyn.getLong("defvalprop"))));
                    } else if (property instanceof DateTimeProp) {
                        data.put("defvalname",
                            (DateUtils.dateToString(new Date(dyn.getLong("defvalprop")), DatePattern.YYYY_MM_DD_HH_MM_SS)));
                    } else if (property instanceof TimeProp) {
                        data.put("defvalname", MethodUtil.formatTimeStr(dyn.getInt("defvalprop")));
                    } else if (property instanceof CreateDateProp || property instanceof ModifyDateProp) {
                        data.put("defvalname",
                            (DateUtils.dateToString(new Date(dyn.getLong("defvalprop")), DatePattern.YYYY_MM_DD_HH_MM_SS)));
                    } else if (property instanceof MuliLangTextProp) {
                        // Multilingual text defaults are serialized locale strings; only the
                        // current locale value is shown.
                        LocaleString localeString = SerializationUtils.fromJsonString(defVal, LocaleString.class);
                        data.put("defvalname", localeString.getLocaleValue());
                    } else {
                        data.put("defvalname", defVal);
                    }
                }
            }
            // These attributes are copied for every row, with or without a default, so
            // resetCustomStyles can write them back unconditionally.
            data.put("defvalprop", dyn.getString("defvalprop"));
            data.put(FIELD_ISMUSTINPUT, dyn.getBoolean(FIELD_ISMUSTINPUT));
            data.put(FIELD_ISIMPORT, dyn.getBoolean(FIELD_ISIMPORT));
            data.put(FIELD_ISDOWNLOADCOND, dyn.getBoolean(FIELD_ISDOWNLOADCOND));
            data.put(FIELD_ISCONDGETDATA, dyn.getBoolean(FIELD_ISCONDGETDATA));
            data.put("fieldimportdesc", dyn.get("fieldimportdesc"));
            data.put("isfield", dyn.getBoolean("isfield"));
            data.put("ischecked", dyn.getBoolean("ischecked"));
            data.put("iscusfield", dyn.getBoolean("iscusfield"));
            data.put("seq", dyn.getInt("seq"));
            data.put("imptattr", dyn.getString("imptattr"));
            data.put("exptattr", dyn.getString("exptattr"));
            data.put("issheet", dyn.getString("issheet"));
            data.put("sheetbdfields", dyn.getString("sheetbdfields"));
            data.put("fieldname", dyn.getString("fieldname"));
            data.put("cusfieldid", dyn.getLong("cusfieldid"));
            data.put("isvirfield", dyn.getBoolean("isvirfield"));// 是否虚拟字段
            // Child rows go into the map of the last root row met. "billhead" becomes an empty
            // field part, so the bill-head group is stored as "root.".
            if (pid != null && pid != 0) {
                Map<String, LinkedHashMap<String, Object>> dataMap = entityMap.get(entityMapKey);
                fieldNumber = "billhead".equals(fieldNumber) ? "" : fieldNumber;
                dataMap.put(root+"."+fieldNumber, data);
            } else {
                // A root row starts a new entity map and is itself stored under the bare root
                // field number.
                root = dyn.getString("fieldnumber");
                entityMapKey = dyn.getString(FIELD_ENTITYFID) + ":" + root;
                Map<String, LinkedHashMap<String, Object>> dataMap = new LinkedHashMap<>(16);
                dataMap.put(root, data);
                entityMap.put(entityMapKey, dataMap);
            }
        }
        return entityMap;
    }
    
    /**
     * 获取子表的数据唯一标识
     * @param model 表单模型
     * @return 关系字段详情
     */
    public static Map<String, LinkedHashMap<String, Object>> getSubEntityMap(IDataModel model) {
        // Collects the relation settings of related entities from the entityrelation rows, one
        // entry per related entity number. A later row for the same entity overwrites the three
        // values in the same map. Each row needs its related entity set.
        Map<String, LinkedHashMap<String, Object>> subEntityMap = Maps.newHashMapWithExpectedSize(16);
        DynamicObjectCollection dynColl = (DynamicObjectCollection)model.getEntryEntity("entityrelation");
        for (DynamicObject dy : dynColl) {
            DynamicObject subEntity = (DynamicObject)dy.get("rentity");
            String entityNumber = subEntity.getString("number");
            LinkedHashMap<String, Object> data = subEntityMap.getOrDefault(entityNumber, new LinkedHashMap<>(16));
            data.put("entityuniqueval", dy.get("entityuniqueval"));
            data.put("relationleftprop", dy.get("relationleftprop"));
            data.put("relationrightprop", dy.get("relationrightprop"));
            subEntityMap.put(entityNumber, data);
        }
        return subEntityMap;
    }
    
    public void resetCustomFieldStyles(IFormView view, IDataModel model, String treeentryentity, String root,
            Map<String, LinkedHashMap<String, Object>> dataMap, boolean isImport) {
        
    }
    /**
     * 自定义重置字段信息(rebuild前已清除数据，可忽略)
     * 
     * @param view 业务表单
     * @param treeentryentity 字段树
     * @param root 实体标识
     * @param dataMap 实体、子实体、字段及实体子实体字段
     */
    public void resetCustomStyles(IFormView view, IDataModel model, String treeentryentity, String root,
            Map<String, LinkedHashMap<String, Object>> dataMap, boolean isImport) {
        // Copies snapshot values back onto the rebuilt rows. Rows are walked in order with a
        // counter equal to the row index. Each row's key is rebuilt as in getEntityMap, with the
        // root parameter replaced whenever a root row is met, and then looked up in the snapshot;
        // rows with no entry keep what was set while building. Must-input, import, checked,
        // default, description and reference attribute values are restored, and some columns are
        // also unlocked in the hies_tplfieldconf_new view.
        DynamicObjectCollection dynColl = model.getEntryEntity(treeentryentity);
        // Computed once, for the entity passed in as root, before the loop replaces root. It tells
        // which reference fields allow their import format to be edited.
        Map<String, Map<String, Object>> importF7BdFormatConfig = getImportF7BdFormatConfig(root);
        // Collects field key, labelled name, default text and default value for each row that has
        // a default. These are written to cusfieldentryentity only when the tree key is
        // "treeentryentity".
        TableValueSetter vs = new TableValueSetter();
        vs.addField("deffieldnumber", new Object[0]);
        vs.addField("deffieldname", new Object[0]);
        vs.addField("deffieldvalname", new Object[0]);
        vs.addField("deffieldvalprop", new Object[0]);
        int i = 0;
        model.beginInit();
        String cusfieldName =
            ResManager.loadKDString("自定义字段", HiesCommonRes.TemplateEntityFieldUtil_7.resId(), "hrmp-hies-common");
        String virFieldName =
            ResManager.loadKDString("人员信息", HiesCommonRes.TemplateEntityFieldUtil_9.resId(), "hrmp-hies-common");
        for (DynamicObject dyn : dynColl) {
            if (dataMap != null) {
                String propName = dyn.getString("fieldnumber");
                String entityNumber = dyn.getString(FIELD_ENTITYFID);
                Map<String, Object> data;
                Long pid = dyn.getLong("pid");
                String fullPropName = propName;
                if (pid != null && pid != 0) {
                    fullPropName = root + "." + propName;
                } else {
                    root = propName;
                }
                data = dataMap.get(fullPropName);
                if (data != null) {
                    String defValProp = (String)data.get("defvalprop");
                    String defValName = (String)data.get("defvalname");
                    if (StringUtils.isNotBlank(defValProp)) {
                        String fieldName = TemplateFormCommonUtil.getDisplayName(entityNumber, propName);
                        // Builds a label of the form name(key) through a localized pattern, for
                        // example "Name(name)".
                        String displayName = String.format(Locale.ROOT,
                                ResManager.loadKDString("%1$s(%2$s)", HiesCommonRes.TemplateEntityFieldUtil_8.resId(),
                                "hrmp-hies-common"),
                            fieldName, propName);
                        vs.addRow(new Object[]{propName, displayName, defValName, defValProp});
                    }
                    // Custom fields get their stored name and the localized custom-field entity
                    // label; virtual fields get the localized person-information label instead.
                    boolean isCusField = (Boolean)data.get("iscusfield");
                    boolean isVirField = (Boolean)data.get("isvirfield");
                    model.setValue("entitydescription", data.get("entitydescription"), i);
                    model.setValue("displayname", data.get("displayname"), i);
                    if (isCusField) {
                        model.setValue("fieldname", data.get("fieldname"), i);
                        model.setValue("tplentityname", cusfieldName, i);
                    } else if (isVirField) {
                        model.setValue("tplentityname", virFieldName, i);
                    }
                    // Defaults are written back only when the tree is tpltreeentryentity.
                    if ("tpltreeentryentity".equals(treeentryentity)) {
                        model.setValue("defvalprop", defValProp, i);
                        model.setValue("defvalname", defValName, i);
                    }
                    TemplateUtil.setIsMustInput(model, (Boolean)data.get("ismustinput"), i);
                    TemplateUtil.setIsImport(model, (Boolean)data.get("isimport"), i);
                    model.setValue("ischecked", data.get("ischecked"), i);
                    model.setValue("isfield", data.get("isfield"), i);
                    model.setValue("iscusfield", isCusField, i);
                    model.setValue("cusfieldid", data.get("cusfieldid"), i);
                    model.setValue("isvirfield", isVirField, i);
                    model.setValue("isdownloadcond", data.get("isdownloadcond"), i);
                    model.setValue("iscondgetdata", data.get("iscondgetdata"), i);
                    // An imported row is always shown checked, whatever its saved checked value.
                    boolean fieldIsImport= ((boolean)data.get("isimport"));
                    if (fieldIsImport) {
                        model.setValue("ischecked", (true), i);
                    }

                    // Import and export attributes and sheet settings are restored only for
                    // imported rows.
                    if (Boolean.TRUE.equals(data.get("isimport"))) {
                        model.setValue("imptattr", data.get("imptattr"), i);
                        model.setValue("issheet", (data.get("issheet")), i);
                        String selectFieldValues = (String)data.get("sheetbdfields");
                        if (StringUtils.isNotBlank(selectFieldValues)) {
                            String tranSortF7fieldNames = MethodUtil.tranSortF7fieldNames(root, propName, selectFieldValues);
                            model.setValue("sheetbdfieldnames", tranSortF7fieldNames, i);
                        }
                        model.setValue("sheetbdfields", selectFieldValues, i);

                        String exptattr = (String)data.get("exptattr");
                        model.setValue("exptattr", (exptattr), i);
                        // In that view, the import format and sheet columns are unlocked only when
                        // the reference field's format config allows editing, which
                        // getInitF7BdFormatConfig grants when number and name differ.
                        if (view.getEntityId().equalsIgnoreCase("hies_tplfieldconf_new")) {
                            Map<String, Object> imptFormatConfig = importF7BdFormatConfig.get(propName);
                            if ((imptFormatConfig != null) && (imptFormatConfig.get("canEdit") == Boolean.TRUE)) {
                                view.setEnable(true, i, new String[] {"imptattr"});
                                view.setEnable(true, i, new String[] {"issheet"});
                            }
                        }
                        // The stored export attribute is a comma-separated key list. The column
                        // shows its display names, while exptattrtemp keeps the keys.
                        if (view.getEntityId().equalsIgnoreCase("hies_tplfieldconf_new") && StringUtils.isNotEmpty(exptattr)) {
                            List<String> lists = Arrays.asList(StringUtils.split(exptattr, ","));
                            String displayName = TemplateExportAttrUtil.getExportPropsDisplayName(root, view, lists, i);
                            model.setValue("exptattr",(displayName) , i);
                            model.setValue("exptattrtemp",(exptattr) , i);
                            view.setEnable(true, i, new String[] {"exptattr"});
                        }
                        // Sheet settings are cleared for custom fields, even when saved.
                        if (isCusField) {
                            model.setValue("issheet", "", i);
                            model.setValue("sheetbdfields", "", i);
                            model.setValue("sheetbdfieldnames", "", i);
                        }
                    }
                    // A saved description whose real value is empty yields to the description
                    // already on the row, which buildFldTreeNode may have filled from tips. If the
                    // row has none either, the saved value is written. A saved description with
                    // content always wins.
                    String fieldImportDesc = dyn.getString("fieldimportdesc");
                    Object val = data.get("fieldimportdesc");
                    Object importDescRealVal = TemplateUtil.getImportDescRealVal(val);
                    if(ObjectUtils.isEmpty(importDescRealVal)){
                        if (StringUtils.isBlank(fieldImportDesc)) {
                            TemplateUtil.setImportDesc(model, val, i);
                        } else {
                            TemplateUtil.setImportDesc(model, dyn.get("fieldimportdesc"), i);
                        }
                    }else {
                        TemplateUtil.setImportDesc(model, val, i);
                    }
                }
            }
            // Incremented for every row, matched or not, so it stays equal to the row index.
            i++;
        }
        model.endInit();
        // Only trees keyed "treeentryentity" push the collected defaults into the custom field
        // grid, in one batch.
        if ("treeentryentity".equals(treeentryentity)) {
            model.beginInit();
            ((AbstractFormDataModel)model).batchCreateNewEntryRow("cusfieldentryentity", vs);
            model.endInit();
            view.updateView("cusfieldentryentity");
        }
    }

    /**
     * 添加字段树行
     * 
     * @param entityFieldContext 字段上下文
     */
    public void addTreeEntryRow(EntityFieldContext entityFieldContext) {
        // Appends one entity's rows to the tree without clearing it. A query entity is expanded
        // into its main entity and every joined entity, and each gets its own root row. The
        // primary key flag is set, so getSortProperties puts id rows (and pid rows for tree
        // entries) at the front unless the page cache template type is EXPT.
        String treeEntryEntity = entityFieldContext.getTreeEntryEntity();
        IFormView view = entityFieldContext.getView();
        entityFieldContext.setNeedPrimaryKey(true);
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid)view.getControl(entityFieldContext.getTreeEntryEntity());
        treeEntryGrid.queryTreeNodeChildren();
        // 遍历选择实体列表，对每个实体值进行查询构造
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityFieldContext.getEntityNumber());
        List<MainEntityType> entityTypes = new ArrayList<>();
        // Marks entities whose inheritance relation equals the line time-sequence template;
        // buildFldTreeNode uses this flag to pre-check must-input fields of bsed.
        boolean inhRelation = EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(HisModelController.getInstance().entityInhRelation(entityFieldContext.getEntityNumber()));
        entityFieldContext.setInhRelation(inhRelation);
        boolean isQueryEntity = false;
        // 字段树从外到内构造
        if (mainType instanceof QueryEntityType) {
            // Joined entities are built after the query's main entity, so the main entity's rows
            // come first.
            QueryEntityType queryType = (QueryEntityType) mainType;
            entityTypes.add(queryType.getMainEntityType());
            entityTypes.addAll(queryType.getAllJoinEntityType());
            isQueryEntity = true;
        } else {
            entityTypes.add(mainType);
        }
        for (MainEntityType mainEntityType : entityTypes) {
            // 缓存实体编码
            view.getPageCache().put("rootEntityNumber", mainEntityType.getName());
            // 构造单据树，主要包括单据头和分录
            buildFldTreeRowExt(entityFieldContext, mainEntityType);
        }
        
        // Refreshes the grid and expands every node.
        view.updateView(treeEntryEntity);
        TreeEntryGrid grid = (TreeEntryGrid)view.getControl(treeEntryEntity);
        grid.setCollapse(false);
    }
    
    /**
     * 构造单据树(字段型构造:单多语引用、下拉单选和是否)
     * 
     * @param entityFieldContext 字段上下文
     */
    public void buildBillTreeFieldsExt(EntityFieldContext entityFieldContext) {
        // Clears the tree and rebuilds it for one entity without primary key rows. Everything runs
        // inside a single init block that ends after the view and the model cache are refreshed.
        String treeEntryEntity = entityFieldContext.getTreeEntryEntity();
        IFormView view = entityFieldContext.getView();
        IDataModel model = entityFieldContext.getModel();
        String entityNumber = entityFieldContext.getEntityNumber();
        entityFieldContext.setNeedPrimaryKey(false);
        // 清空字段树
        model.beginInit();
        model.deleteEntryData(treeEntryEntity);
        // 遍历选择实体列表，对每个实体值进行查询构造
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<MainEntityType> entityTypes = new ArrayList<>();
        // Same time-sequence check as in addTreeEntryRow.
        boolean inhRelation = EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(HisModelController.getInstance().entityInhRelation(entityNumber));
        entityFieldContext.setInhRelation(inhRelation);
        boolean isQueryEntity = false;
        // 字段树从外到内构造
        if (mainType instanceof QueryEntityType) {
            QueryEntityType queryType = (QueryEntityType) mainType;
            entityTypes.add(queryType.getMainEntityType());
            entityTypes.addAll(queryType.getAllJoinEntityType());
            isQueryEntity = true;
        } else {
            entityTypes.add(mainType);
        }
        for (MainEntityType mainEntityType : entityTypes) {
            // 缓存实体编码
            view.getPageCache().put("rootEntityNumber", mainEntityType.getName());
            // 构造单据树，主要包括单据头和分录
            buildFldTreeRowExt(entityFieldContext, mainEntityType);
        }
        view.updateView(treeEntryEntity);
        model.updateCache();
        TreeEntryGrid grid = (TreeEntryGrid)view.getControl(treeEntryEntity);
        grid.setCollapse(false);
        model.endInit();
    }

    /**
     * 从最顶级实体向下构造树形字段
     * 
     * @param entityFieldContext 字段上下文
     * @param mainType 主实体
     */
    private void buildFldTreeRowExt(EntityFieldContext entityFieldContext, MainEntityType mainType) {
        // Creates the entity's root row and restores its saved id and pid under the key equal to
        // the entity name. It then registers the row in entityIndexMapping and fills it as a
        // non-field row whose field number is the entity name and whose childentity is the context
        // entity. For a joined entity of a query, childentity is therefore the query entity's
        // number.
        IDataModel model = entityFieldContext.getModel();
        IFormView view = entityFieldContext.getView();
        String entityNumber = entityFieldContext.getEntityNumber();
        String treeEntryEntity = entityFieldContext.getTreeEntryEntity();
        Map<String, LinkedHashMap<String, Object>> dataMap = entityFieldContext.getDataMap();
        
        // 对当前实体新增加一行用来显示单据-实体字段树结构
        model.beginInit();
        // The second slot of a root row's entry stays null; only group rows registered in
        // buildEntryFieldTreeRow record a last field row.
        Integer[] pRow = {model.createNewEntryRow(treeEntryEntity), null};
        model.endInit();
        fillExistingRowIdAndPid(model, view, treeEntryEntity, mainType.getName(), dataMap, pRow[0]);
        // entitySortAndBuild finds this entry by parent name to place the header and entry groups
        // under this root row.
        entityIndexMapping.put(mainType.getName(), pRow);
        // 填充实体行信息
        fillPartialFieldsInfo(view, entityNumber, model, mainType.getDisplayName().toString(), mainType.getName(),
                pRow[0]);
        buildEntryTreeRow(entityFieldContext, mainType, pRow);
    }
    /**
     * 构造单据树子节点
     * 
     * @param entityFieldContext  字段上下文
     * @param mainType 实体
     * @param pRow 实体row
     */
    private void buildEntryTreeRow(EntityFieldContext entityFieldContext, MainEntityType mainType, Integer[] pRow) {
        // Builds one group row per header or entry of the entity. row[0] is shared with
        // entitySortAndBuild: -1 asks for a new group row, which is inserted lazily and reset to
        // -1 once filled with fields. A group with no fields therefore leaves its row for the next
        // entity to reuse. Sub-entries are skipped on every path.
        IFormView view = entityFieldContext.getView();
        IDataModel model = entityFieldContext.getModel();
        String treeEntryEntity = entityFieldContext.getTreeEntryEntity();
        
        boolean[] isAllCheck = {false};
        // 构造分录
        int[] row = {-1};
        Set<Entry<String, EntityType>> entryMap = mainType.getAllEntities().entrySet();
        boolean isImport = entityFieldContext.isImportFlag();
        // Field items allowed for import, or for export when this is not an import template, as
        // read from runtime metadata.
        List<EntityItem<?>> imptSupportFields = filterEntityItems(mainType, isImport);
        // Designer controls in display order, used to order fields the way the form shows them.
        List<ControlAp<?>> aps = getFormMetadata(mainType.getName());// 用于对实体下字段进行排序
        String entryKey;
        EntityType entityType;
        // When the person virtual entity is shown, the entity whose key equals the main entity
        // number is built first and the rest afterwards, so the virtual fields attached to it come
        // at the top.
        if (entityFieldContext.isShowVirEntity()) {
            String mainEntityNumber = entityFieldContext.getMainEntityNumber();
            // 先遍历主实体，再遍历其他实体
            for (Entry<String, EntityType> entry : entryMap) {
                entityType = entry.getValue();
                entryKey = entry.getKey();
                if (entityType instanceof SubEntryType || !mainEntityNumber.equals(entryKey)) {
                    continue;
                }
                // Entries are recorded so the page cache can tell which groups are multi-row
                // entries.
                if (entry.getValue() instanceof EntryType) {
                    entryCollection.add(entryKey);
                }
                entitySortAndBuild(entityFieldContext, mainType, imptSupportFields, aps, pRow, row, isAllCheck, entry);
            }
            for (Entry<String, EntityType> entry : entryMap) {
                entityType = entry.getValue();
                entryKey = entry.getKey();
                if (entityType instanceof SubEntryType || mainEntityNumber.equals(entryKey)) {
                    continue;
                }
                if (entry.getValue() instanceof EntryType) {
                    entryCollection.add(entryKey);
                }
                entitySortAndBuild(entityFieldContext, mainType, imptSupportFields, aps, pRow, row, isAllCheck, entry);
            }
        } else {
            for (Entry<String, EntityType> entry : entryMap) {
                entityType = entry.getValue();
                // 跳过子分录
                if (entityType instanceof SubEntryType) {
                    continue;
                }
                if (entry.getValue() instanceof EntryType) {
                    entryCollection.add(entry.getKey());
                }
                entitySortAndBuild(entityFieldContext, mainType, imptSupportFields, aps, pRow, row, isAllCheck, entry);
            }
        }
        
        // Written as Set.toString text, such as "[entry1, entry2]", not as JSON.
        view.getPageCache().put("entryCollection", entryCollection.toString());
        // 如果没有分录数据，过滤掉占位置的分录行
        if (row[0] > 0) {
            // Removes a placeholder group row left over when the last entity had no fields. The
            // root row always precedes the placeholder, so its index is above 0.
            model.beginInit();
            model.deleteEntryRow(treeEntryEntity, row[0]);
            model.endInit();
        }
        if (isAllCheck[0]) {
            TemplateUtil.setIsMustInputTrue(model, pRow[0]);
            model.setValue("isdownloadcond", true, pRow[0]);
            model.setValue("iscondgetdata", true, pRow[0]);
        }
    }

    /**
     * Builds one group row and its field rows for a header or an entry. The group row is inserted
     * through the shared row[0], and isAllCheck is cleared when some field is not must-input.
     */
    private void entitySortAndBuild(EntityFieldContext entityFieldContext, MainEntityType mainType,
            List<EntityItem<?>> imptSupportFields,
            List<ControlAp<?>> aps, Integer[] pRow, int[] row, boolean[] isAllCheck,
            Entry<String, EntityType> entry) {
        IDataModel model = entityFieldContext.getModel();
        IFormView view = entityFieldContext.getView();
        Map<String, LinkedHashMap<String, Object>> dataMap = entityFieldContext.getDataMap();
        String treeEntryEntity = entityFieldContext.getTreeEntryEntity();
        boolean isNeedPrimaryKey = entityFieldContext.isNeedPrimaryKey();
        
        EntityType entityType = entry.getValue();
        // Link entries and name-version entries get no rows at all.
        if (entityType instanceof LinkEntryType || entityType instanceof NameVersionEntryType) {
            return;
        }
        String entityNodeId = entityType.getName();
        String entityNodeName = "";
        if (entityType.getDisplayName() != null) {
            entityNodeName = entityType.getDisplayName().toString();
        }
        // The main entity itself is shown as the bill-head group with an empty node id, so its
        // snapshot key is "main." and its label is the localized bill-head text.
        if (entityType instanceof MainEntityType) {
            entityNodeName = RES_BILLHEAD_NAME;// "单据头"
            entityNodeId = "";
        }
        // 构造单据树子节点，对于单例分录，在构造该分录下的字段树
        IDataEntityType parentType = entityType.getParent();
        // An entry finds its parent's root row by the parent's name; the header, having no parent,
        // uses its own registration. Either way the root row must already be in
        // entityIndexMapping.
        pRow = entityIndexMapping.get(parentType != null ? parentType.getName() : entityType.getName());
        if (row[0] < 0) {
            model.beginInit();
            // The group row is inserted as a child of the root row, and its index is kept in
            // row[0].
            row[0] = model.insertEntryRow(treeEntryEntity, pRow[0]);
            model.endInit();
        }
        // Group rows are keyed "main.entry" in the snapshot, or "main." for the header.
        fillExistingRowIdAndPid(model, view, treeEntryEntity, mainType.getName() + "." + entityNodeId, dataMap, row[0]);
        // Fields of a query entity are kept unless they are join properties. Other fields must
        // pass isPropertyImport, which also records date and time range fields in dataRangeMap for
        // the sort below.
        List<IDataEntityProperty> properties = entityType.getFields().values().stream().filter(
                prop -> prop.getName() != null && (entityType instanceof QueryEntityType && !(prop instanceof JoinProperty) || isPropertyImport(imptSupportFields, prop)))
                .collect(Collectors.toList());
        // 注册自定义字段
        List<IDataEntityProperty> cusProperties = registerCusField(properties, model, view, mainType, entityType, treeEntryEntity);
        // Custom fields are placed after system fields, before sorting.
        properties.addAll(cusProperties);

        // 注册虚拟实体(人员信息)字段;虚拟字段时，添加到主实体中
        if (entityFieldContext.isShowVirEntity() && entityType.getName().equals(entityFieldContext.getMainEntityNumber())) {
            // Virtual person fields are attached only to the group whose entity name equals the
            // main entity number.
            List<IDataEntityProperty> hrVirEntityProperties = registerHRVirEntityField(entityFieldContext.getMainEntityNumber());
            properties.addAll(hrVirEntityProperties);
        }
        // 以下为对字段进行排序
        Set<String> currSort = dataMap != null ? dataMap.keySet() : null;
        // Orders fields by designer position and puts must-input fields first. When a snapshot
        // exists it then applies the saved order and marks new fields; finally it prepends key
        // rows when required.
        getSortProperties(view, properties, aps, currSort, entityType, isNeedPrimaryKey);
        boolean isAllChildrenCheck = true;
        // A group with no fields is not filled; row[0] keeps its index so the row is reused or
        // deleted later.
        if (!properties.isEmpty()) {
            isAllChildrenCheck = buildEntryFieldTreeRow(entityFieldContext, mainType, row[0], entry.getKey(),
                    entityNodeId, entityNodeName, properties, entityType);
            if (!isAllChildrenCheck) {
                isAllCheck[0] = false;
            }
            // 重置row[0],若有多个子实体，需要本级下增加多行
            row[0] = -1;
        }
    }
    
    /**
     * 注册自定义字段
     * 
     * @return 自定义字段
     */
    public static List<IDataEntityProperty> registerCusField(List<IDataEntityProperty> pros, IDataModel model, IFormView view,
            MainEntityType mainEntityType, EntityType entityType, String treeEntryEntity) {
        // 获取页面自定义字段
        Pair<Map<String, LinkedHashMap>, Map<String, LinkedHashMap>> pair = getCusField(model, view, mainEntityType, entityType, "tpltreeentryentity");
        // The left side holds checked system fields and the right side custom fields; only the
        // custom side is used here.
        Map<String, LinkedHashMap> cusField = pair.getRight();
        Map<String, LinkedHashMap> sysField = pair.getLeft();
        List<IDataEntityProperty> properties = Lists.newArrayListWithExpectedSize(16);
        // 当前实体已经添加的自定义字段
        Set<String> cusFieldSet = Sets.newHashSetWithExpectedSize(16);
        // Keys added from the page cache have the form main.billhead.field or main.entry.field.
        // The third dot part is the field name, used as both name and label of a new text
        // property, so "abc.billhead.remark" gives "remark". Keys with fewer than three parts are
        // skipped.
        for (Entry<String, LinkedHashMap> fieldEntry : cusField.entrySet()) {
            String key = fieldEntry.getKey();
            String[] split = key.split("\\.");
            // 根实体
            if (split.length < 3){
                continue;
            }
            String fieldName = key.split("\\.")[2];
            cusFieldSet.add(fieldName);
            properties.add(registerCusFieldProps(fieldName, fieldName));
        }
        return properties;
    }

    /**
     * 注册虚拟实体HR人员信息字段
     * 
     * @param mainEntityNumber 主实体标识
     * @return 虚拟字段列表
     */
    public static List<IDataEntityProperty> registerHRVirEntityField(String mainEntityNumber) {
        // Creates one virtual text property per configured field row, in the order HRVirEntityUtil
        // returns them, with the row's field number as name and its field name as label.
        List<IDataEntityProperty> properties = Lists.newArrayListWithExpectedSize(16);
        DynamicObject[] fields = HRVirEntityUtil.getFields(mainEntityNumber);
        for (DynamicObject field : fields) {
            String fieldNumber = field.getString("fieldnumber");
            String fieldName = field.getString("fieldname");
            properties.add(registerVirEntityFieldProps(fieldNumber, fieldName));
        }
        
        return properties;
    }

    /**
     * Saves the custom field numbers of the current tree into the page cache as JSON under
     * cusFieldList, grouped by the part of each entity key before ":". getCusField reads the lists
     * back by keys of the form main.billhead or main.entry, and registerCusField turns them into
     * properties after the rows are cleared. Each field entry must carry a non-null iscusfield
     * flag.
     */
    public static void cacheCusField(IFormView view) {
        Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap =
            EntityTreeServiceHelper.getnEntityMap(view.getModel().getEntryEntity("tpltreeentryentity"));
        Map<String, List<String>> cusField = Maps.newLinkedHashMapWithExpectedSize(16);
        for (Entry<String, Map<String, LinkedHashMap<String, Object>>> entry : entityMap.entrySet()) {
            String key = entry.getKey();
            String[] split = key.split(":");
            List<String> field = Lists.newArrayListWithCapacity(16);
            Map<String, LinkedHashMap<String, Object>> value = entry.getValue();
            for (Entry<String, LinkedHashMap<String, Object>> fieldEntry : value.entrySet()) {
                LinkedHashMap<String, Object> fieldData = fieldEntry.getValue();
                boolean isCusField = (Boolean)fieldData.get("iscusfield");
                String fieldNumber = (String)fieldData.get("fieldnumber");
                if (isCusField) {
                    field.add(fieldNumber);
                }
            }
            cusField.put(split[0], field);
        }
        view.getPageCache().put("cusFieldList", SerializationUtils.toJsonString(cusField));
    }
    
    /**
     * 获取页面缓存中的自定义字段
     * 
     * @param view 当前视图
     * @return 自定义字段集合
     */
    public static Map<String, List<String>> getCusField(IFormView view){
        // A missing or blank cache entry gives an empty, modifiable map.
        String cusFieldList = view.getPageCache().get("cusFieldList");
        if (StringUtils.isNotBlank(cusFieldList)) {
            return SerializationUtils.fromJsonString(cusFieldList, Map.class);
        }else {
            return Maps.newHashMap();
        }
    }

    /**
     * 获取自定义字段和已勾选的系统字段，包括缓存中的自定义字段
     * 
     * @param model 表单模型
     * @param view 关联表单
     * @param mainEntityType 主实体
     * @param entityType 实体
     * @return 自定义字段
     */
    private static Pair<Map<String, LinkedHashMap>, Map<String, LinkedHashMap>> getCusField(IDataModel model, IFormView view,
            MainEntityType mainEntityType, EntityType entityType, String treeEntryEntity) {
        // Rows come from the template tree of this view or of its parent view, as getnEntityMap
        // decides.
        Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap = getnEntityMap(model, view);
        Map<String, LinkedHashMap> cusField = Maps.newLinkedHashMapWithExpectedSize(16);
        Map<String, LinkedHashMap> sysField = Maps.newLinkedHashMapWithExpectedSize(16);
        Map<String, List<String>> cacheCusField = getCusField(view);
        String mapKey ="";
        // For the header, every entity key containing both "billhead" and the main entity name is
        // scanned; for an entry, keys starting with "main.entry:" are scanned. Custom rows go to
        // cusField, and checked system rows to sysField.
        if(HRStringUtils.equals(mainEntityType.getName(), entityType.getName())){
            for (Entry<String, Map<String, LinkedHashMap<String, Object>>> entry : entityMap.entrySet()) {
                String key = entry.getKey();
                Map<String, LinkedHashMap<String, Object>> value = entry.getValue();
                if(key.contains("billhead") && key.contains(mainEntityType.getName())){
                    mapKey = mainEntityType.getName() + "billhead";
                    for (Entry<String, LinkedHashMap<String, Object>> fieldEntry : value.entrySet()) {
                        String fieldKey = fieldEntry.getKey();
                        LinkedHashMap<String, Object> fieldData = fieldEntry.getValue();
                        boolean isCusField = (Boolean)fieldData.get("iscusfield");
                        boolean isChecked = (Boolean)fieldData.get("ischecked");
                        if (isCusField){
                            cusField.put(fieldEntry.getKey(), fieldEntry.getValue());
                        }else if(isChecked){
                            // 获取所有被选中的内容
                            sysField.put(fieldEntry.getKey(), fieldEntry.getValue());
                        }
                    }
                }
            }
        }else{
            String mainEntityTypeNumber = mainEntityType.getName();
            String entryKeyPrefix = mainEntityTypeNumber +"."+entityType.getName()+":";
            for (Entry<String, Map<String, LinkedHashMap<String, Object>>> entry : entityMap.entrySet()) {
                String key = entry.getKey();
                Map<String, LinkedHashMap<String, Object>> value = entry.getValue();
                if(key.startsWith(entryKeyPrefix)){
                    for (Entry<String, LinkedHashMap<String, Object>> fieldEntry : value.entrySet()) {
                        String fieldKey = fieldEntry.getKey();
                        LinkedHashMap<String, Object> fieldData = fieldEntry.getValue();
                        boolean isCusField = (Boolean)fieldData.get("iscusfield");
                        boolean isChecked = (Boolean)fieldData.get("ischecked");
                        if (isCusField){
                            cusField.put(fieldEntry.getKey(), fieldEntry.getValue());
                        }else if(isChecked){
                            // 获取所有被选中的内容
                            sysField.put(fieldEntry.getKey(), fieldEntry.getValue());
                        }
                    }
                }
            }
        }

        
        // 补充页面缓存中的自定义字段
        if(HRStringUtils.equals(mainEntityType.getName(), entityType.getName())){
            // The page cache list for the same group is added with null values under keys of the
            // form main.billhead.field or main.entry.field, so custom fields survive even after
            // their rows were deleted.
            mapKey = mainEntityType.getName()+"."+"billhead";
        }else {
            mapKey = mainEntityType.getName()+"."+entityType.getName();
        }
        List<String> pageFieldList = cacheCusField.get(mapKey);
        if (CollectionUtils.isNotEmpty(pageFieldList) && CollectionUtils.isNotEmpty(pageFieldList)) {
            for (String fieldNum : pageFieldList) {
                 cusField.put(mapKey+"."+fieldNum, null);
            }
        }
        
        // The left side holds system fields and the right side custom fields.
        return Pair.of(sysField, cusField);
    }
    
    /**
     * The hies_diaetplconf form holds the template tree itself; any other view reads the tree from
     * its parent view, which must exist.
     */
    public static Map<String, Map<String, LinkedHashMap<String, Object>>> getnEntityMap(IDataModel model, IFormView view) {
        DynamicObjectCollection entryEntity;
        boolean isParentModel = view.getEntityId().equalsIgnoreCase("hies_diaetplconf");
        if (isParentModel) {
            entryEntity = view.getModel().getEntryEntity("tpltreeentryentity");
        } else {
            entryEntity = view.getParentView().getModel().getEntryEntity("tpltreeentryentity");
        }
        return EntityTreeServiceHelper.getnEntityMap(entryEntity);
    }
    
    /**
     * 注册自定义字段
     * @param fieldName 字段key
     * @param displayName 字段说明
     * @return 当前实体
     */
    private static IDataEntityProperty registerCusFieldProps(String fieldName, String displayName) {
        // Custom field properties are text properties of up to 255 characters, marked must-input
        // and not stored in the database.
        TextProp textProp = new TextProp();
        textProp.setMaxLenth(255);
        textProp.setMinLenth(0);
        textProp.setName(fieldName);
        textProp.setDisplayName(new LocaleString(displayName));
        // 不存储数据库
        textProp.setDbIgnore(true);
        textProp.setMustInput(true);
        return textProp;
    }
    
    /**
     * 注册虚拟实体字段
     * @param fieldName 字段key
     * @param displayName 字段说明
     * @return 当前实体
     */
    private static IDataEntityProperty registerVirEntityFieldProps(String fieldName, String displayName) {
        // Same shape as a custom field, but optional and flagged virtual; buildFldTreeNode marks
        // rows of this type as virtual.
        VirEntityTextProp textProp = new VirEntityTextProp();
        textProp.setMaxLenth(255);
        textProp.setMinLenth(0);
        textProp.setName(fieldName);
        textProp.setDisplayName(new LocaleString(displayName));
        // 不存储数据库
        textProp.setDbIgnore(true);
        textProp.setMustInput(false);
        textProp.setVirField(true);
        return textProp;
    }

    /**
     * 构造单据树子节点
     * @param entityFieldContext 页面相关字段上下文
     * @param mainType 主实体
     * @param row 多表单据获取行
     * @param entryKey 单据加主实体key
     * @param entityNodeId 实体标识
     * @param entityNodeName 实体名称
     * @param properties 实体下字段
     * @param entityType 当前实体
     * @return 子字段是否全部必录
     */
    private boolean buildEntryFieldTreeRow(EntityFieldContext entityFieldContext, MainEntityType mainType, int row,
            String entryKey, String entityNodeId, String entityNodeName, List<IDataEntityProperty> properties, EntityType entityType) {
        // Inserts one row per property under the group row in one batch and fills each row through
        // buildFldTreeNode, so rows[i] belongs to properties.get(i). The caller passes a non-empty
        // list.
        IDataModel model = entityFieldContext.getModel();
        IFormView view = entityFieldContext.getView();
        String entityNumber = entityFieldContext.getEntityNumber();
        String treeEntryEntity = entityFieldContext.getTreeEntryEntity();
        
        boolean isAllChildrenCheck = true;
        model.beginInit();
        int[] rows = model.batchInsertEntryRow(treeEntryEntity, row, properties.size());
        model.endInit();
        // Field tips are loaded only for import templates; export templates get an empty map.
        Map<String, String> fieldTips = entityFieldContext.isImportFlag()
                ? MethodUtil.getFieldTips(entityNumber, false) : new HashMap<>(0);
        Map<String, ControlAp<?>> fieldApMap = ExcelStyleUtil.getFieldControlApMap(entityNumber);
        model.beginInit();
        int i = 0;
        for (IDataEntityProperty property : properties) {
            if (!buildFldTreeNode(entityFieldContext, property, rows[i], mainType, entityType, fieldTips, fieldApMap)) {
                isAllChildrenCheck = false;
            }
            i++;
        }
        // 填充实体行信息
        fillPartialFieldsInfo(view, entityNumber, model, entityNodeName, entityNodeId, row);
        // The group row's must-input, import, download-condition and condition-data flags are true
        // only when every field was must-input. With three fields, one of them optional, all four
        // flags are false.
        TemplateUtil.setIsMustInput(model, isAllChildrenCheck, row);
        TemplateUtil.setIsImport(model, isAllChildrenCheck, row);
        model.setValue("isdownloadcond", isAllChildrenCheck, row);
        model.setValue("iscondgetdata", isAllChildrenCheck, row);
        // 记录实体行及其最后一个字段行
        if (!entityIndexMapping.containsKey(entryKey)) {
            // The first registration for a key wins, holding the group row and its last field row.
            // For the header the key is the main entity name, already held by the root row, so the
            // root row's entry is kept.
            entityIndexMapping.put(entryKey, new Integer[] {row, rows[rows.length - 1]});
        }
        model.endInit();
        return isAllChildrenCheck;
    }

    /**
     * 构造字段树的字段行
     * 
     * @param fldProperty 字段属性
     * @param row 实体下行
     * @param mainType 主实体
     * @param entityType 当前实体
     * @param fieldTips 字段提示(仅导入模板)
     * @param fieldApMap 字段与ControlAp的map
     * @return 字段是否必录
     */
    private boolean buildFldTreeNode(EntityFieldContext entityFieldContext, IDataEntityProperty fldProperty, int row,
                                  MainEntityType mainType, EntityType entityType, Map<String, String> fieldTips, Map<String, ControlAp<?>> fieldApMap) {
        // Fills one field row and returns whether the field is must-input. The label comes from
        // the display name, with special labels for primary key and tree pid rows and a "*" suffix
        // for must-input fields. Default checks follow the import type, time-sequence and unique
        // rules. Sheet and reference format columns are then set up, and for import templates an
        // empty description is filled from the default comment and the configured tips.
        String entityNumber = entityFieldContext.getEntityNumber();
        IDataModel model = entityFieldContext.getModel();
        IFormView view = entityFieldContext.getView();
        String treeEntryEntity = entityFieldContext.getTreeEntryEntity();
        boolean isImportTpl = entityFieldContext.isImportFlag();
        boolean isOpen = entityFieldContext.isOpenFlag();
        Map<String, LinkedHashMap<String, Object>> dataMap = entityFieldContext.getDataMap();

        DynamicProperty prop = (DynamicProperty) fldProperty;
        String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
        String fieldNumber = prop.getName();
        // childentity holds the context entity number, which for query joins differs from the
        // entity that owns the field.
        model.setValue(FIELD_ENTITYFID, entityNumber, row);
        // 将主实体或者子实体的id字段显示为内码
        if (prop.getParent() != null && prop == prop.getParent().getPrimaryKey()) {
            // Entry primary keys get an "entry.id" field number so they differ from the header's
            // "id".
            fldNodeName = RES_ID_NAME;//"内码";
            if (prop.getParent() instanceof EntryType) {
                // 补充子实体字段标识
                fieldNumber = prop.getParent().getName() + "." + prop.getName();
            }
        } else if (prop.getName().equals("pid") && prop.getParent() instanceof TreeEntryType) {
            // A tree entry's pid row is labelled as the parent key and numbered "entry.pid".
            fldNodeName = RES_SUPERIOR_ID_NAME;//"上级内码";
            fieldNumber = prop.getParent().getName() + "." + prop.getName();
        }
        boolean ismustinput;
        if (isMustInputField(fldProperty)) {
            fldNodeName = fldNodeName + "*";
        }
        if (dataMap != null) {
            DynamicObject rowObj = model.getEntryRowEntity(treeEntryEntity, row);
            // Only id and pid are restored here. The must-input value is then read from the row,
            // and a null value falls back to the "*" suffix.
            restoreExistedRowInfo(mainType, dataMap, prop, entityNumber, rowObj, entityType);
            Object ismustinputVal = model.getValue(FIELD_ISMUSTINPUT, row);
            ismustinput = ismustinputVal == null ? fldNodeName.endsWith("*") : Boolean.TRUE.equals(ismustinputVal);
        } else {// 无已有数据
            ismustinput = fldNodeName.endsWith("*");
        }
        model.setValue(FIELD_NAME, fldNodeName, row);

        // A field whose full key was not in the snapshot is new (see getNewPropMap), and new
        // fields are not checked automatically.
        String propFullName = setPropFullName(view, mainType, prop);
        boolean isNewProp = newPropMap.containsKey(propFullName);

        // 当前视图取不到导入类型时从父视图取
        String importType;
        // The import type is read from this view's model, or from the parent view's model when
        // reading it here throws.
        try {
            importType = (String)view.getModel().getValue("importtype");
        } catch (Exception ex) {
            importType = (String)view.getParentView().getModel().getValue("importtype");
        }
        // For update-type imports, an automatically checked must-input box is also locked.
        boolean isUpdateType = OprCategory.isUpdate(importType);
        // 导入模板且必录开启时，非新增的必录字段默认勾选
        if (ismustinput && !isNewProp && isImportTpl && isOpen) {
            // In import templates with the must-input switch open, must-input fields that are not
            // new are checked.
            TemplateUtil.setIsMustInputTrue(model, row);
            model.setValue("ischecked", true, row);
            if (isUpdateType) {
                view.setEnable(false, row, "ismustinput");
            }
        }
        // 时序模板的bsed字段为必录时默认勾选
        if (ismustinput && entityFieldContext.isInhRelation() && FIELD_HIS_BSED.equals(entityNumber)) {
            // This rule tests the context entity number, not the field number.
            TemplateUtil.setIsMustInputTrue(model, row);
            model.setValue("ischecked", true, row);
            if (isUpdateType) {
                view.setEnable(false, row, "ismustinput");
            }
        }
        // 唯一性字段默认勾选
        if (ismustinput && isUniqueval(entityFieldContext.getUniqueVal(), fieldNumber)) {
            // Must-input fields listed in the unique string are checked, whatever the template
            // type.
            TemplateUtil.setIsMustInputTrue(model, row);
            model.setValue("ischecked", true, row);
            if (isUpdateType) {
                view.setEnable(false, row, "ismustinput");
            }
        }
        // Sheet columns are cleared and locked for non-reference fields and for rows explicitly
        // not imported; a null import value on a reference field keeps them open.
        Boolean isImportValue = (Boolean)model.getValue(FIELD_ISIMPORT, row);
        if (Boolean.FALSE.equals(isImportValue)
                || !(prop instanceof BasedataProp) && !(prop instanceof MulBasedataProp)) {
            model.setValue("issheet","", row);
            model.setValue("sheetbdfields","", row);
            view.setEnable(false, row, "issheet","sheetbdfieldnames");
        }
        // Only an explicit false locks the display name, default and description columns.
        if (Boolean.FALSE.equals(isImportValue)) {
            view.setEnable(false, row, "displayname","defvalname", "fieldimportdesc");
        }
        // Set after the checks, so the stored field number includes any entry prefix added above.
        model.setValue("fieldnumber", fieldNumber, row);
        model.setValue(FIELD_ISFIELD, true, row);
        if (fldProperty instanceof VirEntityTextProp) {
            model.setValue("isvirfield", true, row);
        }
        // 初始化基础资料引用格式
        initBdFormatConfig(entityFieldContext, fldProperty, row);
        // 导出模板不需添加字段提示
        if (!isImportTpl) {
            return ismustinput;
        }
        // 不存在提示
        if (MapUtils.isEmpty(fieldTips)) {
            return ismustinput;
        }
        OrmLocaleValue fieldImportDesc =
            (OrmLocaleValue)model.getValue("fieldimportdesc", row);
        // A description already on the row is kept. Otherwise the default comment comes first,
        // with the tip appended after a line break. With no default comment the tip is used alone,
        // and its literal backslash-n sequences become real line breaks, so "a\nb" typed as text
        // becomes two lines.
        if(ObjectUtils.isEmpty(fieldImportDesc) || StringUtils.isBlank(fieldImportDesc.toString())){
            String defaultComment = MethodUtil.getDefaultComment(fldProperty, fieldApMap, false);
            //新增提示语,来源配置中心
            String tips = fieldTips.get(fieldNumber);
            //默认提示优先
            if(StringUtils.isNotBlank(defaultComment)){
                if(StringUtils.isNotBlank(tips)){
                    TemplateUtil.setImportDesc(model, defaultComment.concat("\n").concat(tips), row);
                }else{
                    TemplateUtil.setImportDesc(model, defaultComment, row);
                }
            }else if(StringUtils.isNotBlank(tips)){
                //\\n替换为回车
                String[] split = tips.split("\\\\n");
                if (split.length > 1) {
                    List<String> arrayList = new ArrayList<>(split.length);
                    Collections.addAll(arrayList, split);
                    tips = String.join("\n", arrayList);
                }
                TemplateUtil.setImportDesc(model, tips, row);
            }
        }
        return ismustinput;
    }

    /**
     * Fills a virtual field row with every flag unchecked and all editable columns locked.
     */
    private void buildVirFldTreeNode(EntityFieldContext entityFieldContext, DynamicObject field, int row) {
        String entityNumber = entityFieldContext.getEntityNumber();
        IDataModel model = entityFieldContext.getModel();
        IFormView view = entityFieldContext.getView();
        String treeEntryEntity = entityFieldContext.getTreeEntryEntity();
        
        model.setValue(FIELD_ENTITYFID, entityNumber, row);
        model.setValue("fieldnumber", field.getString("fieldnumber"), row);
        model.setValue(FIELD_NAME, field.getString(FIELD_NAME), row);

        TemplateUtil.setIsMustInputFalse(model, row);
        TemplateUtil.setIsImportFalse(model, row);
        model.setValue("ischecked", false, row);
        model.setValue("issheet","", row);
        model.setValue("sheetbdfields","", row);
        
        model.setValue(FIELD_ISFIELD, true, row);
        model.setValue("isvirfield", true, row);
        
        view.setEnable(false, row, "ismustinput");
        view.setEnable(false, row, "issheet","sheetbdfieldnames");
        view.setEnable(false, row, "displayname","defvalname", "fieldimportdesc");
        view.setEnable(false, row, "imptattr","exptattr");
    }

    /**
     * Plain fields, base data fields and multi base data fields count as must-input only when
     * their own must-input setting is on; any other property type returns false.
     */
    public static boolean isMustInputField(IDataEntityProperty fldProperty) {
        return ((fldProperty instanceof FieldProp && ((FieldProp)fldProperty).isMustInput())
                || (fldProperty instanceof BasedataProp && ((BasedataProp)fldProperty).isMustInput())
                || (fldProperty instanceof MulBasedataProp && ((MulBasedataProp)fldProperty).isMustInput()));
    }

    /**
     * 过滤实体下字段
     * @param mainType 主实体
     * @param isImport 是否导入
     * @return 已过滤实体下字段
     */
    public static List<EntityItem<?>> filterEntityItems(MainEntityType mainType, boolean isImport) {
        // Reads runtime entity metadata by entity name and keeps only Field items whose features
        // mark them importable, or exportable when isImport is false.
        EntityMetadata entityMetadata =
            (EntityMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Entity), MetaCategory.Entity);
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        boolean isExpt = !isImport;
        return entityItems.stream()
            .filter(item -> item instanceof Field
                    && (isExpt ? ((Field)item).getFeatures().isExportable() : ((Field)item).getFeatures().isImportable()))
            .collect(Collectors.toList());
    }

    /**
     * 对当前实体下过滤后字段进行排序
     * 
     * @param formId metadata的formid
     * @return 字段在设计器中的显示顺序
     */
    private List<ControlAp<?>> getFormMetadata(String formId) {
        // Reads the form metadata of the same number and sorts its controls in place: controls
        // with no parent first, then by parent id, then by index within the parent. For example,
        // (p2, 1), (null, 3), (p1, 0) sort as (null, 3), (p1, 0), (p2, 1).
        FormMetadata formMetadata =
            (FormMetadata)MetadataDao.readMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
        List<ControlAp<?>> aps = formMetadata.getItems();
        Collections.sort(aps, new Comparator<ControlAp<?>>() {
            @Override
            public int compare(ControlAp<?> o1, ControlAp<?> o2) {
                int compareValue = 0;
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
            }
        });
        return aps;
    }

    /**
     * 用已有数据回填当前行的id和pid
     * 
     * @param model
     * @param treeEntryEntity
     */
    private void fillExistingRowIdAndPid(IDataModel model, IFormView formView, String treeEntryEntity,
            String nodeName, Map<String, LinkedHashMap<String, Object>> dataMap, int row) {
        // Copies the saved id and pid of the node's snapshot entry onto the row. Root rows are
        // keyed by entity name, and group rows by "main.entry" or "main.". Without a snapshot or a
        // matching entry, the new row keeps its generated ids.
        if (dataMap != null && !dataMap.isEmpty()) {
            DynamicObject rowObj = model.getEntryRowEntity(treeEntryEntity, row);
            Map<String, Object> rootData = dataMap.get(nodeName);
            if (rootData != null) {
                rowObj.set("id", rootData.get("id"));
                rowObj.set("pid", rootData.get("pid"));
            }
        }
    }

    /**
     * 填充部分信息
     * 构造实体目录行和填充字段目录行(单据头+单例分录)部分信息，避免构造完后重复循环
     * 
     * @param number 实体标识
     * @param model 假单据
     * @param entityName 实体名称
     * @param entityNumber 实体标识
     */
    private void fillPartialFieldsInfo(IFormView view, String number, IDataModel model, String entityName,
        String entityNumber, int row) {
        // Marks the row as an entity or group row. childentity, entity label and field number are
        // set, isfield is false, and every field-level editing column is locked, so these rows
        // cannot take defaults, descriptions or formats.
        model.beginInit();
        model.setValue(FIELD_ENTITYFID, number, row);
        model.setValue(FIELD_ENTITYNAME, entityName, row);
        model.setValue("isfield",false, row);
        model.setValue("fieldnumber", entityNumber, row);
        model.setValue("issheet","", row);
        view.setEnable(false, row, "entitydescription","displayname","defvalname","defvalprop","fieldimportdesc","imptattr","exptattr","issheet","sheetbdfieldnames");
        view.setEnable(false, row, "operationcolumnap");
        model.endInit();
    }
    
    /**
     * Splits the comma list without trimming and needs an exact match: "number,name" matches
     * "name", but "number, name" does not, and a blank list matches nothing.
     */
    private static boolean isUniqueval(String mainentityuniqueval, String entityNumber) {
        boolean isEnableEdit = false;
        if (StringUtils.isNotBlank(mainentityuniqueval)) {
            String[] split = mainentityuniqueval.split(",");
            List<String> uniquevalList = Arrays.asList(split);
            if (uniquevalList.contains(entityNumber)) {
                isEnableEdit = true;
            }
        }
        return isEnableEdit;
    }
    
    /**
     * 对重复多次添加到实体下字段进行特殊处理
     * 
     * @param mainType 主实体
     * @param dataMap 当前已选分录数据
     * @param prop 当前属性
     * @param entityNumber 当前分录
     * @param rowObj 假数据
     * @param entityType 当前实体
     */
    private void restoreExistedRowInfo(MainEntityType mainType, Map<String, LinkedHashMap<String, Object>> dataMap, DynamicProperty prop,
            String entityNumber, DynamicObject rowObj, EntityType entityType) {
        // Restores the saved id and pid of a field row from the snapshot key main.field, where
        // field may carry an entry prefix, as in "main.entry.id". Cross-bill fields are looked up
        // by parent.field but keep their new ids.
        String mainEntityName = mainType.getName();
        String fullPropNumber = mainEntityName + "." + entityNumber;
        String curPropNumber = "";
        if (prop.getParent() == null) {
            curPropNumber = entityType.getName() + "." + entityNumber;
        } else {
            curPropNumber = prop.getParent().getName() + "." + entityNumber;
        }
        // 跨单据字段不回填id和pid
        boolean isAcross = false;
        if (acrossPropMap.containsKey(mainEntityName) && acrossPropMap.get(mainEntityName).containsKey(curPropNumber)) {
            fullPropNumber = curPropNumber;
            isAcross = true;
        }
        Map<String, Object> fieldRow = dataMap.get(fullPropNumber);
        if (fieldRow != null && !isAcross) {
            rowObj.set("id", fieldRow.get("id"));
            rowObj.set("pid", fieldRow.get("pid"));
        }
    }

    /**
     * 过滤无导入导出权限字段
     * 
     * @param imptSupportFields 支持导入导出的字段
     * @param prop 属性
     * @return 字段是否可导入导出
     */
    public boolean isPropertyImport(List<EntityItem<?>> imptSupportFields, IDataEntityProperty prop) {
        // Attachment fields, id and seq are never offered. Flex and item-class fields are accepted
        // only when their controlling field is also in the list. Start and end fields of a date or
        // time range are accepted through the range item and recorded in dataRangeMap. For
        // example, start field "begindate" of range "period" in "abc" maps "abc.begindate" to
        // "period", so sorting can place it at the range control.
        if (prop instanceof AttachmentProp || prop instanceof AttachmentCountProp) {
            return false;
        } else if ("id".equalsIgnoreCase(prop.getName()) || "seq".equalsIgnoreCase(prop.getName())) {
            return false;
        }
        // flex字段和itemClass字段需同时存在其控制字段
        String controlKey = null;
        if (prop instanceof FlexProp) {
            controlKey = ((FlexProp)prop).getBasePropertyKey();
        } else if (prop instanceof ItemClassProp) {
            controlKey = ((ItemClassProp)prop).getTypePropName();
        }
        boolean existControlField = false;
        boolean existProp = false;
        // The loop stops at the first range match or, for plain fields, at the name match. For
        // controlled fields it keeps going until the control field has also been seen.
        for (EntityItem<?> item : imptSupportFields) {
            // 日期段字段：记录开始/结束日期字段与日期段字段的对应关系
            if (item instanceof DateRangeField) {
                DateRangeField field = (DateRangeField)item;
                if (field.getStartDateFieldKey().equals(prop.getName())
                    || field.getEndDateFieldKey().equals(prop.getName())) {
                    // The property must have a parent entity here.
                    dataRangeMap.put(prop.getParent().getName() + "." + prop.getName(), field.getKey());
                    existProp = true;
                    break;
                }
            } else if (item instanceof TimeRangeField) {//对时间段字段做处理
                TimeRangeField field = (TimeRangeField)item;
                if (field.getStartDateFieldKey().equals(prop.getName())
                    || field.getEndDateFieldKey().equals(prop.getName())) {
                    dataRangeMap.put(prop.getParent().getName() + "." + prop.getName(), field.getKey());
                    existProp = true;
                    break;
                }
            }
            if (controlKey != null && controlKey.equals(item.getKey())) {
                existControlField = true;
            }
            if (!prop.getName().equals(item.getKey())) {
                continue;
            }
            existProp = true;
            if (controlKey == null || (existControlField == true)) {
                break;
            }
        }

        // Both the field itself and, when one is needed, its control field must appear in the
        // allowed items.
        return existProp && (controlKey == null || (existControlField == true));
    }
    
    /**
     * 字段排序, 字段保存顺序
     *  顺序键名：表名+字段id
     * 
     * @param formView 视图
     * @param properties 字段集合
     * @param aps 排序字段
     * @param currSort 当前子树
     * @param entityType 实体
     * @param isNeedPrimaryKey 是否需要添加主键字段
     */
    private void getSortProperties(IFormView formView, List<IDataEntityProperty> properties, List<ControlAp<?>> aps,
            Set<String> currSort, EntityType entityType, boolean isNeedPrimaryKey) {
        // Reorders properties in place. First, each designer field control, in order, pulls the
        // property of the same name (or range fields keyed to it) into the next front slot by
        // swapping, so [c,a,b] with controls a, b becomes [a,b,c]. Then must-input field
        // properties move ahead. With a snapshot, the saved order is applied and new fields are
        // recorded. Finally the primary key, and pid for tree entries, go first unless the cached
        // template type is EXPT.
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
                // Range fields are looked up in dataRangeMap by the top entity name plus the field
                // name.
                IDataEntityType rootEntityType = prop.getParent();
                if (rootEntityType != null) {
                    while (rootEntityType.getParent() != null) {
                        rootEntityType = rootEntityType.getParent();
                    }
                    String propFullName = rootEntityType.getName() + "." + prop.getName();
                    if (dataRangeMap.containsKey(propFullName) && dataRangeMap.get(propFullName).equals(ap.getKey())) {
                        Collections.swap(properties, i, j++);
                    }
                }
            }
        }
        // 必填字段排在前面
        List<IDataEntityProperty> mustInputProps = new ArrayList<>();
        List<IDataEntityProperty> notMustInputProps = new ArrayList<>();
        for (IDataEntityProperty propertie : properties) {
            if(propertie instanceof FieldProp && ((FieldProp)propertie).isMustInput()){
                mustInputProps.add(propertie);
                continue;
            }
            notMustInputProps.add(propertie);
        }
        // A stable partition: must-input fields first, each side keeping its current order.
        mustInputProps.addAll(notMustInputProps);
        properties.clear();
        properties.addAll(mustInputProps);
        if (currSort != null) {
            sortPropertiesByDataMap(formView, properties, currSort, entityType);
            getNewPropMap(formView, properties, currSort, entityType);
        }
        // 非导出模板时在最前面添加主键字段
        if (isNeedPrimaryKey) {
            String templateType = formView.getPageCache().get("tmpltype");
            if (entityType != null && !"EXPT".equalsIgnoreCase(templateType)) {
                // 树形实体
                if(entityType instanceof TreeEntryType){
                    properties.add(0, entityType.getProperty(FIELD_PID));
                }
                // pid is inserted first, so the primary key ends up ahead of it.
                properties.add(0, entityType.getPrimaryKey());
            }
        }
    }
    
    /**
     * 将实体下字段按缓存顺序排序，同时处理日期段字段
     * @param formView
     * @param properties
     * @param currSort
     * @param entityType
     */
    private void sortPropertiesByDataMap(IFormView formView, List<IDataEntityProperty> properties, Set<String> currSort, EntityType entityType) {
        // Applies the snapshot order. For each snapshot key in turn, the property whose full key
        // matches is swapped into the next front slot. Full keys are "root.field", "main.id" for
        // the header primary key, "root.entry.id" for entry primary keys, and "parent.field" for
        // cross-bill fields. A primary key missing from the snapshot is inserted right after the
        // first key, which is normally the root entry.
        String rootEntityNumber = (String)formView.getPageCache().get("rootEntityNumber");
        int j = 0;
        List<String> currSortList = new ArrayList<>(currSort);
        if (currSortList.size() > 0) {
            // 缓存顺序中没有主键时补充主键
            String pkFullName = entityType.getName() + "." + entityType.getPrimaryKey().getName();
            // Entry primary keys carry the root entity name, for example "abc.entry1.id".
            if (!(entityType instanceof MainEntityType)) {
                pkFullName = rootEntityNumber + "." + pkFullName;
            }
            if (!currSortList.contains(pkFullName)) {
                currSortList.add(1, pkFullName);
            }
            if (entityType instanceof MainEntityType) {
                // Only the header group adds or removes cross-bill fields.
                handleAcrossedProperties(properties, rootEntityNumber);
            }
            for (String key : currSortList) {
                for (int i = 0; i < properties.size(); i++) {
                    IDataEntityProperty prop = properties.get(i);
                    String propFullName = prop.getName().equals(entityType.getPrimaryKey().getName()) ? pkFullName
                        : rootEntityNumber + "." + prop.getName();
                    // 已有缓存排序字段如果是跨单据字段，作特殊处理
                    String newProp = "";
                    if (prop.getParent() == null) {
                        newProp = entityType.getName() + "." + prop.getName();
                    } else {
                        newProp = prop.getParent().getName() + "." + prop.getName();
                    }
                    if (acrossPropMap.containsKey(rootEntityNumber)
                        && acrossPropMap.get(rootEntityNumber).containsKey(newProp)) {
                        propFullName = newProp;
                    }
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
     * 处理跨单据字段
     * 
     * @param properties 当前字段
     * @param rootEntityNumber 实体标识
     */
    private void handleAcrossedProperties(List<IDataEntityProperty> properties, String rootEntityNumber) {
        // Removes the cross-bill properties of other root entities from the list and appends those
        // of this root, skipping null values.
        for (Map.Entry<String, Map<String, IDataEntityProperty>> entry : acrossPropMap.entrySet()) {
            String entityNumber = entry.getKey();
            if (!StringUtils.equals(rootEntityNumber, entityNumber)) {
                // 非本单据的已选字段去除
                for (IDataEntityProperty property : entry.getValue().values()) {
                    properties.remove(property);
                }
            } else {
                // 本单据的已选字段补到属性中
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
     * 与缓存中已有的字段比较，记录新增加的字段
     * 
     * @param formView 表单
     * @param properties 当前实体下字段
     * @param currSort 缓存中已有的字段
     * @param entityType 当前实体
     */
    private void getNewPropMap(IFormView formView, List<IDataEntityProperty> properties, Set<String> currSort,
        EntityType entityType) {
        // Finds fields that are not in the snapshot. On the first snapshot key, every property is
        // put into newPropMap under its full key; then each snapshot key is removed. With
        // properties a, b, c and snapshot keys root.a and root.b, only root.c is left. The map
        // belongs to the instance, so it gathers new fields across all groups of one entity.
        List<String> currSortList = new ArrayList<>(currSort);
        if (currSortList.size() > 0) {
            boolean isNewPropMap = false;
            for (String key : currSortList) {
                for (int i = 0; i < properties.size(); i++) {
                    IDataEntityProperty prop = properties.get(i);
                    String propFullName = setPropFullName(formView, entityType, prop);
                    // 首轮将所有字段放入map
                    if (!isNewPropMap && !newPropMap.containsKey(propFullName)) {
                        newPropMap.put(propFullName, prop);
                    }
                }
                isNewPropMap = true;
                // 缓存中已有的字段不是新字段
                if (newPropMap.containsKey(key)) {
                    newPropMap.remove(key);
                }
            }
        }
        
    }
    
    /**
     * 构造属性名称
     * @param formView 表单
     * @param entityType 实体
     * @param prop 属性
     * @return 字段名称
     */
    private String setPropFullName(IFormView formView, EntityType entityType, IDataEntityProperty prop) {
        // Builds the full key used for snapshot lookups: "main.id" for the header primary key,
        // "root.entry.id" for an entry's primary key, and "root.field" for every other field,
        // whatever group it is in. Depends on rootEntityNumber being in the page cache.
        String rootEntityNumber = (String)formView.getPageCache().get("rootEntityNumber");
        String pkFullName = entityType.getName() + "." + entityType.getPrimaryKey().getName();
        if (!(entityType instanceof MainEntityType)) {
            pkFullName = rootEntityNumber + "." + pkFullName;
        }
        String propFullName = prop.getName().equals(entityType.getPrimaryKey().getName()) ? pkFullName
            : rootEntityNumber + "." + prop.getName();
        return propFullName;
    }
    
    /**
     * 构建单据实体/字段树
     * 
     * @param view 业务表单
     * @param parameter 查询条件
     * @param isShowId 是否显示id
     * @param val 标识
     * @param isImport 是否导入模板
     * @param filter 模板选择数据实体时的过滤
     * @return 字段节点树
     */
    public static TreeNode buildBillTreeNodes(IFormView view, QueryEntityTreeBuildParameter parameter, boolean isShowId, String val, boolean isImport, List<String> filter) {
        // 主实体
        MainEntityType mainType = parameter.getMainType();
        // Builds a picker tree. It holds the bill node, whose id is the main name plus val; a
        // bill-head node with the header's reference fields and an optional id node; the entry
        // nodes; and then the nodes from query entities. Query nodes whose parent id matches
        // another query node are nested under it, and the rest are re-parented to the bill node.
        TreeNode billNode = new TreeNode("", mainType.getName() + val, mainType.getDisplayName().toString());
        billNode.setIsOpened(true);
        // 添加实体下字段
        List<TreeNode> fldNodes = buildFldTreeNodes(view, parameter, isShowId, isImport, filter);
        Map<String, TreeNode> nodeMap = new HashMap<>(16);
        for (TreeNode node : fldNodes) {
            nodeMap.put(node.getId(), node);
        }
        // 单据头
        TreeNode entityNode = new TreeNode(mainType.getName(), mainType.getName() + "billhead",
                ResManager.loadKDString("单据头", HiesCommonRes.TemplateEntityFieldUtil_0.resId(), "hrmp-hies-common"));
        entityNode.setIsOpened(false);
        if (isShowId) {
            TreeNode idNode = new TreeNode(mainType.getName(), mainType.getName() + ".id", "id");
            entityNode.addChild(idNode);
        }
        List<TreeNode> entryNodes = buildEntryFldRefPropNodes(view, mainType, null, null, billNode, mainType.getName(),
                parameter.isDynamicText(), isShowId, filter);
        List<TreeNode> refNodes = buildBDFldRefPropNodes(view, mainType, null, null, billNode, mainType.getName(),
                parameter.isDynamicText(), isShowId, isImport, filter);
        entityNode.addChildren(refNodes);
        billNode.addChild(entityNode);
        billNode.addChildren(entryNodes);
        // 添加树
        TreeNode parentNode;
        for (TreeNode node3 : fldNodes) {
            parentNode = nodeMap.get(node3.getParentid());
            if (parentNode == null) {
                node3.setParentid(billNode.getId());
                billNode.addChild(node3);
            } else {
                parentNode.addChild(node3);
            }
        }
        return billNode;
    }

    /**
     * 构建实体字段
     * 
     * @param view 当前表单
     * @param parameter 查询条件
     * @param isShowId 是否显示id
     * @param isImport 是否导入
     * @param filter 模板选择数据实体时的过滤
     * @return 字段构造完成集合
     */
    public static List<TreeNode> buildFldTreeNodes(IFormView view, QueryEntityTreeBuildParameter parameter, boolean isShowId, boolean isImport, List<String> filter) {
        // Builds nodes for the children of the first query entity in the parameter. Each child
        // gets an entity node under the first entity's alias, an optional id node, its base data
        // field nodes and its entry nodes. The first item is then removed and the method recurses,
        // so every item is visited, but the parameter list is left holding only its last item.
        List<TreeNode> nodes = new ArrayList<>();
        // 主实体
        MainEntityType mainType = parameter.getMainType();
        // 实体直属的字段
        List<TreeNode> entityFldNodes = new ArrayList<>();
        if (parameter.getQueryEntityList() != null) {
            //如果查询实体不为空
            List<QueryEntityTreeNode> queryChildEntityList = ((QueryEntityTreeNode) parameter.getQueryEntityList().get(0)).getChildList();
            if (queryChildEntityList != null) {
                for (QueryEntityTreeNode queryEntityTreeNode : queryChildEntityList) {
                    MainEntityType queryentityType = (MainEntityType) EntityMetadataCache.getDataEntityType(queryEntityTreeNode.getEntityNumber());
                    //for循环查询实体
                    TreeNode queryentityNode = new TreeNode(((QueryEntityTreeNode) parameter.getQueryEntityList().get(0)).getEntityAlias(), queryEntityTreeNode.getEntityAlias(), queryentityType.getDisplayName().toString());
                    entityFldNodes.add(queryentityNode);
                    TreeNode entityNode = new TreeNode(queryEntityTreeNode.getEntityAlias(), queryEntityTreeNode.getEntityAlias() + "billhead",
                            ResManager.loadKDString("单据头", HiesCommonRes.TemplateEntityFieldUtil_0.resId(), "hrmp-hies-common"));
                    entityNode.setIsOpened(false);
                    List<TreeNode> entryNodes = buildEntryFldRefPropNodes(view, queryentityType, null, null, queryentityNode, queryEntityTreeNode.getEntityAlias(),
                            parameter.isDynamicText(), isShowId, filter);
                    // 基础资料中的字段直属
                    List<TreeNode> refNodes = buildBDFldRefPropNodes(view, queryentityType, null, null, queryentityNode, queryEntityTreeNode.getEntityAlias(),
                        parameter.isDynamicText(), isShowId, isImport, filter);
                    if (isShowId) {
                        TreeNode idNode = new TreeNode(queryentityType.getName(), queryentityType.getName() + ".id", "id");
                        entityFldNodes.add(idNode);
                    }
                    if (refNodes.size() > 0) {
                        entityFldNodes.addAll(refNodes);
                    }
                    if (entryNodes.size() > 0) {
                        entityFldNodes.addAll(entryNodes);
                    }
                }
            }
        }
        nodes.addAll(entityFldNodes);
        if (parameter.getQueryEntityList() != null && parameter.getQueryEntityList().size() > 1) {
            // 有下级实体
            parameter.getQueryEntityList().remove(0);
            List<TreeNode> nextNodes = buildFldTreeNodes(view, parameter, isShowId, isImport, filter);
            nodes.addAll(nextNodes);

        }
        return nodes;
    }

    /**
     * 构造单据实体下分录字段树
     * @param bdType 基础资料类型
     * @param matchedProperty 属性
     * @param matchedClassType 类型
     * @param bdFldNode 当前节点
     * @param prefix 基础资料实体+属性
     * @return 实体、子实体、字段树
     */
    private static List<TreeNode> buildEntryFldRefPropNodes(IFormView view, MainEntityType bdType, IDataEntityProperty matchedProperty,
            Class<?> matchedClassType, TreeNode bdFldNode, String prefix, boolean isDynamicText, boolean isShowId, List<String> filter) {
        // Returns entry nodes only when a filter is given; with an empty filter every property is
        // skipped and the list stays empty. For each entry owned directly by the entity, it keeps
        // the fields that pass getValidProperties with import features, orders them by the
        // designer, and adds one child node per field. An entry with no valid field ends the scan,
        // returning the nodes gathered so far.
        List<TreeNode> refNodes = new ArrayList<>();
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bdType.getName());
        // 通过属性及对应关系构建字段节点
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        TreeNode entityNode;
        String name;
        TemplateEntityFieldUtil templateEntityFieldUtil = TemplateEntityFieldUtil.newInstance();
        for (IDataEntityProperty property : properties) {
            if (CollectionUtils.isNotEmpty(filter)) {
                if (!(property instanceof EntryProp)) {
                    continue;
                }
                // 添加实体
                EntryProp entryProp = (EntryProp)property;
                if (!Objects.equals(entryProp.getParent().getName(), dataEntityType.getName())) {
                    continue;
                }
                IDataEntityType entryEntitytype = entryProp.getItemType();

                // 对字段进行过滤
                List<EntityItem<?>> newItems = filterEntityItems(bdType, Boolean.TRUE);
                DataEntityPropertyCollection entryProperties = entryEntitytype.getProperties();
                List<IDataEntityProperty> validProperties = getValidProperties(newItems, entryProperties, filter);
                // 对字段进行排序
                List<ControlAp<?>> aps = TemplateEntityFieldUtil.newInstance().getFormMetadata(bdType.getName());
                TemplateEntityFieldUtil.newInstance().getSortProperties(view, validProperties, aps, null, bdType, false);

                if (CollectionUtils.isEmpty(validProperties)) {
                    return refNodes;
                }
                // 分录节点
                entityNode = new TreeNode(bdFldNode.getId(), prefix + "." + property.getName(),
                        property.getDisplayName().toString());
                entityNode.setIsOpened(false);

                // Entry field node ids have the form prefix.entry.field.
                String prefixEntrty = prefix + "." + property.getName();
                for (IDataEntityProperty entryProperty : validProperties) {
                    String entryPropertyName = entryProperty.getName();
                    if ("id".equals(entryPropertyName) || "seq".equals(entryPropertyName)
                            || (entryPropertyName.endsWith("_id") && entryProperty instanceof LongProp)
                            || !(entryProperty instanceof IFieldHandle) || ((IFieldHandle)entryProperty).isSysField()
                            || (property instanceof CreateDateProp || property instanceof ModifyDateProp || property instanceof CreaterProp || property instanceof ModifierProp)
                            || !templateEntityFieldUtil.isPropertyImport(newItems, entryProperty)) {
                        continue;
                    }

                    name = entryProperty.getName();
                    if (CollectionUtils.isNotEmpty(filter) && filter.contains(name) || entryProperty instanceof EntryProp) {
                        // 实体不支持多级分录
                        continue;
                    }

                    // entity.field
                    TreeNode fldNode =
                            TemplateEntityFieldUtil.buildFldTreeNode(entryProperty, matchedProperty, matchedClassType, entityNode, prefixEntrty, isDynamicText);
                    // Base data fields that did not match still get a default node.
                    if (entryProperty instanceof BasedataProp) {
                        if (fldNode == null) {
                            // 可以作为缺省字段
                            fldNode = TemplateEntityFieldUtil.buildFldTreeNode(entryProperty, null, null, entityNode, prefixEntrty, isDynamicText);
                        }
                        BasedataProp bdProp2 = (BasedataProp)entryProperty;
                        MainEntityType bdType2 = (MainEntityType)bdProp2.getComplexType();
                        String prefix2 = prefixEntrty + "." + entryProperty.getName();
                        // 添加分录基础资料字段树
                        entityNode.addChild(fldNode);
                    } else {
                        if (fldNode != null) {
                            entityNode.addChild(fldNode);
                        }
                    }
                }
                refNodes.add(entityNode);
            }
        }
        return refNodes;
    }

    /**
     * 通过实体下字段集合匹配分录实体字段
     * @param newItems 实体下字段
     * @param entryProperties 分录实体下字段
     * @return 过滤以外有效字段
     */
    private static List<IDataEntityProperty> getValidProperties(List<EntityItem<?>> newItems, List<IDataEntityProperty> entryProperties, List<String> filter) {
        // Keeps entry fields that can be imported. It drops id, seq, long "_id" fields, non-field
        // and system properties, creator, modifier, create and modify date fields, and any name in
        // the filter.
        TemplateEntityFieldUtil templateEntityFieldUtil = TemplateEntityFieldUtil.newInstance();
        List<IDataEntityProperty> properties = Lists.newArrayListWithExpectedSize(entryProperties.size());
        for (IDataEntityProperty entryProperty : entryProperties) {
            String entryPropertyName = entryProperty.getName();
            if ("id".equals(entryPropertyName) || "seq".equals(entryPropertyName)
                    || (entryPropertyName.endsWith("_id") && entryProperty instanceof LongProp)
                    || !(entryProperty instanceof IFieldHandle) || ((IFieldHandle)entryProperty).isSysField()
                    || !templateEntityFieldUtil.isPropertyImport(newItems, entryProperty) || entryProperty instanceof CreateDateProp || entryProperty instanceof ModifyDateProp
                    || entryProperty instanceof CreaterProp || entryProperty instanceof ModifierProp) {
                continue;
            }
            String name = entryProperty.getName();
            if (CollectionUtils.isNotEmpty(filter) && filter.contains(name)) {
                continue;
            }
            properties.add(entryProperty);
        }
        return properties;
    }

    /**
     * Only text, base data and multilingual text properties may appear in the unfiltered picker.
     */
    private static Boolean isIncludeField(IDataEntityProperty entryProperty) {
        return entryProperty instanceof TextProp || entryProperty instanceof BasedataProp
                || entryProperty instanceof MuliLangTextProp;

    }

    /**
     * 构造基础资料属性下分录或基础资料字段树
     * 
     * @param bdType 基础资料实体
     * @param matchedProperty 属性
     * @param matchedClassType 类型
     * @param bdFldNode 当前节点
     * @param prefix 实体属性
     * @param isShowId 是否显示id
     * @param isImport 是否导入
     * @param filter 模板选择数据实体时的过滤
     * @return 当前字段属性值
     */
    private static List<TreeNode> buildBDFldRefPropNodes(IFormView view, MainEntityType bdType, IDataEntityProperty matchedProperty,
            Class<?> matchedClassType, TreeNode bdFldNode, String prefix, boolean isDynamicText, boolean isShowId, boolean isImport, List<String> filter) {
        // Builds nodes for the fields of a base data or bill entity, in designer and must-input
        // order. Without a filter, it keeps only allowed non-system text, base data or
        // multilingual fields that have a database alias. Base data fields then recurse into their
        // referenced entity with the prefix extended, as in "abc.org" then "abc.org.name". With a
        // filter, key, system and audit fields and filtered names are dropped, and there is no
        // recursion.
        List<EntityItem<?>> entityItems = filterEntityItems(bdType, isImport);
        List<TreeNode> refNodes = new ArrayList<>();
        List<IDataEntityProperty> properties = Lists.newArrayList(bdType.getFields().values());
        // 对字段进行排序
        List<ControlAp<?>> aps = TemplateEntityFieldUtil.newInstance().getFormMetadata(bdType.getName());
        TemplateEntityFieldUtil templateEntityFieldUtil = TemplateEntityFieldUtil.newInstance();
        templateEntityFieldUtil.getSortProperties(view, properties, aps, null, bdType, false);
        List<EntityItem<?>> newItems = filterEntityItems(bdType, isImport);
        for (IDataEntityProperty property : properties) {
            if (CollectionUtils.isEmpty(filter)) {
                if (!(property instanceof IFieldHandle) || ((IFieldHandle) property).isSysField() || StringUtils.isBlank(property.getAlias())) {
                    continue;
                }
                if (!TemplateEntityFieldUtil.isIncludeField(property)) {
                    continue;
                }
            } else {
                String propertyName = property.getName();
                if ("id".equals(propertyName) || "seq".equals(propertyName)
                        || (propertyName.endsWith("_id") && property instanceof LongProp)
                        || !(property instanceof IFieldHandle) || ((IFieldHandle)property).isSysField()) {
                    continue;
                }
                if (property instanceof CreateDateProp || property instanceof ModifyDateProp
                        || property instanceof CreaterProp || property instanceof ModifierProp) {
                    continue;
                }
            }

            // 过滤无权限字段
            if (!templateEntityFieldUtil.isPropertyImport(newItems, property)) {
                continue;
            }
            String name = property.getName();

            if (CollectionUtils.isNotEmpty(filter) && filter.contains(name)) {
                continue;
            }

            boolean existProp = false;
            if (CollectionUtils.isEmpty(filter)) {
                for (EntityItem<?> entityItem : entityItems) {
                    if (property.getName().equals(entityItem.getKey())) {
                        existProp = true;
                    }
                }
                if (!existProp) {
                    continue;
                }
            }

            if (property instanceof EntryProp) {
                // 实体不支持多级分录
                continue;
            }
            // entity.field
            TreeNode fldNode =
                    TemplateEntityFieldUtil.buildFldTreeNode(property, matchedProperty, matchedClassType, bdFldNode, prefix, isDynamicText);
            // 如果是基础资料，则继续下级搜索
            if (property instanceof BasedataProp) {
                if (fldNode == null) {
                    // 可以作为缺省字段
                    fldNode = TemplateEntityFieldUtil.buildFldTreeNode(property, null, null, bdFldNode, prefix, isDynamicText);
                }
                BasedataProp bdProp2 = (BasedataProp)property;
                MainEntityType bdType2 = (MainEntityType)bdProp2.getComplexType();
                String prefix2 = prefix + "." + property.getName();
                // A base data field without a referenced entity type gets no node.
                if (bdType2 != null) {
                    if (CollectionUtils.isEmpty(filter)) {
                        List<TreeNode> refNodes2 = buildBDFldRefPropNodes(view, bdType2, matchedProperty, matchedClassType, fldNode, prefix2, isDynamicText, isShowId, isImport, filter);
                        if (refNodes2.size() > 0) {
                            fldNode.addChildren(refNodes2);
                        }
                    }
                    // 当前属性节点
                    refNodes.add(fldNode);
                }
            } else {
                if (fldNode != null) {
                    refNodes.add(fldNode);
                }
            }

        }
        return refNodes;
    }

    /**
     * 构造字段树中字段值结构
     * 
     * @param prop 属性
     * @param matchedProperty 匹配属性，输入为空时，返回所有属性
     * @param matchedClassType 匹配属性类型
     * @param parentNode 上级节点
     * @param prefix 父级属性
     * @param isDynamicText
     * @return 字段树字段值树形结构
     */
    private static TreeNode buildFldTreeNode(IDataEntityProperty fldProperty, IDataEntityProperty matchedProperty,
            Class<?> matchedClassType, TreeNode parentNode, String prefix, boolean isDynamicText) {
        // Returns null when the property fails the type match. The node id is prefix.field, or
        // just the field name when the prefix is blank, and it is wrapped in braces for dynamic
        // text, as in "{abc.name}".
        TreeNode fldNode = null;
        boolean isMatch = isMatchType(fldProperty, matchedProperty, matchedClassType);
        DynamicProperty prop = (DynamicProperty)fldProperty;
        // 类型匹配
        if (isMatch && prop != null) {
            String fldNodeName;
            String fullPropName = StringUtils.isBlank(prefix) ? prop.getName() : prefix + "." + prop.getName();

            String fldNodeId = fullPropName;
            if (isDynamicText) {
                fldNodeId = "{" + fullPropName + "}";
            }

            fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
            fldNode = new TreeNode(parentNode.getId(), fldNodeId, fldNodeName);
            fldNode.setIsOpened(false);
        }
        return fldNode;
    }

    /**
     * 类型是否匹配
     * @param fldProperty 属性
     * @param matchedProperty 标识
     * @param matchedClassType 类型
     * @return 类型是否匹配
     */
    private static boolean isMatchType(IDataEntityProperty fldProperty, IDataEntityProperty matchedProperty, Class<?> matchedClassType) {
        // With neither a class nor a property given, every field matches. A base data property
        // matches fields from the same master, and other properties match fields that are
        // instances of their class.
        boolean isMatch = true;
        if (matchedClassType != null && !matchedClassType.isInstance(fldProperty)) {
            isMatch = false;
        }
        if (matchedProperty != null) {
            if (matchedProperty instanceof BasedataProp) {
                if (!((BasedataProp)matchedProperty).isFromSampleMaster(fldProperty)) {
                    isMatch = false;
                }
            } else if (!matchedProperty.getClass().isInstance(fldProperty)) {
                isMatch = false;
            }
        }
        return isMatch;
    }

    /**
     * 构建基础资料引用型导入格式配置信息
     * 
     * @param entityName 实体标识
     * @return 引用型字段详细配置 exampl:{msg:{val:"number",canEdit:true},status:{val:"name",canEdit:true}}
     */
    public static Map<String, Map<String, Object>> getImportF7BdFormatConfig(String entityName) {
        // Collects the import format config of every reference field in every entity of the main
        // entity, keyed by field name only; when two entities share a field name, the one visited
        // later wins.
        Map<String, Map<String, Object>> ret = Maps.newHashMapWithExpectedSize(16);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
        // 各实体下字段
        for (Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
            entry.getValue().getFields().values().forEach(fldProperty -> {
                Map<String, Object> imptFormatConfig = getImptInitF7BdFormatConfig(fldProperty);
                if (imptFormatConfig != null) {
                    ret.put(fldProperty.getName(), imptFormatConfig);
                }
            });
        }
        return ret;
    }
    
    /**
     * 构建基础资料引用型导出格式配置信息
     * 
     * @param entityName 实体标识
     * @return 引用型字段详细配置 {msg:{val:"number,name"},status:{val:"id"}}
     */
    public static Map<String, Map<String, Object>> getExportF7BdFormatConfig(String entityName) {
        // The export counterpart, keyed the same way.
        Map<String, Map<String, Object>> ret = Maps.newHashMapWithExpectedSize(16);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
        for (Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
            entry.getValue().getFields().values().forEach(fldProperty -> {
                Map<String, Object> imptFormatConfig = getExptInitF7BdFormatConfig(fldProperty);
                if (imptFormatConfig != null) {
                    ret.put(fldProperty.getName(), imptFormatConfig);
                }
            });
        }
        return ret;
    }
    
    public static Map<String, Object> getImptInitF7BdFormatConfig(IDataEntityProperty field) {
        return getInitF7BdFormatConfig(field, TemplateTypeEnum.IMPT.getCode());
    }
    
    public static Map<String, Object> getExptInitF7BdFormatConfig(IDataEntityProperty field) {
        return getInitF7BdFormatConfig(field, TemplateTypeEnum.EXPT.getCode());
    }

    /**
     * 获取基础资料引用型字段详细配置
     * 
     * @param field 引用型字段
     * @param type 模板类型
     * @return 基础资料引用型字段详细配置，非基础资料字段返回null
     */
    public static Map<String, Object> getInitF7BdFormatConfig(IDataEntityProperty field, String type) {
        // For base data fields, builds the default reference format from the main properties of
        // the referenced type; other fields get null. Import: val is "number", else "name", else
        // "id", and canEdit is true only when number and name both exist and differ ignoring case.
        // Export: "number,name" when both exist, the number alone when it exists alone or equals
        // the name, and "id" when neither exists. For example, main properties "number" and "name"
        // give import {val:number, canEdit:true} and export "number,name".
        Map<String, Object> retMap = Maps.newHashMapWithExpectedSize(3);
        Map<String, Object> bdMainProp = null;
        if (field instanceof IBasedataField) {
            BasedataEntityType bdtype = (BasedataEntityType)((IBasedataField)field).getComplexType();
            bdMainProp = MethodUtil.getBdMainProp(bdtype.getName());
            String retNumber = (String)bdMainProp.get("number");
            String retName = (String)bdMainProp.get("name");
            if (TemplateTypeEnum.IMPT.getCode().equalsIgnoreCase(type)) {
                retMap.put("canEdit", false);
                // 优先number，name，再id
                if (StringUtils.isNotEmpty(retNumber)) {
                    retMap.put("val", "number");
                } else if (StringUtils.isNotEmpty(retName)) {
                    retMap.put("val", "name");
                } else {
                    retMap.put("val", "id");
                }
                if (StringUtils.isNotEmpty(retNumber) && StringUtils.isNotEmpty(retName)) {
                    if (!retNumber.equalsIgnoreCase(retName)) {
                        retMap.put("canEdit", true);
                    }
                }
            } else if (TemplateTypeEnum.EXPT.getCode().equalsIgnoreCase(type)) {
                // 获取编码和名称
                String val = "";
                if (StringUtils.isNotEmpty(retNumber)) {
                    val = retNumber;
                }
                if (StringUtils.isNotEmpty(retName)) {
                    val += "," + retName;
                }
                if (StringUtils.isEmpty(retNumber) && StringUtils.isEmpty(retName)) {
                    val = "id";
                }
	            if (StringUtils.isNotEmpty(retNumber)) {
		            if (retNumber.equalsIgnoreCase(retName)) {
			            val = retNumber;
		            }
	            }
                retMap.put("val", val);
            }
            return retMap;
        }
        return null;
    }
    
    /**
     * 初始化基础资料引用型配置
     * 
     * @param entityFieldContext 字段上下文
     * @param fldProperty 字段属性
     * @param row 字段树行
     */
    private static void initBdFormatConfig(EntityFieldContext entityFieldContext, IDataEntityProperty fldProperty, int row) {
        // Non-reference fields are skipped, and the hies_diaetplconf form caches the reference
        // first. Both format columns start locked; resetCustomStyles may unlock them later. A
        // value already on the row, from the database or the cache, is kept; otherwise the default
        // import or export format is written. Outside hies_diaetplconf, the export column shows
        // display names while exptattrtemp keeps the keys.
        if (!(fldProperty instanceof IBasedataField)) {
            return;
        }
        IDataModel model = entityFieldContext.getModel();
        IFormView view = entityFieldContext.getView();
        boolean isParentModel = entityFieldContext.getView().getEntityId().equalsIgnoreCase("hies_diaetplconf");
        if(isParentModel){
            // 缓存引用关系（引用字段和字段）的关系
            TemplateExportAttrUtil.cacheRefProps(entityFieldContext.getModel(), entityFieldContext.getEntityNumber(), fldProperty, entityFieldContext.getView());
        }
        // 先设置为不可编辑
        view.setEnable(false, row, "imptattr", "exptattr");
        if (entityFieldContext.isImportFlag()) {
            // 已经存在（从数据库或者缓存反显的情况），则不再赋初始值
            if (StringUtils.isNotBlank(model.getValue("imptattr", row))) {
                return;
            }
            Map<String, Object> imptFormatConfig = getImptInitF7BdFormatConfig(fldProperty);
            if(imptFormatConfig != null){
                model.setValue("imptattr", imptFormatConfig.get("val"), row);
            }
        } else {
            // 已经存在（从数据库或者缓存反显的情况），则不再赋初始值
            if (StringUtils.isNotBlank(model.getValue("exptattr", row))) {
                return;
            }
            Map<String, Object> exptFormatConfig = getExptInitF7BdFormatConfig(fldProperty);
            if (exptFormatConfig != null) {
                String val = (String)exptFormatConfig.get("val");
                if (isParentModel) {
                    model.setValue("exptattr", val, row);
                } else {
                    List<String> lists = Arrays.asList(StringUtils.split(val, ","));
                    String displayName = TemplateExportAttrUtil.getExportPropsDisplayName(entityFieldContext.getEntityNumber(), view, lists, row);
                    model.setValue("exptattrtemp", val, row);
                    model.setValue("exptattr", displayName , row);
                }
            }
        }
    }
    
    /**
     * 构建用户表字段树结构
     * 构造实体属性节点
     * 
     * @param properties 实体、子实体、字段聚集
     * @param entityNode 字段树根结构
     */
    private static void buildEntryFieldTreeNode(List<IDataEntityProperty> properties, TreeNode entityNode, String searchText) {
        // Adds one node per property under entityNode, with id entityNode id plus "." plus the
        // property name and label "display(id)". A blank search text keeps every property;
        // otherwise only labels containing the text, ignoring case, are kept.
        List<TreeNode> childrenNode = Lists.newArrayListWithExpectedSize(properties.size());
        for (IDataEntityProperty property : properties) {
            String fldNodeName;
            DynamicProperty prop = (DynamicProperty)property;
            fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
            String fldNodeId = entityNode.getId() + "." + property.getName();
            isMustInputField(property);
            if (StringUtils.isBlank(searchText)) {
                TreeNode treeNode = new TreeNode(entityNode.getId(), fldNodeId, fldNodeName + "(" + fldNodeId + ")");
                treeNode.setIsOpened(true);
                childrenNode.add(treeNode);
                continue;
            }
            if (StringUtils.containsIgnoreCase(fldNodeName, searchText)) {
                TreeNode treeNode = new TreeNode(entityNode.getId(), fldNodeId, fldNodeName + "(" + fldNodeId + ")");
                treeNode.setIsOpened(true);
                childrenNode.add(treeNode);
            }
        }
        entityNode.addChildren(childrenNode);
    }

    /**
     * 构造字段树的根结构
     * 
     * @return 根节点
     */
    public static TreeNode buildRootNode() {
        // Creates the opened root of the picker tree, with a fixed id and the localized "all"
        // label.
        String rootName =
            ResManager.loadKDString("全部", HiesCommonRes.TemplateEntityFieldUtil_10.resId(), "hrmp-hies-common");
        TreeNode rootNode = new TreeNode("", "1010", rootName, true);
        rootNode.setIsOpened(true);
        return rootNode;
    }

    /**
     * 单据类型是否为IHR端，且无其它实体维度数据时，是否显示人员虚拟实体数据
     * IHR端 && 无其它需要额外提醒的实体维度数据
     * 
     * @param view 当前表单视图
     * @return 无额外引用人员信息实体时，是否显示虚拟实体
     */
    public static boolean isShowVirEntity(IFormView view) {
        // True only for entity type "SE" when no query entity is set or the query entity has the
        // same number as the main entity. The main entity must be set.
        IDataModel model = view.getModel();
        boolean isEntityTypeSE = "SE".equals(model.getValue("entitytype"));
        DynamicObject mainDyObj = (DynamicObject)model.getValue("entity");
        String mainEntityNumber = mainDyObj.getString("number");
        DynamicObject mainQueryDyObj = (DynamicObject)model.getValue("queryentity");
        if (ObjectUtils.isEmpty(mainQueryDyObj)) {
            return isEntityTypeSE;
        }
        boolean isNormalEntity = mainEntityNumber.equals(mainQueryDyObj.getString("number"));
        return isEntityTypeSE && isNormalEntity;
    }
    
}
