/*
 * Persists the child rows of a virtual entity configuration inside the operation transaction, and
 * removes them when the configuration is deleted. On save, three JSON option variables carry the
 * submitted join entities, query fields and entity relations. Each list is merged with the rows
 * already stored for the configuration: matching rows are updated, new ones are created, and
 * stored rows that were not resubmitted are deleted. Join entities are saved first because
 * relations refer to the saved join entity primary keys, which they look up by alias. Query fields
 * also get generated field numbers that are unique per derived prefix.
 */
package kd.hr.hies.opplugin.web;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hies.common.bo.ObjEntityRelation;
import kd.hr.hies.common.bo.ObjJoinEntity;
import kd.hr.hies.common.bo.ObjQueryField;
import kd.hr.hies.common.constant.VirEntityCfgConstants;
import kd.hr.hies.common.util.VirEntityCfgService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Operation plugin bound to the virtual entity configuration; the child tables it writes all
 * reference the configuration through their virentitycfg column.
 */
@ExcludeFromJacocoGeneratedReport
public class VirEntityCfgOp extends HRDataBaseOp implements VirEntityCfgConstants {

    /**
     * Adds no validators of its own and keeps only the ones the parent registers.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        // Only the save and delete operation keys touch child rows; any other operation runs the
        // parent logic alone.
        if (HRStringUtils.equals(args.getOperationKey(), "save")) {
            save(args);
        } else if (HRStringUtils.equals(args.getOperationKey(), "delete")) {
            delete(args);
        }
    }

    private void save(BeginOperationTransactionArgs args) {
        // A missing option variable defaults to an empty string, which leaves the matching list
        // empty below, so every stored row of that kind is then deleted.
        String joinEntitiesStr = getOption().getVariableValue("joinEntities", "");
        String queryFieldsStr = getOption().getVariableValue("queryFields", "");
        String entityRelationsStr = getOption().getVariableValue("entityRelations", "");
        List<ObjJoinEntity> joinEntities = Collections.emptyList();
        List<ObjQueryField> queryFields = Collections.emptyList();
        List<ObjEntityRelation> entityRelations = Collections.emptyList();
        if (HRStringUtils.isNotEmpty(joinEntitiesStr)) {
            joinEntities = JSON.parseArray(joinEntitiesStr, ObjJoinEntity.class);
        }
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            queryFields = JSON.parseArray(queryFieldsStr, ObjQueryField.class);
        }
        if (HRStringUtils.isNotEmpty(entityRelationsStr)) {
            entityRelations = JSON.parseArray(entityRelationsStr, ObjEntityRelation.class);
        }

        // Only the first data entity is handled, so a save is expected to carry one configuration.
        DynamicObject searchObj = args.getDataEntities()[0];
        Map<Object, DynamicObject> joinEntityLoadMap = Collections.emptyMap();
        Map<Object, DynamicObject> queryFieldLoadMap = Collections.emptyMap();
        Map<Object, DynamicObject> entityRelationLoadMap = Collections.emptyMap();
        boolean fromDatabase = searchObj.getDataEntityState().getFromDatabase();
        // Stored child rows exist only for a configuration loaded from the database; they are
        // keyed by primary key so that submitted ids can be matched against them.
        if (fromDatabase) {
            VirEntityCfgService service = VirEntityCfgService.getInstance();
            DynamicObject[] joinEntityLoads = service.loadJoinEntities(searchObj.getLong("id"));
            joinEntityLoadMap = Arrays.stream(joinEntityLoads).collect(
                    Collectors.toMap(DataEntityBase::getPkValue, dy -> dy));
            DynamicObject[] queryFieldLoads = service.loadQueryFields(searchObj.getLong("id"));
            queryFieldLoadMap = Arrays.stream(queryFieldLoads).collect(
                    Collectors.toMap(DataEntityBase::getPkValue, dy -> dy));
            DynamicObject[] entityRelationLoads = service.loadEntityRelations(searchObj.getLong("id"));
            entityRelationLoadMap = Arrays.stream(entityRelationLoads).collect(
                    Collectors.toMap(DataEntityBase::getPkValue, dy -> dy));
        } else {
            long searchObjId = searchObj.getLong("id");
            // A new configuration may still have id 0, so an id is generated here first; the child
            // rows written next copy this id into virentitycfg.
            if (searchObjId == 0) {
                searchObjId = ORM.create().genLongId("hies_virentitycfg");
                searchObj.set("id", searchObjId);
            }
        }
        // The saved join entities are passed to the relation step, which needs their primary keys.
        DynamicObject[] joinEntityCol = assembleAndSaveJoinEntities(searchObj, joinEntities, joinEntityLoadMap);
        assembleAndSaveQueryFields(searchObj, queryFields, queryFieldLoadMap);
        assembleAndSaveEntityRelations(searchObj, entityRelations, entityRelationLoadMap, joinEntityCol);
    }

    private void delete(BeginOperationTransactionArgs args) {
        // Unlike save, this covers every data entity in the operation, deleting their child rows
        // in all three tables with a single in filter.
        List<Object> searchObjIds = Arrays.stream(args.getDataEntities()).map(dy -> dy.get("id")).collect(Collectors.toList());
        QFilter anObjQFilter = new QFilter("virentitycfg", "in", searchObjIds);
        HRBaseServiceHelper joinEntityHelper = new HRBaseServiceHelper("hies_virobjjoinentity");
        joinEntityHelper.deleteByFilter(new QFilter[]{anObjQFilter});
        HRBaseServiceHelper queryFieldHelper = new HRBaseServiceHelper("hies_virobjqueryfield");
        queryFieldHelper.deleteByFilter(new QFilter[]{anObjQFilter});
        HRBaseServiceHelper entityRelationHelper = new HRBaseServiceHelper("hies_virobjentityrel");
        entityRelationHelper.deleteByFilter(new QFilter[]{anObjQFilter});
    }

    /**
     * 组装保存对象实体
     */
    private DynamicObject[] assembleAndSaveJoinEntities(DynamicObject searchObjDy,
                                                        List<ObjJoinEntity> joinEntities,
                                                        Map<Object, DynamicObject> joinEntityLoadMap) {
        // The submitted ids decide which stored rows survive; the entity numbers give each join
        // entity its display name.
        HRBaseServiceHelper joinEntityHelper = new HRBaseServiceHelper("hies_virobjjoinentity");
        DynamicObjectCollection joinEntityCol = new DynamicObjectCollection();
        //记录导航集合对象中已存在的对象id
        Set<Long> ids = joinEntities.stream().map(joinEntityBo -> getLongId(joinEntityBo.getId())).collect(
                Collectors.toSet());
        //记录需要删除的dy对象ids
        List<Object> deleteIds = getDeleteId(ids, joinEntityLoadMap);
        //记录实体编码集合
        Set<String> entityNums = joinEntities.stream().map(JoinEntityCommonBo::getEntityNumber).collect(
                Collectors.toSet());
        //记录实体编码关联实体名称
        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
        DynamicObject[] entityDys = entityHelper.query("number, name", new QFilter[]{
                new QFilter("number", "in", entityNums)});
        // A submitted entity number with no entity object row gets a null entityname.
        Map<String, ILocaleString> entityNumMap = Arrays.stream(entityDys)
                .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getLocaleString("name")));

        for (ObjJoinEntity joinEntity : joinEntities) {
            // An empty submitted id becomes 0L, which matches no stored row, so a new object is
            // created.
            DynamicObject joinDy = joinEntityLoadMap.get(getLongId(joinEntity.getId()));
            if (joinDy == null) {
                //新增对象
                joinDy = joinEntityHelper.generateEmptyDynamicObject();
            }
            joinDy.set("virentitycfg", searchObjDy.get("id"));
            joinDy.set("index", joinEntity.getIndex());
            joinDy.set("longnumber", joinEntity.getLongNumber());
            joinDy.set("entitynumber", joinEntity.getEntityNumber());
            joinDy.set("entityalias", joinEntity.getEntityAlias());
            joinDy.set("type", joinEntity.getType());
            ILocaleString entityName = entityNumMap.get(joinEntity.getEntityNumber());
            joinDy.set("entityname", entityName);
            joinEntityCol.add(joinDy);
        }
        //删除已移除的对象
        joinEntityHelper.delete(deleteIds.toArray(new Object[0]));
        // The objects returned by the save carry the primary keys that the relation step reads.
        return (DynamicObject[]) joinEntityHelper.save(joinEntityCol);
    }

    /**
     * 组装保存查询字段
     */
    private void assembleAndSaveQueryFields(DynamicObject searchObjDy, List<ObjQueryField> queryFields,
                                            Map<Object, DynamicObject> queryFieldLoadMap) {
        // Unlike join entities and relations, query fields are matched to stored rows by field
        // alias rather than by id.
        HRBaseServiceHelper queryFieldHelper = new HRBaseServiceHelper("hies_virobjqueryfield");
        DynamicObjectCollection queryFieldCol = new DynamicObjectCollection();
        //记录导航集合对象中已存在的对象id
        Set<Long> ids = queryFields.stream().map(queryFieldBo -> getLongId(queryFieldBo.getId())).collect(
                Collectors.toSet());
        //记录需要删除的dy对象ids
        List<Object> deleteIds = getDeleteId(ids, queryFieldLoadMap);
        // Aliases must be unique among stored rows, since toMap throws on a duplicate key.
        Map<String, DynamicObject> fieldAliasToFieldLoadMap = queryFieldLoadMap.values().stream()
                .collect(Collectors.toMap(dy -> dy.getString("fieldalias"), dy -> dy));
        queryFields.forEach(field -> {
            DynamicObject matchedDy = fieldAliasToFieldLoadMap.get(field.getFieldAlias());
            if (matchedDy != null) {
                // A stored row whose alias is resubmitted is kept even when its id differs.
                // Long.valueOf makes this call List.remove(Object), not remove(int index).
                deleteIds.remove(Long.valueOf(matchedDy.getLong("id")));
            }
        });
        // Ids are generated in one batch, one per submitted field whose alias matches no stored
        // field, and consumed in order through idIndex.
        long newIdCount = queryFields.stream()
                .filter(field -> !fieldAliasToFieldLoadMap.containsKey(field.getFieldAlias())).count();
        // When no new ids are needed this one-slot array stays unused, so no id generation call is
        // made.
        long[] newIds = new long[1];
        int idIndex = 0;
        if (newIdCount > 0) {
            newIds = ID.genLongIds(Integer.parseInt(String.valueOf(newIdCount)));
        }
        // 记录所有字段编码前缀与最大后缀的map
        Map<String, Integer> maxSuffixs = new HashMap<>(queryFields.size());
        for (ObjQueryField queryField : queryFields) {
            // 字段编码，可能为空
            String fieldNumber = queryField.getFieldNumber();
            // 别名
            String fieldAlias = queryField.getFieldAlias();
            // New rows get every column from the submitted field; matched stored rows keep their
            // columns, and only fieldname is refreshed below.
            DynamicObject queryFieldDy = fieldAliasToFieldLoadMap.get(fieldAlias);
            String entityNumber;
            if (queryFieldDy == null) {
                queryFieldDy = queryFieldHelper.generateEmptyDynamicObject();
                long newId = newIds[idIndex++];
                queryFieldDy.set("id", newId);

                // Has to run after the id is set, because it copies the id into masterid.
                dealComFields(queryFieldDy);

                // 将新生成的id回写到查询字段
                queryField.setId(String.valueOf(newId));
                queryFieldDy.set("virentitycfg", searchObjDy.get("id"));
                //取查询字段的关联实体编码
                entityNumber = queryField.getEntityNumber();
                queryFieldDy.set("entitynumber", entityNumber);
                queryFieldDy.set("fieldalias", fieldAlias);
                queryFieldDy.set("fieldpath", queryField.getFieldPath());
                queryFieldDy.set("valuetype", queryField.getValueType());
                queryFieldDy.set("complextype", queryField.getComplexType());
                queryFieldDy.set("controltype", queryField.getControlType());
                queryFieldDy.set("entity", entityNumber);
                queryFieldDy.set("isentryfield", queryField.getEntryFieldFlag());
                queryFieldDy.set("issubentryfield", queryField.getSubEntryFieldFlag());
                //国际化字段处理
                LocaleString oriFieldName = queryField.getOriFieldName();
                // The original name falls back to the display name when it is missing or when
                // every language value is blank. For example, a two-language name with both values
                // empty counts 2 blanks out of size 2, so fieldName is stored.
                if (ObjectUtils.isEmpty(oriFieldName)) {
                    queryFieldDy.set("orifieldname", queryField.getFieldName());
                } else {
                    int nullValCount = 0;
                    for (String langVal : oriFieldName.keySet()) {
                        if (StringUtils.isBlank(oriFieldName.getItem(langVal))) {
                            nullValCount++;
                        }
                    }
                    if (oriFieldName.size() == nullValCount) {
                        queryFieldDy.set("orifieldname", queryField.getFieldName());
                    } else {
                        queryFieldDy.set("orifieldname", oriFieldName);
                    }
                }
            } else {
                long id = queryFieldDy.getLong("id");
                if (id == 0) {
                    long newId = newIds[idIndex++];
                    queryFieldDy.set("id", newId);
                }
                // For a stored row, the entity number that drives the prefix comes from the row
                // itself, not from the submission.
                entityNumber = queryFieldDy.getString("entitynumber");
            }
            // 显示字段名称
            queryFieldDy.set("fieldname", queryField.getFieldName());

            // 存入全部查询字段，待后续处理字段编码
            queryFieldCol.add(queryFieldDy);

            // 进行字段编码前缀与当前最大后缀map的初始化
            if (StringUtils.isBlank(fieldNumber)) {
                continue;
            }

            // Derives the prefix: entity hrpi_x with alias hrpi_x.org.name gives hr_org.name and
            // then hr_org_name. An alias not starting with the entity number, such as a.b, gives
            // hr_a_b.
            String prefix = entityNumber + ".";
            String tranFieldName;
            if (fieldAlias.startsWith(prefix)) {
                tranFieldName = "hr_" + fieldAlias.substring(fieldAlias.indexOf(".") + 1);
            } else {
                tranFieldName = "hr_" + fieldAlias;
            }
            tranFieldName = tranFieldName.replaceAll("\\.", "_");

            // Removing the prefix leaves the suffix, so hr_org_name3 leaves 3. A bare hr_org_name
            // leaves nothing and records 0 for that prefix.
            fieldNumber = fieldNumber.replace(tranFieldName, "");
            if (StringUtils.isBlank(fieldNumber)) {
                maxSuffixs.put(tranFieldName, 0);
                continue;
            }
            try {
                // Keeps the larger of this suffix and any recorded one, so hr_name2 and then
                // hr_name5 leave 5.
                int curSuffix = Integer.parseInt(fieldNumber);
                Integer preSuffix = maxSuffixs.get(tranFieldName);
                if (ObjectUtils.isEmpty(preSuffix)) {
                    maxSuffixs.put(tranFieldName, curSuffix);
                    continue;
                }
                if (curSuffix > preSuffix) {
                    maxSuffixs.put(tranFieldName, curSuffix);
                }
            } catch (Exception e) {
                // A remainder that is not an integer, such as text from a different name, is
                // ignored for suffix tracking.
                continue;
            }
        }

        // 字段编码生成
        for (DynamicObject queryFieldDy : queryFieldCol) {
            String fieldNumber = queryFieldDy.getString("fieldnumber");
            // 原编码为空才处理
            if (StringUtils.isBlank(fieldNumber)) {
                String fieldAlias = queryFieldDy.getString("fieldalias");
                String entityNumber = queryFieldDy.getString("entitynumber");
                String prefix = entityNumber + ".";
                String tranFieldName;
                if (fieldAlias.startsWith(prefix)) {
                    tranFieldName = "hr_" + fieldAlias.substring(fieldAlias.indexOf(".") + 1);
                } else {
                    tranFieldName = "hr_" + fieldAlias;
                }
                tranFieldName = tranFieldName.replaceAll("\\.", "_");

                // If hr_name already holds 3, this row becomes hr_name4. With no entry yet, the
                // row takes bare hr_name and records 0, so the next one becomes hr_name1.
                Integer preSuffix = maxSuffixs.get(tranFieldName);
                if (ObjectUtils.isNotEmpty(preSuffix)) {
                    int curSuffix = preSuffix + 1;
                    maxSuffixs.put(tranFieldName, curSuffix);
                    queryFieldDy.set("fieldnumber", tranFieldName + curSuffix);
                } else {
                    maxSuffixs.put(tranFieldName, 0);
                    queryFieldDy.set("fieldnumber", tranFieldName);
                }
            }
        }
        //删除已移除的对象
        queryFieldHelper.delete(deleteIds.toArray(new Object[0]));
        queryFieldHelper.save(queryFieldCol);
    }

    /**
     * 完善必须字段
     */
    private void dealComFields(DynamicObject queryFieldDy) {
        //创建的状态
        queryFieldDy.set("status", "C");
        //数据状态
        queryFieldDy.set("enable", "1");
        //创建索引
        queryFieldDy.set("index", 0);
        // masterid reads the id set just before, so this method must run after the id is assigned.
        queryFieldDy.set("masterid", queryFieldDy.get("id"));
        queryFieldDy.set("disabler", 0);
    }

    /**
     * 组装保存实体关系
     */
    private void assembleAndSaveEntityRelations(DynamicObject searchObjDy,
                                                List<ObjEntityRelation> entityRelations, Map<Object, DynamicObject> entityRelationLoadMap,
                                                DynamicObject[] joinEntityCol) {
        // Relations are matched to stored rows by id; their join conditions are rebuilt from the
        // submission on every save.
        HRBaseServiceHelper entityRelationHelper = new HRBaseServiceHelper("hies_virobjentityrel");
        DynamicObjectCollection entityRelationCol = new DynamicObjectCollection();
        Set<Long> ids = entityRelations.stream().map(entityRelationBo -> getLongId(entityRelationBo.getId())).collect(
                Collectors.toSet());
        //记录需要删除的dy对象ids
        List<Object> deleteIds = getDeleteId(ids, entityRelationLoadMap);
        // Keyed by entity alias, so aliases must be unique among saved join entities, since toMap
        // throws on a duplicate key.
        Map<Object, DynamicObject> joinEntityMap = Arrays.stream(joinEntityCol)
                .collect(Collectors.toMap(entity -> entity.get("entityalias"), entity -> entity));
        for (ObjEntityRelation entityRelation : entityRelations) {
            DynamicObject entityRelationDy = entityRelationLoadMap.get(getLongId(entityRelation.getId()));
            if (entityRelationDy == null) {
                entityRelationDy = entityRelationHelper.generateEmptyDynamicObject();
            }
            entityRelationDy.set("virentitycfg", searchObjDy.get("id"));
            // Both aliases of a relation must name a join entity saved in this operation; the
            // relation stores their primary keys, not the aliases.
            DynamicObject entityDy = joinEntityMap.get(entityRelation.getEntityAlias());
            entityRelationDy.set("entityid", entityDy.getPkValue());
            entityRelationDy.set("jointype", entityRelation.getJoinType());
            DynamicObject joinEntityDy = joinEntityMap.get(entityRelation.getJoinEntityAlias());
            entityRelationDy.set("joinentityid", joinEntityDy.getPkValue());
            // A fresh entry collection replaces any conditions the stored relation had, so removed
            // conditions disappear without explicit deletes.
            DynamicObjectCollection joinConditionCol = entityRelationHelper.generateEmptyEntryCollection(
                    entityRelationDy, "joinconditions");
            List<JoinConditionBo> joinConditions = entityRelation.getConditions();
            int index = 0;
            for (JoinConditionBo joinCondition : joinConditions) {
                DynamicObject joinConditionDy = entityRelationHelper.generateEmptyEntryDynamicObject(
                        "joinconditions");
                // seq follows submission order starting at 0, so three conditions get 0, 1 and 2.
                joinConditionDy.set("seq", index++);
                joinConditionDy.set("leftprop", joinCondition.getLeftProp());
                joinConditionDy.set("comparetype", joinCondition.getCompareType());
                joinConditionDy.set("rightprop", joinCondition.getRightProp());
                joinConditionDy.set("rightproptype", joinCondition.getRightPropType());
                joinConditionDy.set("rightpropval", joinCondition.getRightPropVal());
                joinConditionDy.set("logictype", joinCondition.getLogicType());
                joinConditionCol.add(joinConditionDy);
            }
            entityRelationDy.set("joinconditions", joinConditionCol);
            entityRelationCol.add(entityRelationDy);
        }
        //删除已移除的对象
        entityRelationHelper.delete(deleteIds.toArray(new Object[0]));
        entityRelationHelper.save(entityRelationCol);
    }

    /**
     * Returns the ids of stored rows that are absent from the submitted id set. For stored ids {5,
     * 6, 7} and submitted {0, 6}, the result is [5, 7].
     */
    private List<Object> getDeleteId(Set<Long> ids, Map<Object, DynamicObject> dyMap) {
        // The capacity of 10 is only an initial size; the list grows as needed.
        List<Object> deleteIds = Lists.newArrayListWithCapacity(10);
        for (DynamicObject dy : dyMap.values()) {
            Long id = dy.getLong("id");
            if (!ids.contains(id)) {
                deleteIds.add(id);
            }
        }
        return deleteIds;
    }

    /**
     * Empty or null text maps to 0L, the id used for rows that are not stored yet. Non-numeric
     * text makes Long.valueOf throw NumberFormatException.
     */
    private Long getLongId(String strId) {
        if (HRStringUtils.isEmpty(strId)) {
            return 0L;
        }
        return Long.valueOf(strId);
    }

}
