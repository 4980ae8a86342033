/*
 * Helper held by the virtual entity configuration plugin that reads and writes JSON lists in the
 * plugin's page cache. It covers joined entities, entity relations, current and original query
 * fields, and a flattened list of all field tree nodes. Each read parses a new list from the cache
 * string, so changes to a returned list are not saved unless a caller writes it back.
 * getSelectedQueryFields joins the field tree nodes from the front end with the original query
 * fields stored by alias, and setAllFieldsToCache adds to the stored field node list.
 */
package kd.hr.hies.formplugin.processor;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.bo.ObjEntityRelation;
import kd.hr.hies.common.bo.ObjJoinEntity;
import kd.hr.hies.common.bo.ObjQueryField;
import kd.hr.hies.common.constant.VirEntityCfgConstants;
import kd.hr.hies.common.util.VirEntityCfgService;
import kd.hr.hies.formplugin.VirEntityCfgEdit;

/**
 * Description:虚拟实体配置页面公共处理器
 */
@ExcludeFromJacocoGeneratedReport
public class VirEntityCfgCommonProcessor implements VirEntityCfgConstants {

    private final VirEntityCfgEdit plugin;

    public VirEntityCfgCommonProcessor(VirEntityCfgEdit virEntityCfgEdit) {
        this.plugin = virEntityCfgEdit;
    }

    /**
     * 取数对象下已选取字段
     * @param entityNodes 实体及字段参数
     * @return ObjQueryField 各实体字段属性集合
     */
    public List<ObjQueryField> getSelectedQueryFields(Object entityNodes){
        // A null node payload gives an immutable empty list.
        if(entityNodes == null)
        {
            return Collections.emptyList();
        }

        String queryFieldsStr = getView().getPageCache().get("originQueryFields");
        Map<String, ObjQueryField> queryFieldMap = Collections.emptyMap();
        if(HRStringUtils.isNotEmpty(queryFieldsStr)){
            List<ObjQueryField> queryFieldBos = JSON.parseArray(queryFieldsStr, ObjQueryField.class);
            // Stored fields are keyed by alias; Collectors.toMap throws IllegalStateException if
            // two stored fields share an alias.
            queryFieldMap = queryFieldBos.stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, field -> field));
        }

        List<ObjQueryField> selectedQueryFields = Lists.newArrayListWithCapacity(10);
        // The payload is serialised to JSON and parsed again, turning whatever the front end sent
        // into FieldTreeNode objects.
        List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(SerializationUtils.toJsonString(entityNodes), FieldTreeNode.class);

        for (FieldTreeNode fieldTreeNode : fieldTreeNodes) {
            // Only nodes that are selected and flagged as fields are kept, so entity nodes are
            // skipped.
            if (fieldTreeNode.getSelected() && fieldTreeNode.getField()) {
                // A stored field with the same alias is reused, so its other properties are kept
                // while the tree attributes set below overwrite the rest. An unmatched alias
                // starts from a blank ObjQueryField.
                ObjQueryField queryFieldBo = queryFieldMap.get(fieldTreeNode.getFieldAlias());
                if(queryFieldBo == null){
                    queryFieldBo = new ObjQueryField();
                }
                queryFieldBo.setFieldName(fieldTreeNode.getName());
                queryFieldBo.setEntityNumber(fieldTreeNode.getEntityNumber());
                queryFieldBo.setEntityName(fieldTreeNode.getEntityName());
                queryFieldBo.setFieldAlias(fieldTreeNode.getFieldAlias());
                queryFieldBo.setFieldPath(fieldTreeNode.getFieldPath());
                queryFieldBo.setValueType(fieldTreeNode.getValueType());
                queryFieldBo.setComplexType(fieldTreeNode.getComplexType());
                queryFieldBo.setBaseDataNum(fieldTreeNode.getBaseDataNum());
                queryFieldBo.setBaseDataIdType(fieldTreeNode.getBaseDataIdType());
                queryFieldBo.setOriFieldName(new LocaleString(fieldTreeNode.getOriginalName()));
                queryFieldBo.setEntryFieldFlag(fieldTreeNode.getEntryField());
                queryFieldBo.setSubEntryFieldFlag(fieldTreeNode.getSubEntryField());
                selectedQueryFields.add(queryFieldBo);
            }
        }
        return selectedQueryFields;
    }

    /**
     * 获取所有加入实体
     * @return  ObjJoinEntity 已加入实体集合
     */
    public List<ObjJoinEntity> getAllJoinEntity(){
        // When joinEntities is missing, this returns an immutable empty list, unlike the other
        // getters here, which return a mutable empty list.
        List<ObjJoinEntity> joinEntityBos = Collections.emptyList();
        String entityStr = getView().getPageCache().get("joinEntities");
        if(HRStringUtils.isNotEmpty(entityStr)){
            joinEntityBos = JSON.parseArray(entityStr, ObjJoinEntity.class);
        }
        return joinEntityBos;
    }

    /**
     * 获取实体关系信息
     * @return ObjEntityRelation 实体关系信息集合
     */
    public List<ObjEntityRelation> getEntityRelations(){
        List<ObjEntityRelation> entityRelations = Lists.newArrayListWithCapacity(10);
        String entityRelationStr = getView().getPageCache().get("entityRelations");
        if(HRStringUtils.isNotEmpty(entityRelationStr)){
            entityRelations = JSON.parseArray(entityRelationStr, ObjEntityRelation.class);
        }
        return entityRelations;
    }

    public List<ObjQueryField> getQueryFields(){
        List<ObjQueryField> queryFields = Lists.newArrayListWithCapacity(10);
        // The current query fields are read through VirEntityCfgService rather than by a page
        // cache key here.
        String queryFieldStr = VirEntityCfgService.getPageCache(this.getView());
        if(HRStringUtils.isNotEmpty(queryFieldStr)){
            queryFields = JSON.parseArray(queryFieldStr, ObjQueryField.class);
        }
        return queryFields;
    }

    public List<ObjQueryField> getOriginalQueryFields(){
        List<ObjQueryField> queryFields = Lists.newArrayListWithCapacity(10);
        String queryFieldStr = getView().getPageCache().get("originQueryFields");
        if(HRStringUtils.isNotEmpty(queryFieldStr)){
            queryFields = JSON.parseArray(queryFieldStr, ObjQueryField.class);
        }
        return queryFields;
    }

    /**
     * The given nodes are flattened and appended to any cached list, with no duplicate check, so
     * adding the same fields twice stores them twice.
     */
    public void setAllFieldsToCache(List<FieldTreeNode> entityAllFields){
        String allFieldTreeNodesStr = getView().getPageCache().get("allFieldTreeNodes");
        if(HRStringUtils.isNotEmpty(allFieldTreeNodesStr)){
            List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(allFieldTreeNodesStr, FieldTreeNode.class);
            entityAllFields.forEach(field -> addFieldTreeNode(field, fieldTreeNodes));
            getView().getPageCache().put("allFieldTreeNodes",  SerializationUtils.toJsonString(fieldTreeNodes));
        }else{
            List<FieldTreeNode> allFieldTreeNodes = Lists.newArrayListWithCapacity(10);
            entityAllFields.forEach(field -> addFieldTreeNode(field, allFieldTreeNodes));
            getView().getPageCache().put("allFieldTreeNodes",  SerializationUtils.toJsonString(allFieldTreeNodes));
        }
    }

    /**
     * Walks depth-first, adding each node flagged as a field before its children; for an entity
     * node with field children f1 and f2, only f1 and f2 are added. Non-field nodes are still
     * searched for field children.
     */
    private void addFieldTreeNode(FieldTreeNode node,List<FieldTreeNode> allFieldTreeNodes){
        if(node.getField()){
            allFieldTreeNodes.add(node);
        }
        if(node.getChildren() != null){
            for (FieldTreeNode child : node.getChildren()){
                addFieldTreeNode(child,allFieldTreeNodes);
            }
        }
    }

    /**
     * View and model are always taken from the owning plugin at call time, so the processor holds
     * no view state of its own.
     */
    public IFormView getView() {
        return plugin.getView();
    }

    public IDataModel getModel(){
        return plugin.getView().getModel();
    }

    public VirEntityCfgEdit getPlugin() {
        return plugin;
    }
}
