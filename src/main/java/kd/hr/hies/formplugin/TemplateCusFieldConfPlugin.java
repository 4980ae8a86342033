/*
 * Runs a child form that edits the entry grid "cusfieldentryentity", in which each row pairs an
 * entity field (number plus a "name(number)" display text) with a default value (display text plus
 * a stored value). Clicking a row's name text opens a modal field tree that filters out fields
 * already checked or already listed. Clicking the default text opens "hies_fielddefaultval". Each
 * popup's action id carries the row index, which closedCallBack parses back to know which row to
 * write. Every default change is mirrored to the parent view through
 * TemplateFormCommonUtil.updateParentEntry under key "defvalprop". Formula defaults (return type
 * "2") are stored with a "$dynamicFlag_" prefix, and the fields they reference are checked and
 * disabled in the tree "treeviewap"; clearing such a default enables those nodes again.
 */
package kd.hr.hies.formplugin;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.util.EntityTreeServiceHelper;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.TemplateEntityFieldUtil;
import kd.hr.hies.common.util.TemplateExportAttrUtil;
import kd.hr.hies.common.util.TemplateFormCommonUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 模板自定义字段配置
 */
@ExcludeFromJacocoGeneratedReport
public class TemplateCusFieldConfPlugin extends HRDynamicFormBasePlugin {
    /**
     * Compared case-insensitively in click() against the name of the status enum on the form show
     * parameter, so read-only forms ignore clicks.
     */
    private static final String STATUS_VIEW = "VIEW";
    /**
     * 属性取值
     */
    private final static String CALLBACK_SELECTREFPROPS = "selectrefprops";

    /**
     * Key of the field-name text column. closedCallBack also looks for it as a substring of the
     * action id. The default-value id "deffieldvalname_callback#n" does not contain it, so the two
     * callback branches never overlap.
     */
    private final static String FIELD_DEFFIELDNAME = "deffieldname";
    /**
     * Field number of the row, set only from the picker's result. updateParentEntry uses it to
     * find the matching row in the parent.
     */
    private final static String FIELD_DEFFIELDNUMBER = "deffieldnumber";
    private final static String FIELD_DEFFIELDVALNAME = "deffieldvalname";
    /**
     * Stored default value. For formulas it holds "$dynamicFlag_" followed by the formula value.
     * For basedata and bill fields it holds a primary key, for dates it holds epoch milliseconds,
     * and for multi-select basedata it holds comma-joined ids.
     */
    private final static String FIELD_DEFFIELDVALPROP = "deffieldvalprop";
    /**
     * Prefix of the default-value popup's action id. showDefValForm appends "#" plus the row
     * index, so row 3 gives "deffieldvalname_callback#3".
     */
    private final static String FIELD_DEFFIELDVALNAME_CALLBACK = "deffieldvalname_callback";
    /**
     * Form id of the modal field-tree picker opened by showFieldForm.
     */
    private final static String FIELD_SELECT_FORM = "hies_subentityfieldf7";

    /**
     * Only the name and default-value text edits get a click listener here, so click() receives
     * events from these two controls.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        TextEdit fieldNameText = (TextEdit) this.getView().getControl(FIELD_DEFFIELDNAME);
        TextEdit fieldValNameText = (TextEdit) this.getView().getControl(FIELD_DEFFIELDVALNAME);
        fieldNameText.addClickListener(this);
        fieldValNameText.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Only TextEdit sources are handled; clicks from any other control fall through with no
        // effect.
        if (evt.getSource() instanceof TextEdit) {
            TextEdit source = (TextEdit) evt.getSource();
            String entryKey = source.getEntryKey();
            // 查看状态不响应事件
            if (source.getView().getFormShowParameter().getStatus().name().equalsIgnoreCase(TemplateCusFieldConfPlugin.STATUS_VIEW)) {
                return;
            }
            // Only text edits inside the custom-field grid are handled. The popups act on the
            // first selected row, and the click returns silently when no row is selected.
            if ("cusfieldentryentity".equals(entryKey)) {
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl("cusfieldentryentity");
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    return;
                }
                // The row index is carried into each popup's action id, so the callback can update
                // the right row after the modal closes.
                int rowNum = selectRows[0];

                String fieldKey = source.getKey();
                if (HRStringUtils.equals(TemplateCusFieldConfPlugin.FIELD_DEFFIELDNAME, fieldKey)) {
                    openUnSelectedFieldForm(rowNum);
                }//选择导出属性
                else if (HRStringUtils.equals("exptattr", fieldKey)) {
                    TemplateExportAttrUtil.showSelectExportPropForm(this.getView(), this);
                }
                //选择字段默认值
                else if (HRStringUtils.equals(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALNAME, fieldKey)) {
                    showDefValForm(rowNum);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        if (TemplateCusFieldConfPlugin.FIELD_DEFFIELDNAME.equals(propName)) {
            String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
            // Editing the field name resets the row: the default is cleared (also on the parent,
            // under the old field number), then number and name are blanked. The row object is
            // changed directly, then the grid is refreshed.
            int row = args.getChangeSet()[0].getRowIndex();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cusfieldentryentity");
            DynamicObject dynamicObject = entryEntity.get(row);
            clearDefVal(dynamicObject, entityNumber);
            dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDNUMBER, "");
            dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDNAME, "");
            this.getView().updateView("cusfieldentryentity");
        } else if (TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALNAME.equals(propName)) {
            String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
            int rowNum = args.getChangeSet()[0].getRowIndex();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cusfieldentryentity");
            DynamicObject dynamicObject = entryEntity.get(rowNum);
            // deffieldvalprop must be read here before clearDefVal blanks it; calling in the other
            // order would pass an empty formula and leave the referenced tree nodes disabled.
            dealFormulaClear(entityNumber, (String) dynamicObject.get(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALPROP));
            clearDefVal(dynamicObject, entityNumber);
            this.getView().updateView("cusfieldentryentity");
        }
    }

    /**
     * Blanks both default columns of the row and sets the parent's "defvalprop" to "" for the
     * row's current field number. Callers must run it before changing deffieldnumber, or the
     * parent entry of the old field keeps a stale default.
     */
    private void clearDefVal(DynamicObject dynamicObject, String entityNumber) {
        dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALNAME, "");
        dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALPROP, "");
        TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, dynamicObject.getString(TemplateCusFieldConfPlugin.FIELD_DEFFIELDNUMBER),
                "defvalprop", "");
    }

    /**
     * 子实体字段默认值展示表单
     *
     * @param rowNum 分录行号
     */
    private void showDefValForm(int rowNum) {
        //子实体编码
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
        // 获取行数据
        DynamicObject entity = this.getModel().getEntryRowEntity("cusfieldentryentity", rowNum);
        //字段编码
        String fieldNumber = entity.getString(TemplateCusFieldConfPlugin.FIELD_DEFFIELDNUMBER);
        // No field chosen yet means there is nothing to set a default for, so a tip is shown and
        // no form opens.
        if (StringUtils.isBlank(fieldNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择字段", HiesCommonRes.TemplateCusFieldConfPlugin_1.resId(), "hrmp-hies-common", new Object[0]));
            return;
        }

        // The caption is filled with the field's display name looked up from the entity number and
        // field number.
        String fieldName = TemplateFormCommonUtil.getDisplayName(entityNumber, fieldNumber);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(ResManager.loadKDString("%s字段默认值配置",
                HiesCommonRes.TemplateCusFieldConfPlugin_2.resId(), "hrmp-hies-common", fieldName));
        showParameter.setFormId("hies_fielddefaultval");
        Map<String, Object> customParams = showParameter.getCustomParams();
        //传回数据
        customParams.put("childentity", entityNumber);
        customParams.put("fieldnumber", fieldNumber);
        //默认值
        if (StringUtils.isNotBlank(entity.getString(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALPROP)) &&
                entity.getString(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALPROP).contains("$dynamicFlag_")) {
            // For a formula default the popup gets "$dynamicFlag_" plus the display name rather
            // than the stored value. For example, stored "$dynamicFlag_X" with display "N" passes
            // "$dynamicFlag_N".
            customParams.put("defvalprop", "$dynamicFlag_" + entity.getString(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALNAME));
        } else {
            customParams.put("defvalprop", entity.getString(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALPROP));
        }
        //已勾选节点
        customParams.put("checkedNode", this.getPageCache().get("checkedNode"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("1000");
        styleCss.setHeight("600");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // The row index is appended after "#"; closedCallBack splits on "#" and parses keys[1] to
        // get the row back.
        showParameter.setCloseCallBack(new CloseCallBack(this, TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALNAME_CALLBACK + "#" + rowNum));
        this.getView().showForm(showParameter);
    }

    /**
     * 为展示选中实体字段弹窗表单
     *
     * @param rowNum 分录行号
     */
    private void openUnSelectedFieldForm(int rowNum) {
        // The entity number comes from the "entityId" custom parameter given to this form; its
        // metadata supplies the entity name shown in the picker.
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        String entityName = mainType.getName();
        String caption = ResManager.loadKDString("实体字段选择", HiesCommonRes.TemplateCusFieldConfPlugin_3.resId(), "hrmp-hies-common", new Object[0]);
        // The action id is "deffieldname" plus "_" plus the row, such as "deffieldname_4". Because
        // the constant has no underscore, splitting on "_" puts the row at index 1.
        showFieldForm(buildTreeNodesByEntityType(entityNumber, "", getFieldFilter()), entityNumber, entityName, TemplateCusFieldConfPlugin.FIELD_DEFFIELDNAME + "_" + rowNum, caption);
    }

    /**
     * 调起选择字段列表
     *
     * @param entityFieldTreeNode 字段树
     * @param entityNumber 实体编码
     * @param entityAlias 实体名称
     * @param actionId 回调标识
     */
    private void showFieldForm(TreeNode entityFieldTreeNode, String entityNumber, String entityAlias,
                               String actionId, String caption) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(TemplateCusFieldConfPlugin.FIELD_SELECT_FORM);

        // The tree is sent to the picker as a JSON string because custom parameters are passed as
        // plain values.
        String nodesJson = SerializationUtils.toJsonString(entityFieldTreeNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.getCustomParams().put("entityalias", entityAlias);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        // "rowindex" is always 0 here; the real target row travels in the action id instead.
        showParameter.getCustomParams().put("rowindex", 0);

        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(caption);
        this.getView().showForm(showParameter);
    }

    /**
     * 选中字段需过滤
     */
    private List<String> getFieldFilter() {
        // Builds the exclusion list in two parts: the ids of nodes checked in the tree (null
        // entries skipped), then every field number already used in the grid. The list is passed
        // as the filter to buildTreeNodesByEntityType, and duplicates between the two parts are
        // not removed.
        Set<TreeNode> checkedNode = EntityTreeServiceHelper.getCheckedNode(this.getView());
        List<String> fieldList = Lists.newArrayListWithExpectedSize(checkedNode.size());
        for (TreeNode treeNode : checkedNode) {
            if (Objects.nonNull(treeNode)) {
                fieldList.add(treeNode.getId());
            }
        }

        // Adding the grid's own field numbers keeps the same field from being offered for a second
        // row.
        Set<String> fieldNumberList = TemplateFormCommonUtil.getAllListIdSet(this.getModel(),
                        "cusfieldentryentity", TemplateCusFieldConfPlugin.FIELD_DEFFIELDNUMBER);
        fieldList.addAll(fieldNumberList);
        return fieldList;
    }

    /**
     * 根据实体构建字段树
     *
     * @param entityNumber 实体编码
     * @param parentId 父节点id
     * @param filter 需过滤的字段
     */
    private TreeNode buildTreeNodesByEntityType(String entityNumber, String parentId, List<String> filter) {
        // Builds the field tree from the entity's metadata with the primary-key field excluded.
        // The root is then re-parented to parentId, which is "" for the picker.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter(mainEntityType);
        parameter.setIncludePKField(false);
        TreeNode childNode = TemplateEntityFieldUtil.buildBillTreeNodes(this.getView(), parameter, false, "", true, filter);
        childNode.setParentid(parentId);
        return childNode;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Dispatches on the action id: "deffieldname_n" for the field picker, "selectrefprops" for
        // export attributes, and "deffieldvalname_callback#n" for the default-value form.
        String actionId = closedCallBackEvent.getActionId();
        // 选中字段弹窗返回结果
        if (actionId.contains(TemplateCusFieldConfPlugin.FIELD_DEFFIELDNAME)) {
            // For example, "deffieldname_2" splits into ["deffieldname", "2"], so the row to
            // update is 2.
            String[] keys = actionId.split("_");
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity("cusfieldentryentity");
            //当前选择行
            int selectRowIndex = Integer.parseInt(keys[1]);
            DynamicObject dynObject = (DynamicObject) dynColl.get(selectRowIndex);

            Map returnData = (Map) closedCallBackEvent.getReturnData();
            // An empty return means the picker was closed without a choice, and the row stays
            // unchanged.
            if (!ObjectUtils.isEmpty(returnData)) {
                // The field number and its display name are both derived from the selected node id
                // by TemplateFormCommonUtil.
                String currNodeId = (String) returnData.get("currNodeId");
                // 获取字段编码
                String fieldNumber = TemplateFormCommonUtil.getFieldNumber(currNodeId);
                String fieldName = TemplateFormCommonUtil.getDisplayName(currNodeId);
                // The display text has the form "name(number)". The old field's default is
                // cleared first, while the row still holds the old field number.
                String displayName = String.format(Locale.ROOT,
                        ResManager.loadKDString("%1$s(%2$s)", HiesCommonRes.TemplateCusFieldConfPlugin_0.resId(), "hrmp-hies-common",
                                new Object[0]), fieldName, fieldNumber);
                clearDefVal(dynObject, (String) this.getView().getFormShowParameter().getCustomParam("entityId"));
                dynObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDNUMBER, fieldNumber);
                dynObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDNAME, displayName);
                // Only the changed row is redrawn.
                this.getView().updateView("cusfieldentryentity", selectRowIndex);
            }
        }
        //选择导出属性
        else if (TemplateCusFieldConfPlugin.CALLBACK_SELECTREFPROPS.equals(actionId)) {
            // A null list means the selection was cancelled. Otherwise the chosen properties are
            // applied, and the parent gets them comma-joined, so ["a","b"] becomes "a,b".
            List<String> retdata = (List<String>) closedCallBackEvent.getReturnData();
            if (retdata != null) {
                IDataModel model = this.getModel();
                // The entity number is read from row 0 of "treeentryentity", while the row index
                // passed on is the grid's current row.
                String entityNumber = (String) model.getEntryRowEntity("treeentryentity", 0).get("childentity");
                TemplateExportAttrUtil.setExportProps(entityNumber, this.getView(), retdata, model.getEntryCurrentRowIndex("treeentryentity"));
                TemplateFormCommonUtil.updateParentEntry(this.getView(), model.getEntryCurrentRowIndex("treeentryentity"),
                        "exptattr", String.join(",", retdata));
            }
        }
        //选择字段默认值
        else if (actionId.contains(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALNAME_CALLBACK)) {
            // An empty map or an empty "defvalprop" returns early, so the row keeps its previous
            // default.
            Map returnData = (Map) closedCallBackEvent.getReturnData();
            if (ObjectUtils.isEmpty(returnData)) {
                return;
            }

            Object defValProp = returnData.get("defvalprop");
            if (ObjectUtils.isEmpty(defValProp)) {
                return;
            }
            String[] keys = actionId.split("#");
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity("cusfieldentryentity");

            //当前选择行
            int selectRowIndex = Integer.parseInt(keys[1]);
            DynamicObject dynamicObject = (DynamicObject) dynColl.get(selectRowIndex);

            // The entity and field numbers come from the returned map, which showDefValForm filled
            // from "childentity" and "fieldnumber".
            String entityNumber = (String) returnData.get("childentity");
            String fieldNumber = (String) returnData.get("fieldnumber");
            // Type "2" marks a formula default; every other type goes to the per-field-type
            // handling in handleReturnDefValue.
            String type = (String) returnData.get("type");
            if ("2".equals(type)) {
                String displayName = (String) returnData.get("defvalname");
                String defvalprop = (String) defValProp;
                // 公式默认值加标识前缀
                String hideValue = "$dynamicFlag" + "_" + defvalprop;
                dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALNAME, displayName);
                // The prefixed value is what showDefValForm later detects with
                // contains("$dynamicFlag_"). For example, formula "F" is stored as
                // "$dynamicFlag_F".
                dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALPROP, hideValue);
                TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                        "defvalprop", hideValue);
                this.getView().updateView("cusfieldentryentity", selectRowIndex);
                // dealFormula gets the unprefixed formula and is called after the row and parent
                // are updated.
                dealFormula(entityNumber, defvalprop);
            } else {
                handleReturnDefValue(returnData, entityNumber, fieldNumber, selectRowIndex, dynamicObject);
            }
        }
    }

    /**
     * 公式处理
     * 默认值若是公式，则处理用到的字段，禁用并勾选
     *
     * @param entityNumber 实体编码
     * @param defvalprop 公式
     */
    private void dealFormula(String entityNumber, String defvalprop) {
        // Gets the field numbers the formula refers to. Each row of the parent's
        // "tpltreeentryentity" whose "fieldnumber" is among them gets its tree leaf checked,
        // synced into the entries, and disabled, so the user cannot uncheck a field the formula
        // needs.
        Set<String> relFieldNumbers = MethodUtil.getFormulaRelFieldNumbers(entityNumber, defvalprop);
        DynamicObjectCollection treeEntryEntityColl = this.getView().getParentView().getModel().getEntryEntity("tpltreeentryentity");
        if (!ObjectUtils.isEmpty(treeEntryEntityColl)) {
            TreeView treeView = this.getControl("treeviewap");
            // The tree root is deserialized from the "rootNode" page cache on each call; changes
            // reach the control only through treeView.updateNode.
            TreeNode rootNode = SerializationUtils.fromJsonString(this.getView().getPageCache().get("rootNode"), TreeNode.class);
            Set<TreeNode> checkedNode = EntityTreeServiceHelper.getCheckedNode(this.getView());
            for (DynamicObject dyn : treeEntryEntityColl) {
                String relFieldNumber = (String) dyn.get("fieldnumber");
                if (relFieldNumbers.contains(relFieldNumber)) {
                    // 获取树节点
                    List<TreeNode> nodes = new ArrayList<>();
                    search(rootNode, relFieldNumber, nodes);
                    // The first matching leaf is used; the referenced field is expected to be
                    // present as a leaf of the cached tree.
                    TreeNode treeNode = nodes.get(0);
                    treeView.checkNode(treeNode);

                    TemplateFormCommonUtil.updateEntryField(checkedNode, treeNode, this.getView(),
                            entityNumber, relFieldNumber, true);
                    treeNode.setDisabled(true);
                    treeView.updateNode(treeNode);
                }
            }
            // The checked-node set that was handed to updateEntryField is written back to the page
            // cache after the loop, so later getCheckedNode calls see this state.
            EntityTreeServiceHelper.putCheckedNodeToCache(this.getView(), checkedNode);

            TemplateFormCommonUtil.refreshChildEntryFieldDisplay(this.getView());
        }
    }

    /**
     * Mirrors dealFormula for a formula being removed. The referenced nodes are enabled again but
     * stay checked, and the checked-node cache is not touched.
     */
    private void dealFormulaClear(String entityNumber, String defvalprop) {
        Set<String> relFieldNumbers = MethodUtil.getFormulaRelFieldNumbers(entityNumber, defvalprop);
        DynamicObjectCollection treeEntryEntityColl = this.getView().getParentView().getModel().getEntryEntity("tpltreeentryentity");
        if (!ObjectUtils.isEmpty(treeEntryEntityColl)) {
            TreeView treeView = this.getControl("treeviewap");
            TreeNode rootNode = SerializationUtils.fromJsonString(this.getView().getPageCache().get("rootNode"), TreeNode.class);
            for (DynamicObject dyn : treeEntryEntityColl) {
                String relFieldNumber = (String) dyn.get("fieldnumber");
                if (relFieldNumbers.contains(relFieldNumber)) {
                    // 获取树节点
                    List<TreeNode> nodes = new ArrayList<>();
                    search(rootNode, relFieldNumber, nodes);
                    TreeNode treeNode = nodes.get(0);
                    treeNode.setDisabled(false);
                    treeView.updateNode(treeNode);
                }
            }
            TemplateFormCommonUtil.refreshChildEntryFieldDisplay(this.getView());
        }
    }

    /**
     * Depth-first search that recurses into any node whose children list is not null and compares
     * ids only on leaves, so an inner node with a matching id is never collected. For example, a
     * root with a group holding leaves a and b, searched for "b", yields [b]. The root's children
     * list must not be null.
     */
    public void search(TreeNode treeNode, String targetNodeId, List<TreeNode> targetNode) {
        for (TreeNode node : treeNode.getChildren()) {
            if (node.getChildren() != null)
                search(node, targetNodeId, targetNode);
            else {
                if (node.getId().equals(targetNodeId)) {
                    targetNode.add(node);
                }
            }
        }
    }

    /**
     * 默认值返回数据结构
     * childentity	    字段所处实体
     * fieldNumber	    字段编码
     * defvalname	    默认值显示值
     * defvalprop	    默认值
     *
     * @param returnData 返回数据
     * @param entityNumber 实体编码
     * @param fieldNumber 字段编码
     * @param selectRowIndex 当前选择行
     * @param dynamicObject 当前行数据
     */
    private void handleReturnDefValue(Map returnData, String entityNumber, String fieldNumber, Integer selectRowIndex, DynamicObject dynamicObject) {
        // Picks how to read and display the returned value from the field's metadata property. The
        // first matching instanceof branch wins, so the order of checks decides which handler a
        // type gets.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
        // 根据不同类型处理默认值
        if (property instanceof MulBasedataProp) {
            DynamicObjectCollection mulSelObjs = (MulBasedataDynamicObjectCollection) returnData.get("defvalprop");
            Pair<String, String> mulBasedataPropValue = getMulBasedataPropValue(mulSelObjs, (MulBasedataProp) property);
            // A null pair, from an empty selection, leaves the row and parent unchanged, but the
            // row is still redrawn at the end.
            if (Objects.nonNull(mulBasedataPropValue)) {
                // Joined ids longer than 2000 characters are rejected. The error returns before
                // any write and before the final row refresh.
                if (mulBasedataPropValue.getLeft().length() > 2000) {
                    String message = String.format(Locale.ROOT,
                            ResManager.loadKDString("“字段默认值配置”中字段“%s”输入长度超出限定范围[0,2000]。", HiesCommonRes.TemplateCusFieldConfPlugin_4.resId(), "hrmp-hies-common", new Object[0]),
                            property.getDisplayName());
                    this.getView().showErrorNotification(message);
                    return;
                }
                dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALNAME, mulBasedataPropValue.getRight());
                dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALPROP, mulBasedataPropValue.getLeft());
                TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                        "defvalprop", mulBasedataPropValue.getLeft());
            }
        } else if (property instanceof BasedataProp) {
            // 基础资料
            if (property instanceof QueryProp) {
                // 查询类基础资料，默认值为对象
                DynamicObject dyn = (DynamicObject) returnData.get("defvalprop");
                if (!ObjectUtils.isEmpty(dyn)) {
                    // The display text is read from the name field that getHRPersonMainProp
                    // reports for the referenced entity, while the stored value is the picked
                    // object's primary key.
                    Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(((BasedataProp) property).getBaseEntityId());
                    String nameField = (String) hrPersonMainProp.get("name");
                    dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALNAME,
                            dyn.getString(nameField));
                    dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALPROP, dyn.getPkValue());
                    TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                            "defvalprop", dyn.getPkValue());
                }
            } else {
                DynamicObject dyn = (DynamicObject) returnData.get("defvalprop");
                if (!ObjectUtils.isEmpty(dyn)) {
                    // Ordinary basedata takes its display field from getBdMainProp. As with query
                    // basedata, only the primary key is stored.
                    Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(((BasedataProp) property).getBaseEntityId());
                    String name = dyn.getString((String) bdMainProp.get("name"));
                    dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALNAME, name);
                    dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALPROP, dyn.getPkValue());
                    TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                            "defvalprop", dyn.getPkValue());
                }
            }
        } else if (property instanceof RefBillProp) {
            // 单据
            DynamicObject dyn = (DynamicObject) returnData.get("defvalprop");
            Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(((RefBillProp) property).getBillEntityId());
            if (!ObjectUtils.isEmpty(dyn)) {
                // A bill reference shows the value of the "number" field reported by getBdMainProp
                // rather than a name.
                String name = dyn.getString((String) bdMainProp.get("number"));
                dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALNAME, name);
                dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALPROP, dyn.getPkValue());
                TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                        "defvalprop", dyn.getPkValue());
            }
        } else if (property instanceof ComboProp) {
            // 下拉列表
            String comboItems = (String) returnData.get("defvalprop");
            ComboProp comboProp = (ComboProp) mainType.getAllFields().get(fieldNumber);
            // The return is a comma-separated list of item values, and blanks are dropped. Each
            // value is mapped through getItemByName, and nulls are skipped when joining with ";".
            // For example, "A, ,B" gives two items, shown as their texts joined by ";" and stored
            // as "A, ,B" unchanged.
            List<String> comboItem = Splitter.on(',').trimResults().omitEmptyStrings()
                    .splitToStream(comboItems).map(comboProp::getItemByName).collect(Collectors.toList());
            dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALNAME, Joiner.on(";").skipNulls().join(comboItem));
            dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALPROP, comboItems);
            TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                    "defvalprop", comboItems);
        } else if (property instanceof BooleanProp) {
            String comboItems = (String) returnData.get("defvalprop");
            List<String> itemList = Splitter.on(",")
                    .trimResults()
                    .omitEmptyStrings()
                    .splitToList(comboItems);
            StringBuilder sb = new StringBuilder();
            // Each "1" adds the yes text and any other item adds the no text, with no separator,
            // so "1,0" is shown as the two texts run together.
            for (String item : itemList) {
                if ("1".equals(item)) {
                    sb.append(ResManager.loadKDString("是", HiesCommonRes.TemplateCusFieldConfPlugin_5.resId(), "hrmp-hies-common", new Object[0]));
                } else {
                    sb.append(ResManager.loadKDString("否", HiesCommonRes.TemplateCusFieldConfPlugin_6.resId(), "hrmp-hies-common", new Object[0]));
                }
            }
            dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALNAME, sb.toString());
            dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALPROP, comboItems);
            TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                    "defvalprop", comboItems);
        } else if (property instanceof DateProp) {
            // 日期
            Date date = (Date) returnData.get("defvalprop");
            dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALNAME, HRDateTimeUtils.getDateStrWithoutMin(date));
            // Dates are stored and sent to the parent as epoch milliseconds; only the display text
            // is formatted.
            dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALPROP, date.getTime());
            TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                    "defvalprop", date.getTime());
        } else if (property instanceof TimeProp) {
            // 时间
            if (!(returnData.get("defvalprop") instanceof Integer)) {
                return;
            }
            Integer time = (Integer) returnData.get("defvalprop");
            dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALNAME, MethodUtil.formatTimeStr(time));
            dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALPROP, time);
            TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                    "defvalprop", time);
        } else if (property instanceof IntegerProp) {
            // 整数
            Integer integer = (Integer) returnData.get("defvalprop");
            // Integers and decimals are used as is for both the display and the stored value.
            dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALNAME, integer);
            dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALPROP, integer);
            TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                    "defvalprop", integer);
        } else if (property instanceof DecimalProp) {
            // 数值
            BigDecimal decimal = (BigDecimal) returnData.get("defvalprop");
            dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALNAME, decimal);
            dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALPROP, decimal);
            TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                    "defvalprop", decimal);
        } else if (property instanceof MuliLangTextProp) {
            // 多语言
            OrmLocaleValue localeValue = (OrmLocaleValue) returnData.get("defvalprop");
            // The display column gets the locale value object itself, while the row's stored value
            // and the parent get its JSON form.
            String jsonString = SerializationUtils.toJsonString(localeValue);
            dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALNAME, localeValue);
            dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALPROP, jsonString);

            TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                    "defvalprop", jsonString);
        } else if (property instanceof DateTimeProp) {
            // 日期时间
            Date date = (Date) returnData.get("defvalprop");
            // Date-time display uses the YYYY_MM_DD_HH_MM_SS pattern; the stored value is epoch
            // milliseconds as for plain dates.
            dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALNAME, DateUtils.dateToString(date,
                    DatePattern.YYYY_MM_DD_HH_MM_SS));
            dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALPROP, date.getTime());
            TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                    "defvalprop", date.getTime());
        } else {
            // 默认文本
            String text = (String) returnData.get("defvalprop");
            dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALNAME, text);
            dynamicObject.set(TemplateCusFieldConfPlugin.FIELD_DEFFIELDVALPROP, text);
            TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, fieldNumber,
                    "defvalprop", text);
        }
        // Reached only when no branch returned early, so rejected values leave the grid as it was.
        this.getView().updateView("cusfieldentryentity", selectRowIndex);
    }

    /**
     * Runs before the entry rows are removed, while their field numbers can still be read. Each
     * selected row's default is cleared in the parent so a deleted field leaves no default behind.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if (HRStringUtils.equals(key, "deleteentry")) {
            EntryGrid entryentity = this.getControl("cusfieldentryentity");
            int[] selectRows = entryentity.getSelectRows();
            // With no selected rows there is nothing to reset, and the delete proceeds untouched.
            if (selectRows == null || selectRows.length == 0) {
                return;
            }
            //删除字段要恢复
            for (int rowNum : selectRows) {
                DynamicObject dynamicObject = this.getModel().getEntryRowEntity("cusfieldentryentity", rowNum);
                String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
                TemplateFormCommonUtil.updateParentEntry(this.getView(), entityNumber, dynamicObject.getString(TemplateCusFieldConfPlugin.FIELD_DEFFIELDNUMBER),
                        "defvalprop", "");
            }
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Read-only mode is read from the "operationStatus" custom parameter here, not from the
        // show parameter's status used in click().
        String operationStatus = (String) this.getView().getFormShowParameter().getCustomParam("operationStatus");
        if (OperationStatus.VIEW.toString().equals(operationStatus)) {
            return;
        }
        if ("cusnewentry".equals(args.getOperateKey())) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("cusfieldentryentity");
            // After a new row is added, rows 0 and 1 are selected and the selection is then
            // replaced with an empty one, so no row is left selected.
            entryGrid.selectRows(new int[]{0, 1}, 0);
            // 清除默认勾选行
            entryGrid.selectRows(new int[0], 0);
        }
    }

    /**
     * 获取多选基础资料默认值
     *
     * @param mulSelObjs 选中数据
     * @param mulbdProp 多选基础资料属性
     * @return ImmutablePair<String, String> leftId---rightName
     */
    private Pair<String, String> getMulBasedataPropValue(DynamicObjectCollection mulSelObjs, MulBasedataProp mulbdProp) {
        // Returns null for a null or empty collection or a null property; otherwise it returns the
        // ids joined with commas on the left and the display names on the right.
        if (mulSelObjs == null || mulSelObjs.size() == 0 || mulbdProp == null) {
            return null;
        }

        StringBuilder nameSb = new StringBuilder();
        StringBuilder idSb = new StringBuilder();
        for (DynamicObject mulSelObj : mulSelObjs) {
            IComplexProperty refBaseProp = mulbdProp.getRefBaseProp();
            DynamicObject refBaseObj = (DynamicObject) refBaseProp.getValue(mulSelObj);
            // Rows whose referenced object has no display value are skipped completely, adding
            // neither an id nor a name, so the two lists stay aligned.
            Object displayPropObj = refBaseObj.get(mulbdProp.getDisplayProp());
            if (displayPropObj == null) {
                continue;
            }
            // The id comes from the primary key of the row's "fbasedataid" object, turned into a
            // string.
            String value = String.valueOf(((DynamicObject) mulSelObj.get("fbasedataid")).getPkValue());
            String nameValue = displayPropObj.toString();

            // A separator is added only once something has been written, so blank values leave no
            // empty slots. For example, ids 10 and 11 with names X and Y give ("10,11", "X,Y").
            if (!StringUtils.isBlank(value)) {
                if (idSb.length() > 0) {
                    idSb.append(",");
                }
                idSb.append(value);
            }
            if (!StringUtils.isBlank(nameValue)) {
                if (nameSb.length() > 0) {
                    nameSb.append(",");
                }
                nameSb.append(nameValue);
            }
        }
        // The left side is what gets stored and length-checked against 2000, and the right side is
        // shown in the grid.
        return Pair.of(idSb.toString(), nameSb.toString());
    }
}
