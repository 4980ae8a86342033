/*
 * Edits the field mappings between a chosen entity and the HR person virtual entity, kept as rows
 * of the relation entry grid, each with a visible value and hidden alias, value-type and
 * parent-alias columns per side. Clicking either side's text field opens a modal field picker, and
 * the side that was clicked is kept in the page cache under "entryFieldKey". closedCallBack reads
 * that key back and writes the picker's result into the grid's current row. propertyChanged clears
 * hidden columns that would otherwise describe a value no longer shown. Saving is gated by check,
 * and a successful save refreshes the focused node of a parent tree list.
 */
package kd.hr.hies.formplugin;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.SelectEntityFieldUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.SelectFieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hies.business.HRBizAppHelper;
import kd.hr.hies.common.HiesCommonRes;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 设置本实体及HR人员信息虚实体字段关系
 *
 */
@ExcludeFromJacocoGeneratedReport
public class SetEntityRelPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Entry column keys. Each side of a row stores a display value plus hidden alias, value type
     * and parent alias, which the picker callback fills and propertyChanged clears.
     */
    private static final String ENTRY = "entryentity";// 关联关系分录
    private static final String PAGE_SELECT_ENTITY_FIELDS = "hies_selectentityfields";// 选择实体字段页面
    private static final String LEFT_VAL_TYPE = "leftvaluetype";// 左值类型
    private static final String LEFT_ALIAS = "leftalias";// 左值别名
    private static final String RIGHT_TYPE = "righttype";// 右值类型
    private static final String RIGHT_VAL_TYPE = "rightvaluetype";// 右值的值类型
    private static final String RIGHT_ALIAS = "rightalias";// 字段别名
    private static final String RIGHT_BASE_DATA_ID = "rightbasedataid";// 基础资料ID
    private static final String RIGHT_ENUM_ID = "rightenumid";// 下拉框ID

    // 表单属性
    private static final String LEFT = "entityfield";// 本实体字段
    private static final String FIELD_ENTITY = "entity";// 实体
    /**
     * Holds either a field display text in "long name | alias" form or fixed-value text, depending
     * on the RIGHT_TYPE column of the same row.
     */
    private static final String RIGHT = "relentityfield";// HR人员信息虚实体字段
    private static final String RIGHT_PARENT_ALIAS = "rightparentalias";// 虚实体字段父别名
    private static final String LEFT_PARENT_ALIAS = "leftparentalias";// 本实体字段父别名
    /**
     * A change here clears a fixed right value, as it does for a change of the left field.
     */
    private static final String CONDITION = "condition";// 连接关系
    @Override
    public void afterBindData(EventObject e) {
        // Row 0's right side is locked and filled here, after the parent has bound the data.
        super.afterBindData(e);

        // 设置列不可手动调整
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
        // Preset resize mode keeps the entry columns from being resized by hand.
        map.put("columnResizeMode", "preset");
        this.getView().updateControlMetadata(ENTRY, map);

        // VIEW shows the close button, and EDIT disables the entity field so saved rows stay tied
        // to one entity.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        //锁定分录第一行HR人员信息虚实体字段
        lockEntryFirstRowRight();

        // 查看状态下设置按钮可见
        if (OperationStatus.VIEW == status) {
            this.getView().setVisible(Boolean.TRUE, "btnclose");
            // 编辑状态下实体不可修改
        } else if (OperationStatus.EDIT == status) {
            this.getView().setEnable(Boolean.FALSE, "entity");
        }

        // 重置数据变更标识
        this.getModel().setDataChanged(false);
        // Both the data-changed and biz-changed flags are reset after the binding writes, so the
        // values set by lockEntryFirstRowRight do not count as user edits.
        DataEntityState dataEntityState = this.getModel().getDataEntity().getDataEntityState();
        dataEntityState.setBizChanged(false);
    }

    /**
     * Rebuilds a row's right side from a stored condition whose right side is a field. The display
     * becomes "long name | alias", and the parent alias comes from whichever tree held the alias.
     * Example: an alias found under entityNode makes parentType "main", so the row gets
     * entityRelationBo.getEntityAlias().
     */
    private void setRightField(JoinConditionBo conditionBo, EntityRelationCommonBo entityRelationBo,
                               SelectFieldTreeNode entityNode, SelectFieldTreeNode joinEntityNode,
                               int rowIndex) {
        // getFieldNode fills this builder as an out value with "main" or "sub".
        StringBuilder parentType = new StringBuilder();
        SelectFieldTreeNode rightNode = getFieldNode(conditionBo.getRightProp(), entityNode, joinEntityNode, parentType);
        // getFieldNode has already shown a tip when the alias is in neither tree, so the row is
        // left as it was.
        if (rightNode == null) {
            return;
        }
        String rightDisplayName = rightNode.getLongName() + " | " + rightNode.getFieldAlias();
        this.getModel().setValue(RIGHT, rightDisplayName, rowIndex);
        this.getModel().setValue(RIGHT_VAL_TYPE, rightNode.getValueType(), rowIndex);
        this.getModel().setValue(RIGHT_ALIAS, conditionBo.getRightProp(), rowIndex);
        if (HRStringUtils.equals(parentType.toString(), "main")) {
            this.getModel().setValue(RIGHT_PARENT_ALIAS, entityRelationBo.getEntityAlias(), rowIndex);
        } else {
            this.getModel().setValue(RIGHT_PARENT_ALIAS, entityRelationBo.getJoinEntityAlias(), rowIndex);
        }
    }

    /**
     * Rebuilds display text for a fixed right value. The left property is resolved against the
     * main or join entity, as chosen by parentType.
     */
    private void setRightValue(JoinConditionBo conditionBo, String parentType,
                               EntityRelationCommonBo entityRelationBo, MainEntityTypeUtil mainEntityTypeUtil, int rowIndex) {
        String entityNum;
        if (HRStringUtils.equals(parentType, "main")) {
            entityNum = entityRelationBo.getEntityNumber();
        } else {
            entityNum = entityRelationBo.getJoinEntityNumber();
        }

        // A left alias ending in ".id" refers to base data, so the stored ids are turned into
        // names using the base data number and pk type that AnalyseObjectUtil reports.
        if (conditionBo.getLeftProp().endsWith(".id")) {
            // 基础资料
            Map<String, String> baseDataMap = AnalyseObjectUtil.parseFieldAliasGetBaseDataNumAndPkType(entityNum,
                    conditionBo.getLeftProp(), mainEntityTypeUtil);
            this.getModel().setValue(RIGHT, queryBaseDataName(conditionBo.getRightPropVal(), baseDataMap.get("baseDataNum"), baseDataMap.get("pkType")), rowIndex);
            this.getModel().setValue(RIGHT_BASE_DATA_ID, conditionBo.getRightPropVal(), rowIndex);
        } else {
            // For a non-base-data left field, the property type decides how the stored value is
            // shown.
            IDataEntityProperty property = AnalyseObjectUtil.parseFieldAliasGetProperty(entityNum, conditionBo.getLeftProp(), mainEntityTypeUtil);
            if (property instanceof ComboProp) {
                String rightPropVal = conditionBo.getRightPropVal();
                List<String> rightValues = Lists.newArrayListWithCapacity(10);
                // The stored value is split on commas, and each non-empty item loses its first and
                // last character. Example: 'a','b' gives a and b.
                rightValues.addAll(Arrays.stream(rightPropVal.split(",")).filter(HRStringUtils::isNotEmpty)
                        .map(val -> val.substring(1, val.length() - 1))
                        .collect(Collectors.toList()));
                List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                StringBuilder nameSb = new StringBuilder();
                // Values with no matching combo item are skipped; matched names are joined with
                // commas in stored order.
                for (String rightValue : rightValues) {
                    Optional<ValueMapItem> itemOp = comboItems.stream()
                            .filter(item -> HRStringUtils.equals(item.getValue(), rightValue)).findAny();
                    itemOp.ifPresent(valueMapItem -> nameSb.append(valueMapItem.getName().getLocaleValue()).append(","));
                }
                // The row is written only when at least one value matched, so with no match RIGHT
                // and RIGHT_ENUM_ID keep their earlier contents.
                if (nameSb.length() > 0) {
                    this.getModel().setValue(RIGHT, nameSb.substring(0, nameSb.length() - 1), rowIndex);
                    this.getModel().setValue(RIGHT_ENUM_ID, rightPropVal, rowIndex);
                }
            } else {
                // Any other property type shows the stored value unchanged.
                this.getModel().setValue(RIGHT, conditionBo.getRightPropVal(), rowIndex);
            }
        }
    }

    /**
     * Turns a comma-separated id list into a comma-separated name list in the same order, with one
     * query for id and name.
     */
    private String queryBaseDataName(String baseDataId, String baseDataNum, String baseDataPkType) {
        // An empty id string returns "" before any query is made.
        if (HRStringUtils.isEmpty(baseDataId)) {
            return "";
        }

        StringBuilder baseDataName = new StringBuilder();
        List<String> ids = Arrays.stream(baseDataId.split(",")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", ids);
        // With pk type "long", the ids are parsed to Long so the in-filter matches numeric keys,
        // and Long.parseLong throws on a non-numeric id.
        if (HRStringUtils.equals(baseDataPkType, "long")) {
            List<Long> longIds = ids.stream().map(Long::parseLong).collect(Collectors.toList());
            qFilter = new QFilter("id", "in", longIds);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(baseDataNum);
        DynamicObjectCollection dys = helper.queryOriginalCollection("id, name", new QFilter[]{qFilter});
        // Keys use the string form of each row's id, so they line up with the split input strings.
        Map<String, String> idToName = dys.stream()
                .collect(Collectors.toMap(dy -> dy.getString("id"), dy -> dy.getString("name")));
        // Looping over the input ids rather than the query rows keeps the caller's order. Example:
        // "2,1" gives "name2,name1".
        for (String id : ids) {
            String name = idToName.get(id);
            baseDataName.append(name).append(",");
        }
        if (baseDataName.length() > 0) {
            // Drops the trailing comma left by the loop.
            return baseDataName.substring(0, baseDataName.length() - 1);
        }
        return baseDataName.toString();
    }

    /**
     * The main tree is searched first, and the join tree only when the main tree has no match.
     * parentType receives "main" or "sub", so the caller must pass an empty builder.
     */
    @ExcludeFromJacocoGeneratedReport
    private SelectFieldTreeNode getFieldNode(String fieldAlias, SelectFieldTreeNode entityNode,
                                             SelectFieldTreeNode joinEntityNode, StringBuilder parentType) {
        List<SelectFieldTreeNode> result = Lists.newArrayListWithCapacity(10);
        SelectEntityFieldUtil.findNode(fieldAlias, entityNode, result);
        if (result.isEmpty()) {
            parentType.append("sub");
            SelectEntityFieldUtil.findNode(fieldAlias, joinEntityNode, result);
        } else {
            parentType.append("main");
        }
        if (result.isEmpty()) {
            // A missing alias in both trees shows a tip asking the user to remove the old base
            // data property and save again.
            getView().showTipNotification(String.format(
                    ResManager.loadKDString("条件数据中包含基础资料属性（%s）旧数据，请移除后重新保存。", HiesCommonRes.SetEntityRelPlugin_10.resId(), "hrmp-hies-common", new Object[0]),
                    fieldAlias));
            return null;
        }
        // When several nodes share the alias, the first match is returned.
        return result.get(0);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Clicks on the left and right text fields go to click(), which opens the field picker.
        TextEdit entityEdit = this.getControl(LEFT);
        entityEdit.addClickListener(this);
        TextEdit joinEntityEdit = this.getControl(RIGHT);
        joinEntityEdit.addClickListener(this);

        // 保存
        this.addClickListeners("btnsave");
        // An F7 listener on the entity field lets beforeF7Select narrow the selectable entities.
        BasedataEdit mainEntityBaseData = (BasedataEdit) this.getView().getControl("entity");
        mainEntityBaseData.addBeforeF7SelectListener(this);
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propName = args.getProperty().getName();
        // Changing the entity clears only row 0's left columns, because those fields belong to the
        // old entity.
        if (HRStringUtils.equals(propName, FIELD_ENTITY)) {
            // 清空首行本实体字段
            this.clearEntityRelEntry();
        } else if (HRStringUtils.equals(propName, LEFT)) {
            ChangeData[] changeSet = args.getChangeSet();
            String newValue = (String) changeSet[0].getNewValue();
            int rowIndex = changeSet[0].getRowIndex();

            // Clearing the visible left value also clears its hidden alias, value type and parent
            // alias.
            if (HRStringUtils.isEmpty(newValue)) {
                this.getModel().setValue(LEFT_ALIAS, null, rowIndex);
                this.getModel().setValue(LEFT_VAL_TYPE, null, rowIndex);
                this.getModel().setValue(LEFT_PARENT_ALIAS, null, rowIndex);
            }
            // A fixed right value depends on the left field, since click uses the left alias to
            // find base data or combo items. It is cleared when the left field changes.
            String rightType = (String) this.getModel().getValue(RIGHT_TYPE, rowIndex);
            if (HRStringUtils.equals("value", rightType)) {
                // 右值类型为固定值，清空值内容
                this.getModel().setValue(RIGHT, null, rowIndex);
            }
        } else if (HRStringUtils.equals(propName, CONDITION)) {
            // A new join condition also invalidates a fixed right value on that row.
            int rowIndex = args.getChangeSet()[0].getRowIndex();

            String rightType = (String) this.getModel().getValue(RIGHT_TYPE, rowIndex);
            if (HRStringUtils.equals("value", rightType)) {
                // 右值类型为固定值，清空值内容
                this.getModel().setValue(RIGHT, null, rowIndex);
            }
        } else if (HRStringUtils.equals(propName, RIGHT)) {
            ChangeData[] changeSet = args.getChangeSet();
            String newValue = (String) changeSet[0].getNewValue();
            // Clearing the visible right value wipes all six hidden right columns, including
            // RIGHT_TYPE.
            if (HRStringUtils.isEmpty(newValue)) {
                int rowIndex = changeSet[0].getRowIndex();
                this.getModel().setValue(RIGHT_ALIAS, null, rowIndex);
                this.getModel().setValue(RIGHT_VAL_TYPE, null, rowIndex);
                this.getModel().setValue(RIGHT_TYPE, null, rowIndex);
                this.getModel().setValue(RIGHT_PARENT_ALIAS, null, rowIndex);
                this.getModel().setValue(RIGHT_BASE_DATA_ID, null, rowIndex);
                this.getModel().setValue(RIGHT_ENUM_ID, null, rowIndex);
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        // The key is compared in lower case with Locale.ROOT. Cancelling the event stops the save
        // when validation fails.
        if ("btnsave".equals(control.getKey().toLowerCase(Locale.ROOT))) {
            if (!this.check()) {
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the two text fields registered in registerListener reach this branch.
        if (evt.getSource() instanceof TextEdit) {
            DynamicObject entity = (DynamicObject) this.getModel().getValue(FIELD_ENTITY);
            // An entity must be chosen first, because the left picker lists that entity's fields;
            // without one, no dialog opens.
            if (ObjectUtils.isEmpty(entity)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“实体”。", HiesCommonRes.SetEntityRelPlugin_9.resId(), "hrmp-hies-common", new Object[0]));
                return;
            }
            String key = ((TextEdit) evt.getSource()).getKey();
            // The close callback only carries its action id, so the clicked column key is kept
            // here and read back in closedCallBack.
            this.getPageCache().put("entryFieldKey", key);

            // By default the picker lists the person virtual entity, which serves the right side;
            // the left side replaces it below.
            String entityNum = "hies_person_virentity";
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(PAGE_SELECT_ENTITY_FIELDS);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, "selectFields"));
            // The current row supplies the opposite side's type and alias, so the picker can match
            // field types across the two sides.
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject currentRow = this.getModel().getEntryEntity(ENTRY).get(index);
            if (HRStringUtils.equals(key, LEFT)) {
                // The entity's id is used as the picker's entity number, and the opposite side's
                // value type is passed as otherFieldType.
                entityNum = entity.getString("id");
                parameter.setCustomParam("hideEntryField", true);
                parameter.setCustomParam("onlyShowHRBDField", true);
                parameter.setCustomParam("leftOrRight", "left");
                parameter.setCustomParam("otherParentAlias", "hies_person_virentity");
                parameter.setCustomParam("otherFieldType", currentRow.getString(RIGHT_VAL_TYPE));
                parameter.setCustomParam("joinEntityNum", "hies_person_virentity");
                parameter.setCustomParam("joinEntityAlias", "hies_person_virentity");
            } else {
                parameter.setCustomParam("hideEntryField", true);
                parameter.setCustomParam("leftOrRight", "right");
                // The right picker gets the left side's parent alias and value type, plus the
                // current right type, condition and value, so the dialog can restore the row's
                // state.
                parameter.setCustomParam("otherParentAlias", currentRow.getString(LEFT_PARENT_ALIAS));
                parameter.setCustomParam("otherFieldType", currentRow.getString(LEFT_VAL_TYPE));
                parameter.setCustomParam("rightType", currentRow.getString("righttype"));
                parameter.setCustomParam(CONDITION, currentRow.getString(CONDITION));
                parameter.setCustomParam("rightVal", currentRow.getString(RIGHT));

                String leftAlias = currentRow.getString(LEFT_ALIAS);
                // The left alias is a field of the chosen entity, so it is resolved against that
                // entity. Previously chosen base data ids and the base data number are passed so
                // the dialog can show the current selection.
                if (HRStringUtils.isNotEmpty(leftAlias) && leftAlias.endsWith(".id")) {
                    parameter.setCustomParam("rightBaseDataId", currentRow.getString("rightbasedataid"));
                    String baseDataNum = AnalyseObjectUtil.parseFieldAliasGetBaseDataNum(entity.getString("id"), leftAlias,
                            new MainEntityTypeUtil());
                    parameter.setCustomParam("baseDataNum", baseDataNum);
                } else {
                    // property stays null when no left field is chosen. Only a ComboProp adds the
                    // serialized combo items and the currently chosen enum values.
                    IDataEntityProperty property = HRStringUtils.isEmpty(leftAlias) ? null
                            : AnalyseObjectUtil.parseFieldAliasGetProperty(entity.getString("id"),
                            leftAlias, new MainEntityTypeUtil());
                    if (property instanceof ComboProp) {
                        List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                        parameter.setCustomParam("comboItems", SerializationUtils.toJsonString(comboItems));
                        parameter.setCustomParam("enums", currentRow.getString(RIGHT_ENUM_ID));
                    }
                }
            }
            // The same number serves as both entity number and alias; the picked entity is marked
            // main and the join entity sub.
            parameter.setCustomParam("entityNum", entityNum);
            parameter.setCustomParam("entityAlias", entityNum);
            parameter.setCustomParam("entityType", "main");
            parameter.setCustomParam("joinEntityType", "sub");
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, "save")) {
        }
    }

    /**
     * Collects every error, focuses the first offending cell, and returns false so beforeClick
     * cancels the save. Example: an empty entity with correct rows gives one message and no focus.
     */
    public boolean check() {
        List<String> errMsgs = new ArrayList<>(2);
        // -1 means no row error has been seen yet; only the first row error is kept, and within a
        // row the left side is checked before the right.
        int firstErrRow = -1;
        String firstErrKey = "";
        // 实体
        DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
        if (ObjectUtils.isEmpty(entity)) {
            errMsgs.add(ResManager.loadKDString("请选择“实体”", HiesCommonRes.SetEntityRelPlugin_0.resId(), "hrmp-hies-common", new Object[0]));
        }
        DynamicObjectCollection personEntrys = this.getModel().getEntryEntity(ENTRY);
        if (CollectionUtils.isEmpty(personEntrys)) {
            errMsgs.add(ResManager.loadKDString("请配置“关联关系“", HiesCommonRes.SetEntityRelPlugin_1.resId(), "hrmp-hies-common", new Object[0]));
        } else {
            int relEntrySize = personEntrys.size();
            // 已配置的本实体字段
            Set<String> leftNames = new HashSet<>(relEntrySize);
            // 本实体字段配置重复的
            Set<String> repeatLeftNames = new HashSet<>(relEntrySize);
            // 已配置的人员信息虚实体字段
            Set<String> rightNames = new HashSet<>(relEntrySize);
            // 人员信息虚实体字段配置重复的
            Set<String> repeatRightNames = new HashSet<>(relEntrySize);
            // 空校验
            Set<String> nullValErrProp = new HashSet<>(relEntrySize);
            for (int entryRow = 0; entryRow < relEntrySize; entryRow++) {
                // Each row is read by index from the BillModel's entry.
                DynamicObject entryEntity = ((BillModel) this.getModel()).getEntryEntity("entryentity", entryRow);
                // 本实体字段
                String leftName = entryEntity.getString(LEFT);
                if (ObjectUtils.isEmpty(leftName)) {
                    nullValErrProp.add(LEFT);
                    if (firstErrRow < 0) {
                        firstErrRow = entryRow;
                        firstErrKey = LEFT;
                    }
                } else {
                    // Set.add returns false for a value already seen, so duplicates are detected
                    // by the visible display text. Example: rows 0 and 2 both holding "Name |
                    // name" put that text into repeatLeftNames.
                    if (!leftNames.add(leftName)) {
                        repeatLeftNames.add(leftName);
                        if (firstErrRow < 0) {
                            firstErrRow = entryRow;
                            firstErrKey = LEFT;
                        }
                    }
                }
                // HR人员信息虚实体字段是否配置
                String rightName = entryEntity.getString(RIGHT);
                if (ObjectUtils.isEmpty(rightName)) {
                    nullValErrProp.add(RIGHT);
                    if (firstErrRow < 0) {
                        firstErrRow = entryRow;
                        firstErrKey = RIGHT;
                    }
                } else {
                    // The right side uses the same duplicate rule; fixed values with the same text
                    // also count as duplicates.
                    if (!rightNames.add(rightName)) {
                        repeatRightNames.add(rightName);
                        if (firstErrRow < 0) {
                            firstErrRow = entryRow;
                            firstErrKey = RIGHT;
                        }
                    }
                }
            }
            // Empty cells produce a single message naming one or both columns, joined with "、", no
            // matter how many rows are empty.
            List<String> nullValErrPropMsg = new ArrayList<>(2);
            if (CollectionUtils.isNotEmpty(nullValErrProp)) {
                if (nullValErrProp.contains(LEFT)) {
                    nullValErrPropMsg.add(ResManager.loadKDString("本实体字段",
                            HiesCommonRes.SetEntityRelPlugin_2.resId(), "hrmp-hies-common", new Object[0]));
                }
                if (nullValErrProp.contains(RIGHT)) {
                    nullValErrPropMsg.add(ResManager.loadKDString("HR人员信息虚实体字段",
                            HiesCommonRes.SetEntityRelPlugin_3.resId(), "hrmp-hies-common", new Object[0]));
                }
            }
            if (CollectionUtils.isNotEmpty(nullValErrPropMsg)) {
                errMsgs.add(String.format(ResManager.loadKDString("请按要求填写“%s”", HiesCommonRes.SetEntityRelPlugin_4.resId(), "hrmp-hies-common", new Object[0]),
                        String.join("、", nullValErrPropMsg)));
            }
            if (CollectionUtils.isNotEmpty(repeatLeftNames)) {
                errMsgs.add(String.format(ResManager.loadKDString("以下本实体字段存在相同的值：“%s”", HiesCommonRes.SetEntityRelPlugin_5.resId(), "hrmp-hies-common", new Object[0]),
                        String.join("、", repeatLeftNames)));
            }
            if (CollectionUtils.isNotEmpty(repeatRightNames)) {
                errMsgs.add(String.format(ResManager.loadKDString("以下HR人员信息虚实体字段存在相同的值：“%s”", HiesCommonRes.SetEntityRelPlugin_6.resId(), "hrmp-hies-common", new Object[0]),
                        String.join("、", repeatRightNames)));
            }
        }
        if (errMsgs.size() > 0) {
            // An entity-only error leaves firstErrRow at -1, so no cell gets focus.
            if (firstErrRow > -1) {
                AbstractGrid grid = (AbstractGrid) this.getView().getControl(ENTRY);
                grid.focusCell(firstErrRow, firstErrKey);
            }
            // One error is shown as a tip ending with "。"; several are joined with CRLF in a
            // message dialog.
            if (errMsgs.size() == 1) {
                this.getView().showTipNotification(String.format(Locale.ROOT,
                        ResManager.loadKDString("%s。", HiesCommonRes.SetEntityRelPlugin_7.resId(), "hrmp-hies-common", new Object[0]),
                        String.join("；", errMsgs.get(0))));
            } else {
                this.getView().showMessage(
                        ResManager.loadKDString("保存失败", HiesCommonRes.SetEntityRelPlugin_8.resId(), "hrmp-hies-common", new Object[0]),
                        Joiner.on("\r\n").join(errMsgs), MessageTypes.Default);
            }
            return false;
        }
        return true;
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Only the picker opened by click uses the "selectFields" action id.
        if (HRStringUtils.equals(evt.getActionId(), "selectFields")) {
            Object returnData = evt.getReturnData();
            // A null return means the picker closed without a choice, and the row stays unchanged.
            if (returnData != null) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                // The result goes into the current row, as it does in click, which also reads the
                // current row.
                int currentRow = this.getModel().getEntryCurrentRowIndex("entryentity");
                String entryFieldKey = this.getPageCache().get("entryFieldKey");
                // The cached key tells which side was picked; any key other than LEFT is treated
                // as the right side.
                if (HRStringUtils.equals(entryFieldKey, LEFT)) {
                    this.getModel().setValue(LEFT, returnDataMap.get("displayName"), currentRow);
                    this.getModel().setValue(LEFT_VAL_TYPE, returnDataMap.get("valueType"), currentRow);
                    this.getModel().setValue(LEFT_ALIAS, returnDataMap.get("fieldAlias"), currentRow);
                    this.getModel().setValue(LEFT_PARENT_ALIAS, returnDataMap.get("entityAlias"), currentRow);
                } else {
                    this.getModel().setValue(RIGHT, returnDataMap.get("displayName"), currentRow);
                    this.getModel().setValue(RIGHT_BASE_DATA_ID, returnDataMap.get("baseDataIds"), currentRow);
                    this.getModel().setValue(RIGHT_ENUM_ID, returnDataMap.get("enums"), currentRow);
                    String rightType = (String) returnDataMap.get("rightType");
                    // Only a "field" result carries a value type, alias and parent alias. A fixed
                    // value clears the parent alias but leaves the alias and value type as they
                    // were.
                    if (HRStringUtils.equals(rightType, "field")) {
                        this.getModel().setValue(RIGHT_VAL_TYPE, returnDataMap.get("valueType"), currentRow);
                        this.getModel().setValue(RIGHT_ALIAS, returnDataMap.get("fieldAlias"), currentRow);
                        this.getModel().setValue(RIGHT_PARENT_ALIAS, returnDataMap.get("entityAlias"), currentRow);
                    } else {
                        this.getModel().setValue(RIGHT_PARENT_ALIAS, null, currentRow);
                    }
                    // RIGHT_TYPE is written on both paths, after the other right columns.
                    this.getModel().setValue(RIGHT_TYPE, rightType, currentRow);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Only the entity field's F7 list is filtered, to the numbers from getBillNumbers; the
        // list is queried each time the F7 opens.
        if (StringUtils.equals(fieldKey, "entity")) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter()
                    .setFilter(new QFilter("number", "in", getBillNumbers()));
        }
    }

    /**
     * 获取可选单据实体的number
     */
    private List<String> getBillNumbers() {
        // Returns the numbers of base and bill form entities that are not templates and allow
        // import. The result is limited to HR runtime apps when any are found, leaves out entities
        // already referenced by hies_hrvirentityreg, and is ordered by bizappid.
        String fields = "number";
        String orderBy = "bizappid asc";
        QFilter modelTypeFilter = new QFilter("modeltype", "in", Arrays.asList("BaseFormModel", "BillFormModel"));
        QFilter isTemplateFilter = new QFilter("istemplate", "=", false);
        QFilter enableImportFilter = new QFilter("enableimport", "=", true);
        QFilter hrAppIdsFilter = null;
        List<DynamicObject> dynRuntimeApps = HRBizAppHelper.wildcardSearchRuntimeApps("");
        if (CollectionUtils.isNotEmpty(dynRuntimeApps)) {
            // The app ids are collected into a set and used as an in-filter on bizappid_id.
            Set<String> apps = new HashSet<>(dynRuntimeApps.size());
            for (DynamicObject object : dynRuntimeApps) {
                apps.add(object.getString("id"));
            }
            hrAppIdsFilter = new QFilter("bizappid_id", "in", apps);
        }
        DynamicObject[] entityEncryptObjects = BusinessDataServiceHelper.load("hies_hrvirentityreg", "entity", new QFilter[0]);
        QFilter[] filters;
        if (ArrayUtils.isNotEmpty(entityEncryptObjects)) {
            // The primary keys of the referenced entities feed a not-in filter on id.
            Set<Object> entityIdSet = Arrays.stream(entityEncryptObjects).map(o -> o.getDynamicObject("entity").getPkValue()).collect(Collectors.toSet());
            QFilter entityIdFilter = new QFilter("id", "not in", entityIdSet);
            filters = new QFilter[]{modelTypeFilter, isTemplateFilter, enableImportFilter, entityIdFilter, hrAppIdsFilter};
        } else {
            filters = new QFilter[]{modelTypeFilter, isTemplateFilter, enableImportFilter, hrAppIdsFilter};
        }
        List<String> billNumbers = new ArrayList<>();
        // try-with-resources closes the DataSet once all rows have been read.
        try (DataSet ds = ORM.create().queryDataSet("bos_entityobject", "bos_entityobject", fields, filters, orderBy)) {
            for (Row row : ds) {
                billNumbers.add(row.getString("number"));
            }
        }
        return billNumbers;
    }

    /**
     * Builds the indexes 0..size-1 and deletes every entry row in one call. Example: 3 rows give
     * {0,1,2}. An empty entry does nothing.
     */
    private void deleteEntityRelEntry() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY);
        int size = entryEntity.size();
        if (size > 0) {
            int[] delRows = new int[size];
            for (int index = 0; index < delRows.length; index++) {
                delRows[index] = index;
            }
            this.getModel().deleteEntryRows(ENTRY, delRows);
        }
    }

    /**
     * Clears only row 0's left side; the other rows and row 0's right side are not touched.
     */
    private void clearEntityRelEntry() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int size = entryEntity.size();
        if (size > 0) {
            int rowIndex = 0;
            this.getModel().setValue(LEFT, null, rowIndex);
            this.getModel().setValue(LEFT_PARENT_ALIAS, null, rowIndex);
            this.getModel().setValue(LEFT_ALIAS, null, rowIndex);
            this.getModel().setValue(LEFT_VAL_TYPE, null, rowIndex);
        }
    }

    /**
     * Row 0's right side is fixed to the "number" field under parent alias "hrpi_person", with
     * value type "string" and type "field". The cell is disabled so it cannot be edited.
     */
    private void lockEntryFirstRowRight() {
        int currentRow = 0;
        this.getView().setEnable(Boolean.FALSE, currentRow, RIGHT);
        this.getModel().setValue(RIGHT, ResManager.loadKDString("工号 | number",
                HiesCommonRes.SetEntityRelPlugin_8.resId(), "hrmp-hies-common", new Object[0]));
        this.getModel().setValue(RIGHT_PARENT_ALIAS, "hrpi_person", currentRow);
        this.getModel().setValue(RIGHT_ALIAS, "number", currentRow);
        this.getModel().setValue(RIGHT_VAL_TYPE, "string", currentRow);
        this.getModel().setValue(RIGHT_TYPE, "field", currentRow);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Handles only a Save operation whose key is "save".
        if ((Object) formOperate instanceof Save) {
            if (StringUtils.equals("save", formOperate.getOperateKey())) {
                // A null result is treated like a failure, and nothing is refreshed.
                if (args.getOperationResult() != null) {
                    if (args.getOperationResult().isSuccess()) {
                        IFormView parentView = this.getView().getParentView();
                        // The refresh runs only when this form was opened from a list view that
                        // has a tree.
                        if (parentView instanceof IListView) {
                            IListView iListView = (IListView) parentView;
                            ITreeListView treeListView = iListView.getTreeListView();
                            ITreeModel treeModel = treeListView.getTreeModel();
                            TreeView treeView = treeListView.getTreeView();
                            String targetNodeId = treeView.getTreeState().getFocusNodeId();
                            // The focused node is reloaded from the tree model. When no node comes
                            // back, the tree is left as it is.
                            TreeNode treeNode = treeModel.refreshNode(targetNodeId);
                            if (treeNode != null) {
                                treeView.updateNode(treeNode);
                                treeView.focusNode(treeNode);
                                // Re-clicking the node under its parent makes the list react as it
                                // would to a user click.
                                treeView.treeNodeClick(treeNode.getParentid(), targetNodeId);
                            }
                        }
                    }
                }
            }
        }
    }

}
