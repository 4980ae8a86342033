/*
 * Manages the selected query fields of the virtual entity configuration form. It opens a modal
 * form for renaming a field. It fills in each field's complex type and control type where they are
 * missing. For every selected base-data field it appends the matching ".id" field, built from the
 * original selection or the field tree held in the page cache under "allFieldTreeNodes". After a
 * rename it sends the new name to the "customcontrolap" custom control and writes it back into
 * both the field-tree cache and the paged query-field cache. The field-setting methods change the
 * ObjQueryField objects passed to them in place.
 */
package kd.hr.hies.formplugin.processor;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.ModifyFieldNameBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.bo.ObjQueryField;
import kd.hr.hies.common.util.VirEntityCfgService;
import kd.hr.hies.formplugin.VirEntityCfgEdit;

import org.apache.commons.collections4.CollectionUtils;

/**
 * hies-虚拟实体配置单据-字段组装处理类
 *
 */
@ExcludeFromJacocoGeneratedReport
public class VirEntityCfgFieldProcessor extends VirEntityCfgCommonProcessor {

    /**
     * 构造函数
     *
     * @param plugin 单据插件
     */
    public VirEntityCfgFieldProcessor(VirEntityCfgEdit plugin) {
        super(plugin);
    }

    /**
     * 打开修改字段上显示名称页面
     * @param args event参数
     */
    public void openModifyFieldPage(CustomEventArgs args) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_modifyfieldname");
        //弹窗modal
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The raw event arguments are passed on unchanged as "modifyFieldNameParams", which the
        // modal form reads for the field being renamed.
        parameter.setCustomParam("modifyFieldNameParams", args.getEventArgs());
        // The callback action id matches the form id, so the plugin's close handler can tell this
        // dialog's return apart from other popups.
        parameter.setCloseCallBack(new CloseCallBack(getPlugin(), "hbp_modifyfieldname"));
        getView().showForm(parameter);
    }

    /**
     * 设置字段复杂类型
     *
     * @param queryFieldBos 查询字段集合
     */
    public void setFieldComplexType(List<ObjQueryField> queryFieldBos) {
        // A null or empty list is left as it is.
        if (CollectionUtils.isEmpty(queryFieldBos)) {
            return;
        }
        for (ObjQueryField queryField : queryFieldBos) {
            //没有值，再查一次
            if (queryField.getComplexType() == null) {
                // Only fields with a null complex type are resolved, so a type that is already set
                // is never overwritten.
                String baseDataNum = queryField.getBaseDataNum();
                // With no base data number the field is a plain field and gets NORMAL without a
                // lookup.
                if (HRStringUtils.isEmpty(baseDataNum)) {
                    queryField.setComplexType(FieldComplexType.NORMAL.getValue());
                    continue;
                }
                // Otherwise the complex type is looked up from the base data number, so each such
                // field costs one lookup per call.
                String baseDataType = AnalyseObjectUtil.getBaseDataType(baseDataNum);
                queryField.setComplexType(baseDataType);
            }
        }
    }

    /**
     * 设置字段控件类型
     *
     * @param queryFieldBos 查询字段集合
     */
    public void setFieldControlType(List<ObjQueryField> queryFieldBos) {
        if (CollectionUtils.isEmpty(queryFieldBos)) {
            return;
        }
        // The service fills control types first, and the loop then only fixes the fields still
        // left blank.
        VirEntityCfgService.setFieldControlType(queryFieldBos);
        for (ObjQueryField queryFieldBo : queryFieldBos) {
            if (HRStringUtils.isNotEmpty(queryFieldBo.getControlType())) {
                continue;
            }
            // A blank field borrows the control type of another entry with the same alias, for
            // example two "org.name" entries where only one has "text". The identity check skips
            // the field itself, and findAny means any one match may win. Fields filled earlier in
            // the loop can act as sources for later ones.
            queryFieldBos.stream()
                    .filter(field -> field != queryFieldBo && HRStringUtils.isNotEmpty(field.getControlType())
                            && HRStringUtils.equals(field.getFieldAlias(), queryFieldBo.getFieldAlias()))
                    .findAny().ifPresent(field -> queryFieldBo.setControlType(field.getControlType()));
        }
    }

    /**
     * 设置基础资料的id
     *
     * @param virtualEntity 是否虚拟实体
     * @return 补充了基础资料id字段的查询字段集合
     */
    public List<ObjQueryField> setBaseDataIdFields(boolean virtualEntity) {
        // This list is both changed and returned, with the new ".id" fields appended to its end.
        List<ObjQueryField> queryFieldBos = getQueryFields();
        // Collectors.toMap throws IllegalStateException on duplicate keys, so the original fields,
        // the current fields and the tree nodes must each have unique aliases.
        List<ObjQueryField> originalQueryFields = this.getOriginalQueryFields();
        // 原始已选字段集合
        Map<String, ObjQueryField> originalFieldMap = originalQueryFields.stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias,Function.identity()));

        String fieldTreeNodeStr = (String) getView().getPageCache().get("allFieldTreeNodes");
        if (HRStringUtils.isEmpty(fieldTreeNodeStr)) {
            // Without cached tree nodes the method returns a new empty list and leaves the query
            // fields unchanged.
            return new ArrayList<>(0);
        }
        List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(fieldTreeNodeStr, FieldTreeNode.class);
        Map<String, ObjQueryField> queryFieldBoMap = queryFieldBos.stream()
                .collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, field -> field));
        Map<String, FieldTreeNode> treeNodeMap = fieldTreeNodes.stream()
                .collect(Collectors.toMap(FieldTreeNode::getFieldAlias, treeNode -> treeNode));

        List<ObjQueryField> newQueryFieldBoList = Lists.newArrayListWithCapacity(10);
        // 用来过滤不能重复添加的
        Set<String> addAlias = Sets.newHashSetWithExpectedSize(16);
        for (ObjQueryField queryFieldBo : queryFieldBos) {
            String fieldAlias = queryFieldBo.getFieldAlias();
            // Only base-data fields get a companion id field.
            if (AnalyseObjectUtil.isBaseDataType(queryFieldBo.getComplexType())) {
                // The last path segment is swapped for "id", for example "org.name" becomes
                // "org.id". The alias must contain a dot, or substring(0, -1) throws.
                String fieldAliasId = fieldAlias.substring(0, fieldAlias.lastIndexOf(".")) + ".id";
                ObjQueryField originQueryField = originalFieldMap.get(fieldAliasId);
                // The id field is added only if it is not already selected and was not added
                // earlier in this call. For example, "org.name" and "org.number" together add
                // "org.id" once. Because of short-circuiting, addAlias only records aliases that
                // are not selected.
                if (!queryFieldBoMap.containsKey(fieldAliasId) && addAlias.add(fieldAliasId)) {
                    // 如果原来已选字段中存在
                    if(originQueryField!=null){
                        // An id field that was in the original selection is reused as is, so its
                        // earlier settings, such as its name, are kept.
                        newQueryFieldBoList.add(originQueryField);
                        continue;
                    }
                    FieldTreeNode fieldTreeNode = treeNodeMap.get(fieldAliasId);
                    ObjQueryField newQueryFieldBo = new ObjQueryField();
                    // For a virtual entity the id field inherits its entity, base data and entry
                    // flags from the base-data field, and the tree node supplies only the names.
                    // If there is no tree node, the alias itself becomes the name.
                    if (virtualEntity) {
                        if (fieldTreeNode != null) {
                            newQueryFieldBo.setFieldName(fieldTreeNode.getName());
                            newQueryFieldBo.setOriFieldName(new LocaleString(fieldTreeNode.getOriginalName()));
                        } else {
                            newQueryFieldBo.setFieldName(new LocaleString(fieldAliasId));
                        }
                        newQueryFieldBo.setEntityNumber(queryFieldBo.getEntityNumber());
                        newQueryFieldBo.setEntityName(queryFieldBo.getEntityName());
                        newQueryFieldBo.setFieldAlias(fieldAliasId);
                        // The field path is trimmed the same way as the alias, for example
                        // "a.org.name" becomes "a.org.id".
                        newQueryFieldBo.setFieldPath(queryFieldBo.getFieldPath().substring(0, queryFieldBo.getFieldPath().lastIndexOf(".")) + ".id");
                        newQueryFieldBo.setBaseDataNum(queryFieldBo.getBaseDataNum());
                        newQueryFieldBo.setBaseDataIdType(queryFieldBo.getBaseDataIdType());
                        newQueryFieldBo.setComplexType(queryFieldBo.getComplexType());
                        newQueryFieldBo.setVirtualEntityField(true);
                        newQueryFieldBo.setEntryFieldFlag(queryFieldBo.getEntryFieldFlag());
                        newQueryFieldBo.setSubEntryFieldFlag(queryFieldBo.getSubEntryFieldFlag());
                        newQueryFieldBoList.add(newQueryFieldBo);
                    } else {
                        // For a real entity every property comes from the tree node, so a tree
                        // node must exist for the id alias.
                        newQueryFieldBo.setOriFieldName(new LocaleString(fieldTreeNode.getOriginalName()));
                        newQueryFieldBo.setFieldName(fieldTreeNode.getName());
                        newQueryFieldBo.setEntityNumber(fieldTreeNode.getEntityNumber());
                        newQueryFieldBo.setEntityName(fieldTreeNode.getEntityName());
                        newQueryFieldBo.setFieldAlias(fieldTreeNode.getFieldAlias());
                        newQueryFieldBo.setFieldPath(fieldTreeNode.getFieldPath());
                        newQueryFieldBo.setBaseDataNum(fieldTreeNode.getBaseDataNum());
                        newQueryFieldBo.setBaseDataIdType(fieldTreeNode.getBaseDataIdType());
                        newQueryFieldBo.setValueType(fieldTreeNode.getValueType());
                        newQueryFieldBo.setComplexType(fieldTreeNode.getComplexType());
                        newQueryFieldBo.setVirtualEntityField(false);
                        newQueryFieldBo.setEntryFieldFlag(fieldTreeNode.getEntryField());
                        newQueryFieldBo.setSubEntryFieldFlag(fieldTreeNode.getSubEntryField());
                        newQueryFieldBoList.add(newQueryFieldBo);
                    }
                }
            }
        }
        // New fields are appended after the loop because adding to queryFieldBos while iterating
        // over it would throw ConcurrentModificationException.
        if (CollectionUtils.isNotEmpty(newQueryFieldBoList)) {
            queryFieldBos.addAll(newQueryFieldBoList);
        }
        return queryFieldBos;
    }

    /**
     * 修改字段名保存之后调用
     *
     * @param returnData 返回值
     */
    public void setFieldNewName(Object returnData) {
        // The front-end control gets the rename first, then both caches are updated so later reads
        // see the same name.
        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "modifyFieldName");
        dataMap.put("data", returnData);
        customcontrol.setData(dataMap);

        // returnData must be a ModifyFieldNameBo, or this cast throws ClassCastException.
        ModifyFieldNameBo bo = (ModifyFieldNameBo) returnData;
        // 所有字段
        String treeNodeStr = (String) this.getView().getPageCache().get("allFieldTreeNodes");
        if (HRStringUtils.isNotEmpty(treeNodeStr)) {
            List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(treeNodeStr, FieldTreeNode.class);
            // Only one node with a matching alias is renamed. The whole list is then
            // re-serialized, because the cache holds JSON and not live objects.
            fieldTreeNodes.stream()
                    .filter(node -> HRStringUtils.equals(bo.getFieldAlias(), node.getFieldAlias()))
                    .findAny().ifPresent(node -> node.setName(bo.getName()));
            this.getView().getPageCache().put("allFieldTreeNodes", SerializationUtils.toJsonString(fieldTreeNodes));
        }
        // 已选字段
        String queryFieldStr = VirEntityCfgService.getPageCache(this.getView());
        if (HRStringUtils.isNotEmpty(queryFieldStr)) {
            // Only one selected field with a matching alias is renamed, and the list is written
            // back through the paged cache helper.
            List<ObjQueryField> queryFieldBoList = JSON.parseArray(queryFieldStr, ObjQueryField.class);
            queryFieldBoList.stream().filter(fieldBo -> HRStringUtils.equals(bo.getFieldAlias(), fieldBo.getFieldAlias())).findAny()
                    .ifPresent(fieldBo -> fieldBo.setFieldName(bo.getName()));
            VirEntityCfgService.putPageCache(this.getView(), queryFieldBoList);
        }
    }

}
