/*
 * Reads a virtual entity (search object) configuration and turns it into business objects. The
 * configuration is stored across four entities: the header, its join entities, its query fields,
 * and its entity relations with their join conditions. A lazily created singleton holds one
 * HRBaseServiceHelper per entity. The load methods pick child rows whose "virentitycfg" reference
 * equals a config id, and the queryAndAssemble methods map those rows to ObjJoinEntity,
 * ObjQueryField and ObjEntityRelation objects, sorting some of the lists. Static helpers keep
 * assembled query fields as JSON in a form's page cache and fill missing control types from entity
 * metadata, reading each entity's metadata once per call.
 */
package kd.hr.hies.common.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.bo.ObjEntityRelation;
import kd.hr.hies.common.bo.ObjJoinEntity;
import kd.hr.hies.common.bo.ObjQueryField;
import kd.hr.hies.common.constant.VirEntityCfgConstants;

@ExcludeFromJacocoGeneratedReport
public class VirEntityCfgService implements VirEntityCfgConstants {

    private static final Log LOGGER = LogFactory.getLog(VirEntityCfgService.class);

    /**
     * Declared volatile so that a thread reading a non-null reference in getInstance also sees the
     * helpers that the constructor assigned.
     */
    private static volatile VirEntityCfgService service = null;

    /**
     * Each helper stays bound to one entity for the singleton's lifetime and is shared by every
     * caller of getInstance. The three child helpers are always filtered on the virentitycfg
     * reference.
     */
    private final HRBaseServiceHelper searchObjectHelper;
    private final HRBaseServiceHelper joinEntityHelper;
    private final HRBaseServiceHelper queryFieldHelper;
    private final HRBaseServiceHelper entityRelationHelper;

    private VirEntityCfgService() {
        this.searchObjectHelper = new HRBaseServiceHelper("hies_virentitycfg");
        this.joinEntityHelper = new HRBaseServiceHelper("hies_virobjjoinentity");
        this.queryFieldHelper = new HRBaseServiceHelper("hies_virobjqueryfield");
        this.entityRelationHelper = new HRBaseServiceHelper("hies_virobjentityrel");
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists. The inner
     * check stops two threads that both saw null from each building an instance.
     */
    public static VirEntityCfgService getInstance() {
        if (service == null) {
            synchronized (VirEntityCfgService.class) {
                if (service == null) {
                    service = new VirEntityCfgService();
                }
            }
        }
        return service;
    }

    public DynamicObject loadSearchObject(Long searchObjId) {
        return searchObjectHelper.loadSingle(searchObjId);
    }

    public boolean isExistsSearchObj(Long searchObjId) {
        return searchObjectHelper.isExists(searchObjId);
    }

    /**
     * Loads full join entity rows of one config in no particular order;
     * queryAndAssembleJoinEntities sorts them afterwards.
     */
    public DynamicObject[] loadJoinEntities(Long searchObjId) {
        QFilter[] qFilters = {new QFilter("virentitycfg", "=", searchObjId)};

        return joinEntityHelper.loadDynamicObjectArray(qFilters);
    }

    /**
     * Scans every config row with no filter and maps id to number. An empty table yields an empty
     * map, and a repeated id would keep the last number read.
     */
    public Map<Long, String> queryAllSearchObjNumMap() {
        DynamicObject[] dynamicObjects = searchObjectHelper.queryOriginalArray("id,number", new QFilter[]{});
        Map<Long, String> sobjIdNumberMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            sobjIdNumberMap.put(dynamicObject.getLong("id"), dynamicObject.getString("number"));
        }
        return sobjIdNumberMap;
    }

    public DynamicObject[] loadQueryFields(Long searchObjId) {
        QFilter[] qFilters = {new QFilter("virentitycfg", "=", searchObjId)};

        return queryFieldHelper.loadDynamicObjectArray(qFilters);
    }

    /**
     * Returns null rather than an empty array when qFilter is null, so callers must check.
     * Otherwise the config filter and qFilter are combined, and only the listed columns are
     * selected.
     */
    public DynamicObject[] queryFieldInfo(Long searchObjId, QFilter qFilter) {
        if (qFilter == null) return null;

        QFilter[] qFilters = {new QFilter("virentitycfg", "=", searchObjId), qFilter};

        return queryFieldHelper.query(
            "id,entitynumber,fieldalias,valuetype,complextype,controltype,fieldname", qFilters);
    }

    public DynamicObject[] loadEntityRelations(Long searchObjId) {
        QFilter[] qFilters = {new QFilter("virentitycfg", "=", searchObjId)};

        return entityRelationHelper.loadDynamicObjectArray(qFilters);
    }

    /**
     * Maps each join entity row to an ObjJoinEntity, deriving its parent path, tree level and
     * display name from the stored long number and alias. The result is sorted by long number.
     */
    public List<ObjJoinEntity> queryAndAssembleJoinEntities(Long searchObjId) {
        DynamicObject[] joinEntityCol = loadJoinEntities(searchObjId);

        List<ObjJoinEntity> joinEntities = Lists.newArrayListWithCapacity(joinEntityCol.length);
        for (DynamicObject joinEntityDy : joinEntityCol) {
            ObjJoinEntity joinEntity = new ObjJoinEntity();
            joinEntity.setId(joinEntityDy.getString("id"));
            // The virentitycfg reference is dereferenced directly, so each row must carry it.
            joinEntity.setVirEntityCfgId(joinEntityDy.getDynamicObject("virentitycfg").getString("id"));
            joinEntity.setType(joinEntityDy.getString("type"));
            String longNumber = joinEntityDy.getString("longnumber");
            joinEntity.setLongNumber(joinEntityDy.getString("longnumber"));
            // The parent is everything before the last "!". For example, "0!3!7" gets parent
            // "0!3", while "0", which has no "!", gets null.
            if (longNumber.contains("!")) {
                joinEntity.setParentLongNumber(longNumber.substring(0, longNumber.lastIndexOf("!")));
            } else {
                joinEntity.setParentLongNumber(null);
            }
            // The root "0" is level 0. Any other value is split on "!" and its level is the part
            // count minus one, so "0!3!7" splits into three parts and gets level 2.
            if (HRStringUtils.equals(longNumber, "0")) {
                // 根节点
                joinEntity.setLevel(0);
            } else {
                String[] longNumberSp = longNumber.split("!");
                joinEntity.setLevel(longNumberSp.length - 1);
            }
            joinEntity.setEntityNumber(joinEntityDy.getString("entitynumber"));
            joinEntity.setEntityAlias(joinEntityDy.getString("entityalias"));
            joinEntity.setEntityName(AnalyseObjectUtil.getLocaleString((OrmLocaleValue) joinEntityDy.getLocaleString("entityname")));
            // The alias is split on δ. When a second segment exists it is appended to the
            // localized entity name, so alias "xδ2" with name "Person" displays as "Person2"; any
            // segments after that are ignored.
            String[] split = joinEntity.getEntityAlias().split("\u03b4");
            if (split.length > 1) {
                joinEntity.setDisplayName(joinEntity.getEntityName().getLocaleValue() + split[1]);
            } else {
                joinEntity.setDisplayName(joinEntity.getEntityName().getLocaleValue());
            }

            joinEntities.add(joinEntity);
        }

        // Sorting is by plain string order, so a parent always sorts before its children because a
        // prefix compares lower. Siblings compare character by character, so "0!10" comes before
        // "0!2".
        return joinEntities.stream().sorted(Comparator.comparing(JoinEntityCommonBo::getLongNumber)).collect(Collectors.toList());
    }

    public List<ObjQueryField> queryAndAssembleQueryFields(Long searchObjId) {
        DynamicObject[] queryFieldCol = loadQueryFields(searchObjId);

        return assembleQueryFields(queryFieldCol);
    }

    /**
     * Entity names are fetched in one bos_entityobject query covering all distinct entity numbers,
     * not one query per row. Each row is then mapped, and the list is returned sorted by field
     * alias.
     */
    public List<ObjQueryField> assembleQueryFields(DynamicObject[] queryFieldCol) {
        List<ObjQueryField> queryFields = Lists.newArrayListWithCapacity(queryFieldCol.length);
        MainEntityTypeUtil entityTypeUtil = new MainEntityTypeUtil();
        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
        Set<String> entityNums = Arrays.stream(queryFieldCol).map(dy -> dy.getString("entitynumber")).collect(Collectors.toSet());
        DynamicObjectCollection entityDys = entityHelper.queryOriginalCollection("number, name", new QFilter[] {new QFilter("number", "in", entityNums)});

        // Each entity number must appear only once in the result, because Collectors.toMap throws
        // IllegalStateException on a duplicate key.
        Map<String, String> entityNumMap = entityDys.stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getString("name")));


        for (DynamicObject queryFieldDy : queryFieldCol) {
            ObjQueryField queryField = new ObjQueryField();
            queryField.setId(queryFieldDy.getString("id"));
            queryField.setVirEntityCfgId(queryFieldDy.getDynamicObject("virentitycfg").getString("id"));
            String entityNumber = queryFieldDy.getString("entitynumber");
            queryField.setEntityNumber(entityNumber);
            String fieldAlias = queryFieldDy.getString("fieldalias");
            if (!queryField.isVirtualEntityField()) {
                String nameSuffix = "";
                // The suffix runs from the first δ up to, but not including, the first '.'. For
                // example, "aδ2.name" gives "δ2", which is appended to the entity name. Any alias
                // containing δ must therefore also contain a '.' after it, or substring throws.
                if (fieldAlias.contains("\u03b4")) {
                    nameSuffix = fieldAlias.substring(fieldAlias.indexOf('\u03b4'), fieldAlias.indexOf('.'));
                }
                String entityName = entityNumMap.get(entityNumber);
                entityName = entityName + nameSuffix;
                queryField.setEntityName(entityName);
            }
            OrmLocaleValue fieldName = (OrmLocaleValue) queryFieldDy.getLocaleString("fieldname");
            queryField.setFieldName(AnalyseObjectUtil.getLocaleString(fieldName));
            queryField.setFieldAlias(fieldAlias);
            queryField.setFieldPath(queryFieldDy.getString("fieldpath"));

            String complexType = queryFieldDy.getString("complextype");
            queryField.setComplexType(complexType);
            queryField.setFieldNumber(queryFieldDy.getString("fieldnumber"));
            // Only base data fields get a base data number and pk type. Both are parsed from the
            // entity number and alias, reusing the one entityTypeUtil created for this call.
            if (AnalyseObjectUtil.isBaseDataType(complexType)) {
                Map<String, String> baseDataNumAndPkType = AnalyseObjectUtil.parseFieldAliasGetBaseDataNumAndPkType(entityNumber, fieldAlias, entityTypeUtil);
                queryField.setBaseDataNum(baseDataNumAndPkType.get("baseDataNum"));
                queryField.setBaseDataIdType(baseDataNumAndPkType.get("pkType"));
            }
            queryField.setValueType(queryFieldDy.getString("valuetype"));
            queryField.setControlType(queryFieldDy.getString("controltype"));
            queryField.setSysPresetFlag(queryFieldDy.getBoolean("issyspreset"));
            queryField.setEntityId(queryFieldDy.getString("entity"));

            // Read with get rather than getLocaleString and cast directly to OrmLocaleValue.
            OrmLocaleValue OriFieldName = (OrmLocaleValue) queryFieldDy.get("orifieldname");
            queryField.setOriFieldName(AnalyseObjectUtil.getLocaleString(OriFieldName));

            queryFields.add(queryField);
        }
        return queryFields.stream().sorted(Comparator.comparing(QueryFieldCommonBo::getFieldAlias)).collect(Collectors.toList());
    }

    /**
     * For a base data field with a dotted alias, keeps the last two segments, or the last three
     * when the third-from-last segment names a BasedataProp of the entity. For example,
     * "p.dept.org.name" gives "dept.org.name" if "dept" is such a prop, else "org.name".
     */
    private String getFieldShortNumber(String entityNumber, String fieldAlias, String fieldComplexType) {
        if (AnalyseObjectUtil.isBaseDataType(fieldComplexType) && fieldAlias.contains(".")) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            String[] aliasArr = fieldAlias.split("\\.");
            if (aliasArr.length > 2) {
                String parentFieldName = aliasArr[aliasArr.length - 3];
                IDataEntityProperty parentProp = dataEntityType.getAllFields().get(parentFieldName);
                if (parentProp instanceof BasedataProp) {
                    return aliasArr[aliasArr.length - 3] + "." + aliasArr[aliasArr.length - 2] + "." + aliasArr[aliasArr.length - 1];
                }
            }
            return aliasArr[aliasArr.length - 2] + "." + aliasArr[aliasArr.length - 1];
        } else {
            // Character code 46 is '.', so this returns the text after the last dot. An alias with
            // no dot gives lastIndexOf -1 and is returned whole.
            return fieldAlias.substring(fieldAlias.lastIndexOf(46) + 1);
        }
    }

    /**
     * Builds one ObjEntityRelation per relation row from its two referenced join entity rows plus
     * its join conditions. The list keeps load order and is not sorted.
     */
    public List<ObjEntityRelation> queryAndAssembleEntityRelations(Long searchObjId) {
        DynamicObject[] entityRelationCol = loadEntityRelations(searchObjId);

        List<ObjEntityRelation> entityRelations = Lists.newArrayListWithCapacity(entityRelationCol.length);
        for (DynamicObject entityRelationDy : entityRelationCol) {
            ObjEntityRelation entityRelation = new ObjEntityRelation();
            DynamicObject entityDy = entityRelationDy.getDynamicObject("entityid");
            DynamicObject joinEntityDy = entityRelationDy.getDynamicObject("joinentityid");
            entityRelation.setId(entityRelationDy.getString("id"));
            entityRelation.setVirEntityCfgId(entityRelationDy.getDynamicObject("virentitycfg").getString("id"));

            entityRelation.setEntityId(entityDy.getString("id"));
            entityRelation.setEntityNumber(entityDy.getString("entitynumber"));
            entityRelation.setEntityAlias(entityDy.getString("entityalias"));
            entityRelation.setJoinType(entityRelationDy.getString("jointype"));

            entityRelation.setJoinEntityId(joinEntityDy.getString("id"));
            entityRelation.setJoinEntityNumber(joinEntityDy.getString("entitynumber"));
            entityRelation.setJoinEntityAlias(joinEntityDy.getString("entityalias"));

            DynamicObjectCollection joinConditionCol = entityRelationDy.getDynamicObjectCollection("joinconditions");
            // A relation with no join conditions aborts the whole assembly with KDBizException, so
            // no partial list is returned.
            if (joinConditionCol.isEmpty()) {
                throw new KDBizException("search object join conditions is empty.");
            }
            List<JoinConditionBo> joinConditions = Lists.newArrayListWithCapacity(joinConditionCol.size());
            for (DynamicObject joinConditionDy : joinConditionCol) {
                JoinConditionBo joinCondition = new JoinConditionBo();
                joinCondition.setId(joinConditionDy.getString("id"));
                joinCondition.setLeftProp(joinConditionDy.getString("leftprop"));
                joinCondition.setCompareType(joinConditionDy.getString("comparetype"));

                String rightPropType = joinConditionDy.getString("rightproptype");
                joinCondition.setRightPropType(rightPropType);
                // Only the type "field" reads the right-hand property. Any other type, including
                // null, reads the literal value rightpropval, and the unused one of the two stays
                // unset.
                if (HRStringUtils.equals(rightPropType, "field")) {
                    joinCondition.setRightProp(joinConditionDy.getString("rightprop"));
                } else {
                    joinCondition.setRightPropVal(joinConditionDy.getString("rightpropval"));
                }

                joinCondition.setLogicType(joinConditionDy.getString("logictype"));
                joinConditions.add(joinCondition);
            }

            entityRelation.setConditions(joinConditions);
            entityRelations.add(entityRelation);
        }
        return entityRelations;
    }

    /**
     * Selects only entity number, field name and field path for query fields whose ids are in
     * pkValues.
     */
    public DynamicObject[] getSearchFieldByIds(Object[] pkValues) {
        return queryFieldHelper.query("entitynumber,fieldname,fieldpath", new QFilter[]{new QFilter("id", "in", pkValues)});
    }

    /**
     * Looks up the first hrcs_lbljoinentity row for the entity number. It returns true only when
     * that row's type is "main", and false when there is no row.
     */
    public boolean isTargetMainObject(String entityNumber) {
        HRBaseServiceHelper targetObjHelper = new HRBaseServiceHelper("hrcs_lbljoinentity");
        DynamicObject targetObjDy = targetObjHelper.queryOriginalOne("entitynumber, type",
                new QFilter[]{new QFilter("entityNumber", "=", entityNumber)});
        if (targetObjDy != null) {
            return HRStringUtils.equals(targetObjDy.getString("type"), "main");
        }
        return false;
    }

    /**
     * A config with this number must exist, because the query result is dereferenced without a
     * null check.
     */
    public Long getSearchObjId(String searchObjNumber) {
        DynamicObject dynamicObject = searchObjectHelper.queryOriginalOne(new QFilter("number", "=", searchObjNumber));
        return dynamicObject.getLong("id");
    }

    /**
     * This overload filters hrss_ObjJoinEntity by the search object's pk, while the one below
     * filters by its number through "searchobj.number". Both return the main entity's number, or
     * null when no main row is found.
     */
    public String querySearchObjMainEntity(Long searchObjPk) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrss_ObjJoinEntity");
        QFilter qFilter = new QFilter("searchobj", "=", searchObjPk);
        QFilter typeFilter = new QFilter("type", "=", "main");
        DynamicObject dynamicObject = serviceHelper.queryOriginalOne("entitynumber", new QFilter[]{qFilter, typeFilter});
        if (dynamicObject == null) {
            return null;
        }
        return dynamicObject.getString("entitynumber");
    }

    public String querySearchObjMainEntity(String searchObjNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrss_ObjJoinEntity");
        QFilter qFilter = new QFilter("searchobj.number", "=", searchObjNumber);
        QFilter typeFilter = new QFilter("type", "=", "main");
        DynamicObject dynamicObject = serviceHelper.queryOriginalOne("entitynumber", new QFilter[]{qFilter, typeFilter});
        if (dynamicObject == null) {
            return null;
        }
        return dynamicObject.getString("entitynumber");
    }

    /**
     * Queries one join entity row by its primary key through the join entity helper.
     */
    public DynamicObject getSearchJoinEntityById(Long pkvalue) {
        return joinEntityHelper.queryOne(pkvalue);
    }

    /**
     * 获得标签信息，onlyModleLabel 为 true 时只取类型为 10 的标签
     *
     * @param entityNumber 实体编码
     * @param onlyModleLabel 是否只取类型为 10 的标签
     * @return 标签ID到标签名称的映射
     */
    private static Map<Long, String> queryLabelInfo(String entityNumber, boolean onlyModleLabel) {
        Map<String, Object> labelObjRstMap = (Map<String, Object>) HRMServiceHelper.invokeBizService("hrmp", "hrcs",
                "IHRCSLabelService", "queryLabelObjectsByEntityNumber", new Object[]{entityNumber});
        // The response must carry a Boolean "success", since it is unboxed directly. On failure,
        // the service's "msg" becomes the exception text.
        boolean success = (Boolean) labelObjRstMap.get("success");
        if (!success) {
            throw new KDBizException((String) labelObjRstMap.get("msg"));
        }
        ArrayList<Map<String, Object>> resultList = (ArrayList<Map<String, Object>>) labelObjRstMap.get("resultList");
        LOGGER.info("queryLabelObjectsByEntityNumber resultList={}", resultList);

        Map<Long, String> labelInfoMap = new HashMap<>(16);
        for (Map<String, Object> resultMap : resultList) {
            Object labels = resultMap.get("labels");
            // Result entries without a "labels" list are skipped rather than failing.
            if (labels == null) {
                continue;
            }
            ArrayList<Map<String, Object>> labelList = (ArrayList<Map<String, Object>>) labels;
            for (Map<String, Object> objectMap : labelList) {
                String labelType = (String) objectMap.get("labelType");
                if (onlyModleLabel && !HRStringUtils.equals("10", labelType)) {
                    continue;
                }
                Long labelId = (Long) objectMap.get("labelId");
                Map<String, String> labelNameMap = (Map<String, String>) objectMap.get("labelName");
                // Only the "GLang" entry of the label name map is used, so a label lacking it maps
                // to null. A label id seen twice keeps the later name.
                String labelName = labelNameMap.get("GLang");
                labelInfoMap.put(labelId, labelName);
            }
        }
        return labelInfoMap;
    }

    /**
     * Serializes the whole list to JSON under the page cache key "queryFields". getPageCache
     * returns that raw JSON string, which callers must deserialize.
     */
    public static void putPageCache(IFormView view, List<ObjQueryField> queryFields) {
        view.getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFields));
    }

    public static String getPageCache(IFormView view) {
        return view.getPageCache().get("queryFields");
    }

    /**
     * Modifies the given list in place and fills only fields whose control type is empty, so
     * values already set are kept. The two maps live across the loop, so each entity's metadata is
     * read at most once per call.
     */
    public static void setFieldControlType(List<ObjQueryField> queryFieldBoList) {
        Map<String, EntityMetadata> entityMetadataMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> metadataNumberToIdMap = Maps.newHashMapWithExpectedSize(16);
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

        for (ObjQueryField queryFieldBo : queryFieldBoList) {
            if (HRStringUtils.isNotEmpty(queryFieldBo.getControlType())) {
                continue;
            }
            String entityNumber = queryFieldBo.getEntityNumber();
            MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
            // The return value is ignored. The call only fills the two maps, which
            // getFieldControlType then receives.
            getEntityMetadata(entityNumber, entityMetadataMap, metadataNumberToIdMap);
            String fieldControlType = AnalyseObjectUtil.getFieldControlType(mainEntityType, entityMetadataMap, metadataNumberToIdMap, queryFieldBo.getFieldAlias(), queryFieldBo.getComplexType(), mainEntityTypeUtil);
            queryFieldBo.setControlType(fieldControlType);
        }
    }

    /**
     * Two-level lookup: cached metadata by entity number first; failing that, the metadata id,
     * which is resolved through MetadataDao once and cached. The runtime metadata is then read by
     * that id and cached under the entity number.
     */
    private static EntityMetadata getEntityMetadata(String entityNum, Map<String, EntityMetadata> entityMetadataMap, Map<String, String> metadataNumberToIdMap) {
        EntityMetadata entityMetadata = entityMetadataMap.get(entityNum);
        if (entityMetadata == null) {
            String metadataId = metadataNumberToIdMap.get(entityNum);
            if (metadataId == null) {
                metadataId = MetadataDao.getIdByNumber(entityNum, MetaCategory.Entity);
                metadataNumberToIdMap.put(entityNum, metadataId);
            }
            entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(metadataId, MetaCategory.Entity);
            entityMetadataMap.put(entityNum, entityMetadata);
        }
        return entityMetadata;
    }
}
