/*
 * Receives the step data that the page sends as a JSON event argument. It stores the selected
 * business objects, their join relations and the selected query fields in the view's page cache,
 * and can start the save operation. The validation methods read the same cache entries back, so
 * getAllData must run before validateFieldDefineData for the checks to see current data.
 * Validation stops at the first failure, shows a tip notification and returns false.
 */
package kd.hr.hies.formplugin.processor;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.CustomEventArgs;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.bo.ObjEntityRelation;
import kd.hr.hies.common.bo.ObjJoinEntity;
import kd.hr.hies.common.bo.ObjQueryField;
import kd.hr.hies.common.constant.VirEntityCfgConstants;
import kd.hr.hies.common.util.VirEntityCfgService;
import kd.hr.hies.formplugin.VirEntityCfgEdit;

/**
 * 功能描述：数据属性相关方法处理
 */
@ExcludeFromJacocoGeneratedReport
public class VirEntityCfgDataProcessor extends VirEntityCfgCommonProcessor implements VirEntityCfgConstants {

    public VirEntityCfgDataProcessor(VirEntityCfgEdit plugin) {
        super(plugin);
    }

    /**
     * 获取步骤数据
     */
    public void getAllData(CustomEventArgs args) {
        // The event argument is a JSON object whose keys entityNodes, queryFields and operate are
        // read below.
        Map<String, Object> dataMap = SerializationUtils.fromJsonString(args.getEventArgs(), Map.class);
        Object entityNodes = dataMap.get("entityNodes");
        // 业务对象
        String joinEntitiesStr = SerializationUtils.toJsonString(entityNodes);
        // The node JSON is cached unchanged under joinEntities, because validateFieldDefineData
        // parses it again from this key.
        getView().getPageCache().put("joinEntities", joinEntitiesStr);
        List<ObjEntityRelation> entityRelationBos = Lists.newArrayListWithCapacity(10);
        if (HRStringUtils.isNotEmpty(joinEntitiesStr)) {
            List<ObjJoinEntity> queryEntityBos = JSON.parseArray(joinEntitiesStr, ObjJoinEntity.class);
            List<EntityRelationCommonBo> entityRelationCommonBos = queryEntityBos.stream()
                .map(JoinEntityCommonBo::getEntityRelation)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
            // Only nodes that carry a relation contribute. If no node has one, an empty JSON array
            // is cached rather than the entry being left unset.
            entityRelationBos = reverseEntityRelationBos(entityRelationCommonBos);
        }
        // 关联关系
        getView().getPageCache().put("entityRelations", SerializationUtils.toJsonString(entityRelationBos));
        // 业务字段
        Object queryFields = dataMap.get("queryFields");
        List<ObjQueryField> queryFieldBos = getSelectedQueryFields(queryFields);
        VirEntityCfgService.putPageCache(getView(), queryFieldBos);

        String operate = (String) dataMap.get("operate");
        // Only an operate value of exactly save starts the save operation. Any other value, or
        // none, just refreshes the cache.
        if (HRStringUtils.equals(operate, "save")) {
            // 操作
            getView().invokeOperation("save");
        }
    }

    /**
     * Converts the relations by serialising them to JSON and parsing them back, so fields are
     * matched by their JSON property names rather than by a cast.
     */
    public List<ObjEntityRelation> reverseEntityRelationBos(List<EntityRelationCommonBo> entityRelationBos) {
        return JSON.parseArray(SerializationUtils.toJsonString(entityRelationBos), ObjEntityRelation.class);
    }

    /**
     * Checks three things in order: at least one business object is selected, every non-main
     * object has a usable relation, and at least one query field is selected. It returns true only
     * if all three pass.
     */
    public boolean validateFieldDefineData() {
        List<ObjJoinEntity> joinEntities = Collections.emptyList();
        List<ObjEntityRelation> entityRelations = Collections.emptyList();
        String joinEntitiesStr = getView().getPageCache().get("joinEntities");
        String entityRelationsStr = getView().getPageCache().get("entityRelations");
        if (HRStringUtils.isNotEmpty(joinEntitiesStr)) {
            joinEntities = JSON.parseArray(joinEntitiesStr, ObjJoinEntity.class);
        }
        if (HRStringUtils.isNotEmpty(entityRelationsStr)) {
            entityRelations = JSON.parseArray(entityRelationsStr, ObjEntityRelation.class);
        }

        // An empty cache string and an empty parsed list both count as no selection.
        if (HRStringUtils.isEmpty(joinEntitiesStr) || joinEntities.isEmpty()) {
            // 至少选择一个业务对象
            getView().showTipNotification(ResManager.loadKDString("请选择业务对象后重试。", HiesCommonRes.VirEntityCfgDataProcessor_1.resId(), "hrmp-hies-common"));
            return false;
        }
        if (!validateEntityRelation(joinEntities, entityRelations)) {
            return false;
        }
        return validateFields();
    }

    /**
     * Reads the query fields that getAllData cached through VirEntityCfgService. A missing entry
     * counts as no fields.
     */
    private boolean validateFields() {
        String queryFieldsStr = VirEntityCfgService.getPageCache(getView());
        List<ObjQueryField> queryFields = Collections.emptyList();
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            queryFields = JSON.parseArray(queryFieldsStr, ObjQueryField.class);
        }
        if (queryFields.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请勾选字段后重试。", HiesCommonRes.VirEntityCfgDataProcessor_2.resId(), "hrmp-hies-common"));
            return false;
        }
        return true;
    }

    /**
     * Main entities need no relation. Each other entity is matched to a relation whose join alias
     * equals its own alias.
     */
    private boolean validateEntityRelation(List<ObjJoinEntity> joinEntities, List<ObjEntityRelation> entityRelations) {
        for (ObjJoinEntity joinEntity : joinEntities) {
            if (HRStringUtils.equals(joinEntity.getType(), "main")) continue;
            // Null relations and relations with an empty entity alias are ignored. If several
            // relations match, any one of them is checked.
            Optional<ObjEntityRelation> relationOptional = entityRelations.stream().filter(relation -> relation != null && HRStringUtils.isNotEmpty(relation.getEntityAlias()) && HRStringUtils.equals(relation.getJoinEntityAlias(), joinEntity.getEntityAlias())).findAny();
            boolean noSet = false;
            if (relationOptional.isPresent()) {
                if (HRStringUtils.equals(relationOptional.get().getJoinType(), "none")) {
                    noSet = true;
                }
                EntityRelationCommonBo entityRelation = relationOptional.get();
                List<JoinConditionBo> conditions = entityRelation.getConditions();
                // This check runs before the noSet check. A relation with join type none and no
                // conditions therefore gets the conditions message, while one with join type none
                // and conditions gets the missing-relation message.
                if (conditions == null || conditions.isEmpty() || HRStringUtils.isEmpty(entityRelation.getJoinType())) {
                    // 存在业务对象未设置关联关系条件，请操作后重试。
                    getView().showTipNotification(ResManager.loadKDString("存在业务对象未设置关联关系条件，请操作后重试。", HiesCommonRes.VirEntityCfgDataProcessor_3.resId(), "hrmp-hies-common"));
                    return false;
                }
            } else {
                noSet = true;
            }
            if (noSet) {
                // 存在业务对象未设置关联关系，请操作后重试。
                getView().showTipNotification(ResManager.loadKDString("存在业务对象未设置关联关系，请操作后重试。", HiesCommonRes.VirEntityCfgDataProcessor_4.resId(), "hrmp-hies-common"));
                return false;
            }
        }
        return true;
    }


}
