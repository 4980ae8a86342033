/*
 * Handles the entity-tree actions of the virtual-entity configuration form: deleting an entity
 * with its descendants, dragging a new entity in, and opening and applying the entity-relation
 * dialog. Each action reads and rewrites shared page-cache entries such as "joinEntities",
 * "allFieldTreeNodes" and "deleteEntityInfo", then pushes a map with a "method" key to the
 * "customcontrolap" custom control so the client tree redraws. Deletion runs in two steps:
 * delEntity checks template references and caches the target under "deleteEntityInfo", and
 * deleteEntityCustomEvent later reads that entry. It runs either at once or after the main-entity
 * confirmation goes back to the plugin. Entity positions are "!"-separated long numbers such as
 * "0!1!0", whose prefix up to the last "!" names the parent.
 */
package kd.hr.hies.formplugin.processor;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.common.util.FieldDefineService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.bo.ObjEntityRelation;
import kd.hr.hies.common.bo.ObjJoinEntity;
import kd.hr.hies.common.bo.ObjQueryField;
import kd.hr.hies.common.util.VirEntityCfgService;
import kd.hr.hies.formplugin.VirEntityCfgEdit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state of its own; every call works on the view, model and page cache reached through
 * the inherited accessors of the plugin passed to the constructor.
 */
@ExcludeFromJacocoGeneratedReport
public class VirEntityCfgEntityProcessor extends VirEntityCfgCommonProcessor {
    public VirEntityCfgEntityProcessor(VirEntityCfgEdit plugin) {
        super(plugin);
    }

    /**
     * 删除实体
     *
     */
    public void delEntity(CustomEventArgs args) {
        // entityInfo: 实体BO对象
        // 解析事件数据，根据实体的type、longNumber标识删除
        Map<String, Object> dataMap = SerializationUtils.fromJsonString(args.getEventArgs(), Map.class);
        // The event payload is a map whose "entityInfo" value is re-serialized to JSON and parsed
        // again as an ObjJoinEntity; that same JSON string is cached below, so
        // deleteEntityCustomEvent works on exactly this entity.
        Object entityInfo = dataMap.get("entityInfo");
        String entityInfoStr = SerializationUtils.toJsonString(entityInfo);
        ObjJoinEntity delJoinEntityBo = JSON.parseObject(entityInfoStr, ObjJoinEntity.class);
        List<ObjJoinEntity> allJoinEntity = getAllJoinEntity();
        // The list starts with the target itself, so validation covers it even when it has no
        // descendants.
        List<ObjJoinEntity> delEntityAndSubEntityList = Lists.newArrayListWithCapacity(10);
        delEntityAndSubEntityList.add(delJoinEntityBo);
        if (HRStringUtils.equals(delJoinEntityBo.getType(), "sub")) {
            // 获取实体下的所有子实体信息
            String longNumber = delJoinEntityBo.getLongNumber();
            // Descendants are matched by their long-number prefix plus a trailing separator, so
            // that "0!10" is not taken as a child of "0!1".
            delEntityAndSubEntityList.addAll(allJoinEntity.stream()
                    .filter(entityBo -> entityBo.getLongNumber() != null && entityBo.getLongNumber().startsWith(longNumber + "!"))
                    .collect(Collectors.toList()));
        }
        // On a failed check the target is never cached and nothing is removed; the notification is
        // shown inside validateDelEntity.
        if (!validateDelEntity(delJoinEntityBo, delEntityAndSubEntityList)) {
            return;
        }
        // 缓存待删除的实体信息
        getView().getPageCache().put("deleteEntityInfo", entityInfoStr);
        // Only the main entity needs confirmation, because removing it clears the whole
        // configuration; the answer goes to the plugin under the "deleteMainEntity" key.
        if (HRStringUtils.equals("main", delJoinEntityBo.getType())) {
            // 删除主实体，清空所有配置
            ConfirmCallBackListener deleteMainEntityConfirmListener = new ConfirmCallBackListener("deleteMainEntity", this.getPlugin());
            getView().showConfirm(ResManager.loadKDString("删除该对象后，将清空所有配置，确定删除吗？", HiesCommonRes.VirEntityCfgEntityProcessor_1.resId(), "hrmp-hies-common"),
                    MessageBoxOptions.OKCancel, deleteMainEntityConfirmListener);
        } else {
            // Sub-entities are removed at once, using the "deleteEntityInfo" entry just cached.
            deleteEntityCustomEvent();
        }
    }

    /**
     * Returns false, after showing a tip, when a field of the stored configuration is used by an
     * import/export template. A configuration with id null or 0 skips the lookup, so nothing
     * counts as referenced and deletion goes ahead. For the main entity any referenced field
     * blocks; for a sub-entity only fields of the target or one of its descendants block.
     */
    private boolean validateDelEntity(ObjJoinEntity delJoinEntityBo, List<ObjJoinEntity> delEntityAndSubEntityList) {
        Long id = (Long) getModel().getValue("id");
        Set<String> refFieldAliasList = Sets.newHashSetWithExpectedSize(16);
        Set<String> refEntityAliasList = Sets.newHashSetWithExpectedSize(16);
        if (id != null && id != 0) {
            // Fields of this stored configuration that import/export templates use: a template
            // field row carries the query field's code (fieldnumber).
            Map<String, String> aliasByNumber = Arrays.stream(new HRBaseServiceHelper("hies_virobjqueryfield")
                    .query("fieldnumber, fieldalias", new QFilter[]{new QFilter("virentitycfg", "=", id)}))
                    .collect(Collectors.toMap(dy -> dy.getString("fieldnumber"), dy -> dy.getString("fieldalias"), (a, b) -> a));
            // With no stored query fields, no template row can match, so the template query is
            // skipped.
            if (!aliasByNumber.isEmpty()) {
                // Template rows are matched by field number and mapped back to aliases: a row with
                // fieldnumber "f1", where "f1" maps to "e1.name", adds "e1.name". Duplicate field
                // numbers keep the first alias because of the merge function above.
                DynamicObject[] tplFields = new HRBaseServiceHelper("hies_diaetplconf").queryOriginalArray(
                        "tpltreeentryentity.fieldnumber",
                        new QFilter[]{new QFilter("tpltreeentryentity.fieldnumber", "in", aliasByNumber.keySet())});
                for (DynamicObject tplField : tplFields) {
                    String alias = aliasByNumber.get(tplField.getString("tpltreeentryentity.fieldnumber"));
                    if (alias != null) {
                        refFieldAliasList.add(alias);
                    }
                }
            }
        }
        if (HRStringUtils.equals(delJoinEntityBo.getType(), "main")) {
            if (!refFieldAliasList.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("虚实体配置下有字段被导入导出模板引用，不可删除，请取消引用关系后操作重试。", HiesCommonRes.VirEntityCfgEntityProcessor_2.resId(), "hrmp-hies-common"));
                return false;
            }
        } else {
            for (ObjJoinEntity joinEntityBo : delEntityAndSubEntityList) {
                // The first entity in the target's subtree that is referenced stops the loop and
                // blocks the deletion.
                if (isEntityRef(joinEntityBo, refFieldAliasList) || refEntityAliasList.contains(joinEntityBo.getEntityAlias())) {
                    getView().showTipNotification(ResManager.loadKDString("虚实体配置下有字段被导入导出模板引用，不可删除，请取消引用关系后操作重试。", HiesCommonRes.VirEntityCfgEntityProcessor_2.resId(), "hrmp-hies-common"));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 根据表单字段别名判断实体是否被引用
     */
    private boolean isEntityRef(ObjJoinEntity delJoinEntityBo, Collection<String> refAlias) {
        // The query-field list is read from the page cache through VirEntityCfgService, not from
        // the database; an empty cache or an empty set of referenced aliases means not referenced.
        String queryFieldsStr = VirEntityCfgService.getPageCache(getView());
        if (HRStringUtils.isEmpty(queryFieldsStr) || refAlias.isEmpty()) {
            return false;
        }
        List<ObjQueryField> queryFieldBos = JSON.parseArray(queryFieldsStr, ObjQueryField.class);
        // A field's entity is the text before the first dot of its alias: a referenced field
        // "e1.name" marks entity alias "e1", which is then compared with the candidate's alias.
        Set<String> entityNums = queryFieldBos.stream().filter(field -> refAlias.contains(field.getFieldAlias()))
                .map(field -> field.getFieldAlias().split("\\.")[0])
                .collect(Collectors.toSet());
        return entityNums.contains(delJoinEntityBo.getEntityAlias());
    }

    /**
     * 点击 实体关联
     *
     */
    public void clickRelevance(CustomEventArgs args) {
        // The raw event argument is the relation's JSON and is forwarded to the dialog unchanged
        // as the "relation" parameter.
        String entityRelationBoStr = args.getEventArgs(); // entityRelationBo对象
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hbp_setentityrelation");
        String pageState = getView().getPageCache().get("pageStatus");
        // The dialog is read-only when the form itself is in view status, or when both sides of
        // the relation have a system-preset query field in the stored configuration; otherwise it
        // opens in the cached page status.
        if (HRStringUtils.equals(pageState, OperationStatus.VIEW.toString())) {
            formShowParameter.setStatus(OperationStatus.VIEW);
        } else if (StringUtils.isNotBlank(entityRelationBoStr)) {
            // 左右实体均有系统预置字段时，以查看状态打开关联关系页面
            ObjEntityRelation objEntityRelation = SerializationUtils.fromJsonString(entityRelationBoStr, ObjEntityRelation.class);
            String virEntityCfgId = objEntityRelation.getVirEntityCfgId();
            if (StringUtils.isNotBlank(virEntityCfgId)) {
                VirEntityCfgService service = VirEntityCfgService.getInstance();
                List<ObjQueryField> queryFields = service.queryAndAssembleQueryFields(Long.valueOf(virEntityCfgId));
                if (CollectionUtils.isNotEmpty(queryFields)) {
                    // Fields are matched on entity number, not alias, and one preset field per
                    // side is enough; a relation without a configuration id skips this check.
                    Optional<ObjQueryField> leftOptional = queryFields.stream()
                            .filter(item -> item.getEntityNumber().equals(objEntityRelation.getEntityNumber()) && Boolean.TRUE.equals(item.getSysPresetFlag()))
                            .findFirst();
                    Optional<ObjQueryField> rightOptional = queryFields.stream()
                            .filter(item -> item.getEntityNumber().equals(objEntityRelation.getJoinEntityNumber()) && Boolean.TRUE.equals(item.getSysPresetFlag()))
                            .findFirst();
                    if (leftOptional.isPresent() && rightOptional.isPresent()) {
                        formShowParameter.setStatus(OperationStatus.VIEW);
                        // pageState is overwritten too, so the "pageStatus" parameter agrees with
                        // the dialog status.
                        pageState = OperationStatus.VIEW.toString();
                    }
                }
            }
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The dialog closes back to the plugin under the "hbp_setentityrelation" key.
        formShowParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "hbp_setentityrelation"));
        formShowParameter.setCustomParam("relation", entityRelationBoStr); // 关系字段
        // The first cached join entity is sent as the main entity, so the cached list must be
        // non-empty with the main entity first.
        formShowParameter.setCustomParam("mainEntityAlias", getAllJoinEntity().get(0).getEntityAlias()); // 主实体标识
        formShowParameter.setCustomParam("hideJoinType", "right"); // 隐藏右连接
        // Lowercased with Locale.ROOT so the value does not depend on the server's default locale,
        // where a Turkish locale would map "I" to a dotless i.
        formShowParameter.setCustomParam("pageStatus", pageState.toLowerCase(Locale.ROOT));
        getView().showForm(formShowParameter);
    }

    /**
     * 拖拽移动实体
     *
     */
    public void dragEntity(CustomEventArgs args) {
        // Order matters: the entity is cached first, because both the parent lookup and
        // updateEntityRelationCache read it back from "joinEntities".
        ObjJoinEntity addJoinEntity = SerializationUtils.fromJsonString(args.getEventArgs(), ObjJoinEntity.class);
        // 存入缓存中
        addJoinEntity(addJoinEntity);
        // 调用实体字段接口加载字段
        FieldTreeNode fieldTreeNode = addEntityFields(addJoinEntity.getEntityAlias(), addJoinEntity.getEntityNumber(), addJoinEntity.getType());
        // 设置子实体JoinEntity BO中的 entityRelation：关联关系
        if (HRStringUtils.equals(addJoinEntity.getType(), "sub")) {
            ObjEntityRelation relationBo = new ObjEntityRelation();
            // 根据父parentLongNumber获取父实体
            String parentLongNumber = addJoinEntity.getParentLongNumber();
            // The parent is the cached entity whose long number equals the new entity's
            // parentLongNumber; if none is found, the relation's left side stays empty.
            Optional<ObjJoinEntity> entityBoByLongNumber = getEntityBoByLongNumber(parentLongNumber);
            entityBoByLongNumber.ifPresent(leftEntity -> {
                relationBo.setEntityNumber(leftEntity.getEntityNumber());
                relationBo.setEntityAlias(leftEntity.getEntityAlias());
            });
            relationBo.setJoinType("none"); // joinType: none-表示还未设置关联
            relationBo.setJoinEntityNumber(addJoinEntity.getEntityNumber());
            relationBo.setJoinEntityAlias(addJoinEntity.getEntityAlias());
            // The relation is set on the local object for the client payload and also written into
            // the cached copy, since that copy was serialized before the relation existed.
            addJoinEntity.setEntityRelation(relationBo);
            // 更新关联关系关联实体缓存关系
            updateEntityRelationCache(relationBo);
        }
        // 更新全部字段缓存
        List<FieldTreeNode> fieldTreeNodes = Lists.newArrayListWithCapacity(10);
        fieldTreeNodes.add(fieldTreeNode);
        // Only the new entity's field tree is passed to the inherited cache helper.
        setAllFieldsToCache(fieldTreeNodes);
        // 更新自定义控件
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        // 设置事件参数 fieldTreeNode
        dataMap.put("fieldTreeNode", fieldTreeNode);
        dataMap.put("entityNode", addJoinEntity);
        // The client receives the entity, its field tree and an empty selection under the
        // "addEntity" method.
        dataMap.put("selectedFieldKeys", Collections.emptyList());
        dataMap.put("method", "addEntity");
        customcontrol.setData(dataMap);
    }

    /**
     * 调用自定义控件删除实体事件
     *
     */
    public void deleteEntityCustomEvent() {
        // Must run after delEntity has cached "deleteEntityInfo"; it removes the target from the
        // cached tree, renumbers what remains and tells the client under "confirmDelete".
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "confirmDelete");
        String deleteEntityInfo = (String) getView().getPageCache().get("deleteEntityInfo");
        ObjJoinEntity deleteJoinEntityBo = JSON.parseObject(deleteEntityInfo, ObjJoinEntity.class);
        List<ObjJoinEntity> allJoinEntity = getAllJoinEntity();
        if (HRStringUtils.equals(deleteJoinEntityBo.getType(), "sub")) {
            // The deleted aliases are the target, matched by alias, and every entity whose long
            // number starts with the target's plus "!"; their fields are removed later by these
            // aliases.
            Set<String> delEntityAliasSet = allJoinEntity.stream()
                    .filter(joinEntity -> HRStringUtils.equals(joinEntity.getEntityAlias(), deleteJoinEntityBo.getEntityAlias())
                            || (joinEntity.getLongNumber() != null && joinEntity.getLongNumber().startsWith(deleteJoinEntityBo.getLongNumber() + "!")))
                    .map(JoinEntityCommonBo::getEntityAlias)
                    .collect(Collectors.toSet());
            allJoinEntity.removeIf(joinEntity -> delEntityAliasSet.contains(joinEntity.getEntityAlias()));
            // 重设longNumber, 删除节点的前缀
            String delSuffix = deleteJoinEntityBo.getLongNumber().substring(0, deleteJoinEntityBo.getLongNumber().lastIndexOf("!") + 1);
            List<ObjJoinEntity> joinEntityBos = allJoinEntity.stream().filter(joinEntity -> joinEntity.getLongNumber() != null && joinEntity.getLongNumber().startsWith(delSuffix)).collect(Collectors.toList());
            String[] delNumSpArr = deleteJoinEntityBo.getLongNumber().split("!");
            // index is the depth of the deleted entity's own position segment; only that segment
            // is changed in each picked path.
            int index = delNumSpArr.length - 1;
            int delNumSp = Integer.parseInt(delNumSpArr[index]);
            for (ObjJoinEntity joinEntityBo : joinEntityBos) {
                String longNumber = joinEntityBo.getLongNumber();
                String[] numSpArr = longNumber.split("!");
                int numSp = Integer.parseInt(numSpArr[index]);
                // Siblings before the deleted one keep their numbers, and later siblings and their
                // subtrees shift down by one: deleting "0!1" turns "0!2" into "0!1" and "0!2!0"
                // into "0!1!0", while "0!0" stays.
                if (numSp < delNumSp) {
                    continue;
                }
                // 后面顺延的更新序号，前面的不需要更新
                numSp--;
                List<String> newLongNumberList = Lists.newArrayListWithCapacity(10);
                for (int i = 0; i < numSpArr.length; i++) {
                    if (i == index) {
                        newLongNumberList.add(String.valueOf(numSp));
                    } else {
                        newLongNumberList.add(numSpArr[i]);
                    }
                }
                String newLongNumber = String.join("!", newLongNumberList);
                joinEntityBo.setLongNumber(newLongNumber);
                // A renumbered path of just "0" has no "!", so it is cleared and no parent is
                // derived from it.
                if (HRStringUtils.equals(newLongNumber, "0")) {
                    joinEntityBo.setLongNumber(null);
                    continue;
                }
                // The parent path is recomputed from the new long number, so "0!1!0" gets parent
                // "0!1".
                joinEntityBo.setParentLongNumber(newLongNumber.substring(0, newLongNumber.lastIndexOf("!")));
            }
            dataMap.put("entityType", "sub");
            // 移除删除实体下的所有字段
            String allFieldTreeNodesStr = getView().getPageCache().get("allFieldTreeNodes");
            List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(allFieldTreeNodesStr, FieldTreeNode.class);
            for (String delEntityAlias : delEntityAliasSet) {
                // Field aliases start with their entity alias and a dot, so the prefix "e2."
                // removes "e2.name" but not the fields of "e20".
                fieldTreeNodes.removeIf(node -> node.getFieldAlias().startsWith(delEntityAlias + "."));
            }
            getView().getPageCache().put("allFieldTreeNodes", SerializationUtils.toJsonString(fieldTreeNodes));
        } else {
            // 清空数据
            allJoinEntity.clear();
            getView().getPageCache().remove("allFieldTreeNodes");
            getView().getPageCache().remove("entityRelations");
            dataMap.put("entityType", "main");
        }
        // The updated list is written back in both branches and sent to the client as the new
        // tree.
        getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(allJoinEntity));
        dataMap.put("entityInfo", allJoinEntity);
        customcontrol.setData(dataMap);
    }

    /**
     * 缓存虚实体主表、子实体配置
     *
     * @param addJoinEntity 新增Join Entity
     */
    private void addJoinEntity(ObjJoinEntity addJoinEntity) {
        // Appends to the cached list, starting a new list when the cache entry is empty, and
        // writes the whole list back.
        String entityStr = getView().getPageCache().get("joinEntities");
        List<ObjJoinEntity> joinEntityBos;
        if (HRStringUtils.isNotEmpty(entityStr)) {
            joinEntityBos = JSON.parseArray(entityStr, ObjJoinEntity.class);
        } else {
            joinEntityBos = Lists.newArrayListWithCapacity(10);
        }
        joinEntityBos.add(addJoinEntity);
        getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntityBos));
    }

    /**
     * 根据虚实体主实体以及子实体，调用接口查询实体所有的可用字段
     */
    private FieldTreeNode addEntityFields(String entityAlias, String entityNumber, String entityType) {
        // Only the main/sub distinction comes from the caller; the other getEntityFiledBo
        // arguments are fixed at null or false.
        boolean isMainEntity = HRStringUtils.equals(entityType, "main");
        FieldDefineService service = new FieldDefineService();
        return service.getEntityFiledBo(entityNumber, entityAlias, isMainEntity, null, false, null);
    }

    private Optional<ObjJoinEntity> getEntityBoByLongNumber(String longNumber) {
        String entityStr = getView().getPageCache().get("joinEntities");
        // Relies on "joinEntities" being cached, which addJoinEntity has just done in dragEntity;
        // if several entities share the long number, findAny returns one of them.
        List<ObjJoinEntity> joinEntityBos = JSON.parseArray(entityStr, ObjJoinEntity.class);
        return joinEntityBos.stream().filter(entity -> HRStringUtils.equals(entity.getLongNumber(), longNumber)).findAny();
    }

    /**
     * 缓存关联关系缓存：设置右实体的关联关系信息
     */
    private void updateEntityRelationCache(ObjEntityRelation entityRelationBo) {
        // Matches on the relation's join-entity alias, its right side, and stores the relation on
        // that entity only; with no match the list is written back unchanged.
        List<ObjJoinEntity> allJoinEntity = getAllJoinEntity();
        allJoinEntity.stream().filter(entityBo -> HRStringUtils.equals(entityBo.getEntityAlias(), entityRelationBo.getJoinEntityAlias()))
                .findAny().ifPresent(entityBo -> entityBo.setEntityRelation(entityRelationBo));
        getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(allJoinEntity));
    }

    /**
     * 更新虚实体关联关系信息
     *
     * @param returnData 返回参数
     */
    public void updateEntityRelation(Object returnData) {
        // The string form of returnData must be the relation JSON; the relation replaces the
        // cached one on its right-side entity, and the client then gets it under
        // "setEntityRelation".
        ObjEntityRelation entityRelationBo = SerializationUtils.fromJsonString(returnData.toString(), ObjEntityRelation.class);
        // 更新关联关系缓存
        updateEntityRelationCache(entityRelationBo);
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "setEntityRelation");
        dataMap.put("entityRelation", entityRelationBo);
        customcontrol.setData(dataMap);
    }
}
