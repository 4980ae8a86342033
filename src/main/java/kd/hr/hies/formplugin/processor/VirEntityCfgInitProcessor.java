/*
 * Loads the join entities, query fields and entity relations of the current bill into the page
 * cache, keeping an "origin" copy of each. It then builds the "init" payload for the
 * "customcontrolap" control from those cached values. initData has to run before
 * initCustomControl, because initCustomControl reads only the cache and parses it only for bills
 * loaded from the database. The page status sent to the control is forced to VIEW when auditing is
 * on and the record status is not "A". initStatus sends the payload again with its method and
 * status overridden.
 */
package kd.hr.hies.formplugin.processor;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.bo.ObjEntityRelation;
import kd.hr.hies.common.bo.ObjJoinEntity;
import kd.hr.hies.common.bo.ObjQueryField;
import kd.hr.hies.common.constant.VirEntityCfgConstants;
import kd.hr.hies.common.util.FieldDefineService;
import kd.hr.hies.common.util.VirEntityCfgService;
import kd.hr.hies.formplugin.VirEntityCfgEdit;

/**
 * hies-虚拟实体配置单据-初始化处理类
 *
 */
@ExcludeFromJacocoGeneratedReport
public class VirEntityCfgInitProcessor extends VirEntityCfgCommonProcessor implements VirEntityCfgConstants {
    /**
     * logger
     */
    private static final Log LOGGER = LogFactory.getLog(VirEntityCfgInitProcessor.class);

    /**
     * 构造函数
     *
     * @param plugin 单据插件
     */
    public VirEntityCfgInitProcessor(VirEntityCfgEdit plugin) {
        super(plugin);
    }

    /**
     * 初始化页面数据（添加联查实体、查询字段、实体关联关系数据进缓存）
     */
    public void initData() {
        VirEntityCfgService service = VirEntityCfgService.getInstance();
        // The bill id keys all three service queries.
        Long id = (Long) getModel().getValue("id");
        // 联查实体基础数据
        List<ObjJoinEntity> joinEntities = service.queryAndAssembleJoinEntities(id);
        // 查询字段基础数据
        List<ObjQueryField> queryFields = service.queryAndAssembleQueryFields(id);
        // 如果实体下存在预制字段，无法被删除
        for (ObjJoinEntity joinEntity : joinEntities) {
            // An entity becomes preset as soon as one of its query fields is preset, and the break
            // stops the scan at that first match.
            for (ObjQueryField queryField : queryFields) {
                if (joinEntity.getEntityNumber().equals(queryField.getEntityNumber())
                        && Boolean.TRUE.equals(queryField.getSysPresetFlag())) {
                    joinEntity.setSysPresetFlag(true);
                    LOGGER.info("entity:{} 存在预制字段，设置实体为预制实体，无法被删除（前端去除x按钮）", joinEntity);
                    break;
                }
            }
        }
        // 实体关联关系基础数据
        List<ObjEntityRelation> entityRelations = service.queryAndAssembleEntityRelations(id);
        // 组装实体关联关系数据
        for (ObjEntityRelation entityRelation : entityRelations) {
            // Each relation is attached to the join entity whose alias equals the relation's join
            // alias. Relations without a match are still cached in their own list.
            joinEntities.stream()
                    .filter(entityBo -> HRStringUtils.equals(entityBo.getEntityAlias(), entityRelation.getJoinEntityAlias()))
                    .findAny().ifPresent(entityBo -> entityBo.setEntityRelation(entityRelation));
        }
        // 存缓存
        getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntities));
        // 存初始值/原始值
        getView().getPageCache().put("originJoinEntities", SerializationUtils.toJsonString(joinEntities));
        // 存分页缓存
        VirEntityCfgService.putPageCache(getView(), queryFields);
        // 存初始值/原始值
        getView().getPageCache().put("originQueryFields", SerializationUtils.toJsonString(queryFields));
        // The working keys and their "origin" counterparts start with the same JSON. Only the
        // working keys are meant to change, so the origin keys keep the values as loaded.
        getView().getPageCache().put("entityRelations", SerializationUtils.toJsonString(entityRelations));
        // 存初始值/原始值
        getView().getPageCache().put("originEntityRelations", SerializationUtils.toJsonString(entityRelations));
    }

    /**
     * 初始化实体联查、字段树组件数据
     *
     * @param isInit 是否初始化调用
     */
    public Map<String, Object> initCustomControl(boolean isInit) {
        // The defaults are immutable empty lists, so a new bill sends empty entities, relations
        // and field tree.
        List<ObjJoinEntity> joinEntities = Collections.emptyList();
        List<ObjQueryField> queryFields = Collections.emptyList();
        List<ObjEntityRelation> entityRelations = Collections.emptyList();
        // 已经选择的字段集合
        List<String> selectedFieldKeys;
        List<FieldTreeNode> entityAllFields = Lists.newArrayListWithCapacity(10);
        // 从缓存获取数据
        String joinEntitiesStr = (String) getView().getPageCache().get("joinEntities");
        String queryFieldsStr = VirEntityCfgService.getPageCache(getView());
        String entityRelationsStr = (String) getView().getPageCache().get("entityRelations");
        selectedFieldKeys = Lists.newArrayListWithCapacity(10);

        // 如果是新增单据的话，不需要重新拼装字段
        if (getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
            // Cached data is parsed only for bills loaded from the database, and each missing
            // cache entry leaves its empty default.
            if (HRStringUtils.isNotEmpty(joinEntitiesStr)) {
                joinEntities = JSON.parseArray(joinEntitiesStr, ObjJoinEntity.class);
            }
            if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
                queryFields = JSON.parseArray(queryFieldsStr, ObjQueryField.class);
                // ".id" companion fields are left out of the selected keys unless they are virtual
                // entity fields. For example, a real-entity "org.id" is hidden while a virtual one
                // stays selected.
                queryFields.stream()
                        .filter(queryField -> queryField.isVirtualEntityField() || !queryField.getFieldAlias().endsWith(".id"))
                        .forEach(queryField -> selectedFieldKeys.add(queryField.getFieldAlias()));
            }
            if (HRStringUtils.isNotEmpty(entityRelationsStr)) {
                entityRelations = JSON.parseArray(entityRelationsStr, ObjEntityRelation.class);
            }
            FieldDefineService service = new FieldDefineService();
            //不设置复杂类型
            service.setSetComplexType(false);
            //引用对象字段别名列表
            Set<String> refFieldAliasList = new HashSet<>(0);
            //原实体全部字段
            entityAllFields = service.getEntityAllFields(joinEntities, queryFields, refFieldAliasList);
            // Only the initial call stores the full field list in the cache. Later calls, such as
            // from initStatus, leave it unchanged.
            if (isInit) {
                //把能选择的字段都储存到缓存
                setAllFieldsToCache(entityAllFields);
            }
        }
        // 获取数据提供方数据
        FieldDefineService fieldDefineService = new FieldDefineService();
        // The data provider tree is loaded on every call, including for new bills.
        List<DataSourceCloudBo> dataSourceCloudBos = fieldDefineService.getDataSourceTree();
        Map<String, Object> dataMap = assembleData(dataSourceCloudBos, joinEntities, entityRelations, entityAllFields, selectedFieldKeys, isInit);
        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap");
        customcontrol.setData(dataMap);
        // The "initCompleted" flag is set only after the init payload has been sent to the
        // control.
        if (isInit) {
            getView().getPageCache().put("initCompleted", "1");
        }
        return dataMap;
    }

    /**
     * 组装实体联查参数
     *
     * @param clouds         数据提供方
     * @param joinEntities   选择的实体联查
     * @param entityRelations 已选实体关联关系
     * @param entityAllFields   字段树
     * @param selectedFieldKeys 已选字段树
     * @param isInit       是否初始化调用
     * @return 实体联查、字段树组件数据
     */
    private Map<String, Object> assembleData(List<DataSourceCloudBo> clouds,
                                             List<ObjJoinEntity> joinEntities,
                                             List<ObjEntityRelation> entityRelations,
                                             List<FieldTreeNode> entityAllFields,
                                             List<String> selectedFieldKeys, boolean isInit) {
        // A relation is attached only to "sub" entities, and one match is enough.
        for (ObjJoinEntity joinEntity : joinEntities) {
            if (HRStringUtils.equals(joinEntity.getType(), "sub")) {
                entityRelations.stream()
                        .filter(relation ->
                                HRStringUtils.equals(relation.getJoinEntityAlias(), joinEntity.getEntityAlias()))
                        .findAny()
                        .ifPresent(joinEntity::setEntityRelation);
            }
        }
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        String statusParam = getPageStatus();
        dataMap.put("status", statusParam);
        dataMap.put("entityNodes", joinEntities);
        dataMap.put("clouds", clouds);
        // In view status on the initial call the whole field tree is disabled, so the user cannot
        // change the selection.
        if (isInit && HRStringUtils.equals(statusParam, OperationStatus.VIEW.toString())) {
            entityAllFields.forEach(this::disableFieldTreeNode);
        }
        dataMap.put("fieldTreeNode", entityAllFields);
        dataMap.put("selectedFieldKeys", selectedFieldKeys);
        dataMap.put("method", "init");
        FieldDefineService fieldDefineService = new FieldDefineService();
        // The entity list is derived from the same data provider tree sent as "clouds".
        dataMap.put("entities",fieldDefineService.getAllEntities(clouds));
        dataMap.put("dataSource","business");
        return dataMap;
    }

    /**
     * 字段树的列表禁用
     * @param node 字段树节点
     */
    private void disableFieldTreeNode(FieldTreeNode node) {
        // Disabling recurses depth-first and stops at nodes whose children are null.
        node.setDisabled(Boolean.TRUE);
        if (node.getChildren() != null) {
            for (FieldTreeNode child : node.getChildren()) {
                disableFieldTreeNode(child);
            }
        }
    }

    /**
     * 获取页面状态，如果开启了审核功能，则根据记录状态判断页面状态（看VIEW/EDIT）
     *
     * @return 页面状态
     */
    private String getPageStatus() {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        String statusParam = status.toString();
        // With auditing enabled, any record status other than "A" forces VIEW even if the form was
        // opened for editing. For example, status "C" opened in EDIT gives VIEW.
        boolean audit = HRBaseDataConfigUtil.getAudit(getView().getEntityId());
        if (audit) {
            String dataStatus = (String) getModel().getValue("status");
            if (!HRStringUtils.equals(dataStatus, "A")) {
                statusParam = OperationStatus.VIEW.toString();
            }
        }
        // Each call overwrites the "pageStatus" cache entry as a side effect.
        getView().getPageCache().put("pageStatus", statusParam);
        return statusParam;
    }

    /**
     * 初始化页面状态
     *
     * @param status 页面状态
     */
    public void initStatus(OperationStatus status) {
        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap");
        // initCustomControl(false) already sends an "init" payload without refreshing the field
        // cache or setting initCompleted. The returned map is then reused and sent again with its
        // method and status overridden.
        Map<String, Object> dataMap = initCustomControl(false);
        dataMap.put("method", "initStatus");
        // Every status other than VIEW is sent as EDIT, so, for example, ADDNEW becomes EDIT.
        dataMap.put("status", OperationStatus.VIEW == status ? OperationStatus.VIEW.toString() : OperationStatus.EDIT.toString());
        // The millisecond timestamp makes each status payload distinct.
        dataMap.put("currtime", new Date().getTime());
        customcontrol.setData(dataMap);
    }

}
