/*
 * Runs a selection dialog for one side of an entity relation or condition. On the left side the
 * user can only pick a field; on the right side the user can pick a field, type a literal, choose
 * enum values, or pick base data records. beforeBindData reads the opener's custom params, builds
 * a field tree of one or two entities, caches the serialized tree in the page cache, and shows the
 * value controls that fit those params. propertyChanged on "style" swaps the visible panels, and
 * click and closedCallBack run a base data lookup. On "ok", beforeDoOperation checks the choice
 * and returns a map to the parent view.
 */
package kd.hr.hies.formplugin;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.LargeTextOtherEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.JoinExprUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.SelectFieldTreeNode;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.util.FieldDefineService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Reads its inputs from the custom params of the form show parameter, such as entityNum,
 * joinEntityNum, leftOrRight, condition, comboItems, baseDataNum and otherFieldType, and keeps no
 * instance state. State shared between events lives in the model and in the "treeRoot" page cache
 * entry.
 */
@ExcludeFromJacocoGeneratedReport
public class SelectEntityFieldsPlugin extends AbstractFormPlugin {
    private static final String TREE_VIEW = "treeviewap";
    private static final String TREE_ROOT_CACHE_KEY = "treeRoot";
    private static final String STYLE = "style";
    private static final String FIELD = "field";
    private static final String SET_VALUE = "setvalue";
    private static final String SELECT_VALUE = "selectvalue";
    private static final String VALUE = "value";
    private static final String ENUM_VALUE = "enumvalue";
    private static final String MUL_ENUM_VALUE = "mulenumvalue";
    private static final String BASE_DATA_VALUE = "basedatavalue";
    private static final String BASE_DATA_ID = "basedataid";
    private static final String VALUE_FLEX = "valueflex";
    private static final String CONTROL_TYPE_FLEX = "typeflex";
    private static final String CALLBACK_KEY_BASEDATA_F7 = "baseDataF7CloseCallBack";
    /**
     * Accepts an optional sign, digits and an optional fraction, anchored at both ends: "-12.5"
     * and "+3" match, while "1.", ".5" and "1e3" do not.
     */
    private static final Pattern numberPattern;

    static {
        numberPattern = Pattern.compile("^([-+])?\\d+(\\.\\d+)?$");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click() would never fire for the base data text box, and the
        // lookup list could not be opened.
        TextEdit baseDataValueEdit = this.getControl(BASE_DATA_VALUE);
        baseDataValueEdit.addClickListener(this);
    }

    /**
     * Loads every hies_virobjqueryfield row bound to one fixed virentitycfg id. beforeBindData
     * uses these rows only for the "hies_person_virentity" alias, in place of FieldDefineService.
     */
    public DynamicObject[] loadQueryFields() {
        HRBaseServiceHelper queryFieldHelper = new HRBaseServiceHelper("hies_virobjqueryfield");
        QFilter[] qFilters = {new QFilter("virentitycfg", "=", 1996679082250610688L)};
        return queryFieldHelper.loadDynamicObjectArray(qFilters);
    }

    /**
     * Chooses which entities appear in the tree. The person virtual entity alias gets a flat list
     * of query fields. If otherParentAlias equals entityAlias, only the join entity is shown; if
     * it equals joinEntityAlias, only the main entity is shown; otherwise both are shown. For
     * example, with aliases "a" and "b" and otherParentAlias "a", only "b" is built.
     */
    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entityNum = (String)formShowParameter.getCustomParam("entityNum");
        String entityAlias = (String)formShowParameter.getCustomParam("entityAlias");
        String entityType = (String)formShowParameter.getCustomParam("entityType");
        // Only the exact value "main" marks the entity as main; null or any other type counts as
        // not main.
        boolean isLeftMainEntity = HRStringUtils.equals(entityType, "main");
        String joinEntityNum = (String)formShowParameter.getCustomParam("joinEntityNum");
        String joinEntityAlias = (String)formShowParameter.getCustomParam("joinEntityAlias");
        String joinEntityType = (String)formShowParameter.getCustomParam("joinEntityType");
        String otherParentAlias = (String)formShowParameter.getCustomParam("otherParentAlias");
        boolean isRightMainEntity = HRStringUtils.equals(joinEntityType, "main");
        // Boolean.TRUE.equals makes a missing param (null) count as false rather than throwing on
        // unboxing.
        boolean isHideEntryField = Boolean.TRUE.equals(formShowParameter.getCustomParam("hideEntryField"));
        boolean isOnlyShowHRBDField = Boolean.TRUE.equals(formShowParameter.getCustomParam("onlyShowHRBDField"));
        TreeView tv = this.getView().getControl("treeviewap");
        String rootId = "root";
        // The root has no parent, id "root" and caption "all"; every entity node hangs under it.
        // The root gets no data map, so focusing it at "ok" is rejected.
        TreeNode rootNode = new TreeNode(null, rootId, "all", true);
        rootNode.setIsOpened(true);

        if ("hies_person_virentity".equals(entityAlias)) {
            DynamicObject[] dynamicObjects = this.loadQueryFields();
            // Sorts the fields by fieldname with String.compareTo, which orders by character code
            // and is case-sensitive, so the tree lists them in that order.
            List<DynamicObject> fieldDyns = Arrays.stream(dynamicObjects)
                    .sorted((x, y) -> {
                        return x.getString("fieldname").compareTo(y.getString("fieldname"));
                    }).collect(Collectors.toList());
            TreeNode entityNode = new TreeNode(rootId, entityAlias, ResManager.loadKDString("HR人员信息虚实体", HiesCommonRes.SelectEntityFieldsPlugin_1.resId(), "hrmp-hies-common", new Object[0]), true);
            entityNode.setIsOpened(true);
            // The entity node's data has isField=false, which beforeDoOperation uses to refuse it
            // as a selection.
            entityNode.setData(this.getFieldData());
            if (isHideEntryField) {
                for (DynamicObject fieldDyn : fieldDyns) {
                    // Rows flagged as entry fields or as subentry fields are both left out when
                    // hideEntryField is set.
                    boolean isEntryField = Boolean.TRUE.equals(fieldDyn.getBoolean("isentryfield")) || Boolean.TRUE.equals(fieldDyn.getBoolean("issubentryfield"));
                    if (isEntryField) {
                        continue;
                    }

                    // The node id is the field alias. beforeDoOperation later finds this node by
                    // that id in the cached tree, and the caption is the field name.
                    TreeNode node = new TreeNode(entityNode.getId(), fieldDyn.getString("fieldAlias"), fieldDyn.getString("fieldname"), false);
                    node.setData(this.getFieldData(fieldDyn));
                    entityNode.addChild(node);
                }
            } else {
                for (DynamicObject fieldDyn : fieldDyns) {
                    TreeNode node = new TreeNode(entityNode.getId(), fieldDyn.getString("fieldAlias"), fieldDyn.getString("fieldname"), false);
                    node.setData(this.getFieldData(fieldDyn));
                    entityNode.addChild(node);
                }
            }

            rootNode.addChild(entityNode);
        } else if (HRStringUtils.equals(otherParentAlias, entityAlias)) {
            // Only the join entity is added here, so no field of the entity that equals
            // otherParentAlias can be picked.
            TreeNode joinEntityTreeNode = this.getEntityTreeNode(joinEntityNum, joinEntityAlias, isRightMainEntity, rootId, isHideEntryField, isOnlyShowHRBDField);
            rootNode.addChild(joinEntityTreeNode);
        } else if (HRStringUtils.equals(otherParentAlias, joinEntityAlias)) {
            TreeNode entityTreeNode = this.getEntityTreeNode(entityNum, entityAlias, isLeftMainEntity, rootId, isHideEntryField, isOnlyShowHRBDField);
            rootNode.addChild(entityTreeNode);
        } else {
            TreeNode entityTreeNode = this.getEntityTreeNode(entityNum, entityAlias, isLeftMainEntity, rootId, isHideEntryField, isOnlyShowHRBDField);
            rootNode.addChild(entityTreeNode);
            TreeNode joinEntityTreeNode = this.getEntityTreeNode(joinEntityNum, joinEntityAlias, isRightMainEntity, rootId, isHideEntryField, isOnlyShowHRBDField);
            rootNode.addChild(joinEntityTreeNode);
        }

        // The tree is added to the control first, and the same root is then serialized to the
        // cache. beforeDoOperation runs in a later request and needs each node's data map, which
        // it rebuilds from this cache entry.
        tv.addNode(rootNode);
        this.getPageCache().put("treeRoot", SerializationUtils.toJsonString(rootNode));
        // Both entity fields are read-only here; the dialog only picks from what the opener passed
        // in.
        this.getView().setEnable(Boolean.FALSE, new String[]{"entity", "joinentity"});
        // The dialog opens on the field tree by default. The value panel is shown only by the
        // right-side branches below or by a style change.
        this.getView().setVisible(Boolean.FALSE, new String[]{"valueflex"});
        String leftOrRight = (String)formShowParameter.getCustomParam("leftOrRight");
        // A left-side choice must be a field, so the control for switching between field and value
        // input is hidden.
        if (HRStringUtils.equals(leftOrRight, "left")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"typeflex"});
        } else {
            String baseDataNum = (String)formShowParameter.getCustomParam("baseDataNum");
            String rightType = (String)formShowParameter.getCustomParam("rightType");
            // A previous right-side value is restored only when rightType is "value"; any other
            // rightType keeps the default tree view.
            if (HRStringUtils.equals(rightType, "value")) {
                String rightVal = (String)formShowParameter.getCustomParam("rightVal");
                // A non-empty baseDataNum means the other side is base data. The stored ids come
                // from rightBaseDataId, or fall back to rightVal when that is empty.
                if (HRStringUtils.isNotEmpty(baseDataNum)) {
                    String rightBaseDataIds = (String)formShowParameter.getCustomParam("rightBaseDataId");
                    this.getView().setVisible(Boolean.TRUE, new String[]{"valueflex", "basedatavalue"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"treeviewap", "value"});
                    this.getModel().setValue("style", "selectvalue");
                    rightBaseDataIds = HRStringUtils.isEmpty(rightBaseDataIds)?rightVal:rightBaseDataIds;
                    // The ids live in the tag field of the basedataid control. click,
                    // closedCallBack and returnBaseDataValue all read or write that same tag field
                    // key.
                    LargeTextOtherEdit valueLargeTextEdit = this.getControl("basedataid");
                    String tagFieldKey = valueLargeTextEdit.getTagFieldKey();
                    this.getModel().setValue(tagFieldKey, rightBaseDataIds);
                    this.getModel().setValue("basedatavalue", rightVal);
                } else if (this.leftIsEnumType()) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"valueflex"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"treeviewap", "basedatavalue", "value"});
                    boolean isMulti = this.leftValueIsMulti();
                    this.getView().setVisible(isMulti, new String[]{"mulenumvalue"});
                    this.getView().setVisible(!isMulti, new String[]{"enumvalue"});
                    this.getModel().setValue("style", "selectvalue");
                    String enums = (String) formShowParameter.getCustomParam("enums");
                    // Strips one character from each end of every item. For example, "'1','2'"
                    // becomes "1,2", which undoes the quoted form that returnEnumValue sends back
                    // under "enums".
                    enums = this.removeSpecial(enums);
                    if (isMulti) {
                        this.getModel().setValue("mulenumvalue", enums);
                    } else {
                        this.getModel().setValue("enumvalue", enums);
                    }
                } else {
                    // Plain literal case: the raw rightVal goes back into the value text, quotes
                    // and all, and validateValue checks it again on "ok".
                    this.getView().setVisible(Boolean.TRUE, new String[]{"valueflex", "value"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"treeviewap", "basedatavalue"});
                    this.getModel().setValue("style", "setvalue");
                    this.getModel().setValue("value", rightVal);
                }
            }

            // Hides the style choices and value controls that cannot apply. With base data, the
            // setvalue option and the enum combos go. With enums, the combo items are filled and
            // setvalue, value and basedatavalue are hidden. Otherwise, selectvalue and both combos
            // are hidden.
            if (HRStringUtils.isNotEmpty(baseDataNum)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"setvalue", "enumvalue", "mulenumvalue"});
            } else if (this.leftIsEnumType()) {
                this.setEnumItems();
                this.getView().setVisible(Boolean.FALSE, new String[]{"setvalue", "value", "basedatavalue"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"selectvalue", "enumvalue", "mulenumvalue"});
            }

        }
    }

    /**
     * Placeholder data for grouping nodes: it holds only isField=false, so these nodes can be
     * shown but not chosen.
     */
    private Map<String, Object> getFieldData() {
        Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(16);
        fieldMap.put("isField", false);
        return fieldMap;
    }

    /**
     * Copies a query-field row into the same key set that the SelectFieldTreeNode overload
     * produces, so beforeDoOperation reads both kinds of node alike. An empty row yields only
     * isField=false.
     */
    private Map<String, Object> getFieldData(DynamicObject fieldDyn) {
        Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(16);
        if (ObjectUtils.isEmpty(fieldDyn)) {
            fieldMap.put("isField", false);
        } else {
            fieldMap.put("name", fieldDyn.getString("fieldname"));
            fieldMap.put("longName", fieldDyn.getString("fieldname"));
            fieldMap.put("number", fieldDyn.get("fieldalias"));
            fieldMap.put("entityAlias", fieldDyn.get("entitynumber"));
            fieldMap.put("fieldAlias", fieldDyn.get("fieldAlias"));
            fieldMap.put("valueType", fieldDyn.get("valuetype"));
            fieldMap.put("complexType", fieldDyn.get("complexType"));
            fieldMap.put("isField", true);
        }
        return fieldMap;
    }

    // Strips the surrounding quote from each comma-separated item
    private String removeSpecial(String value) {
        // Empty items are dropped before trimming, so stray commas vanish: ",'a',,'b'," gives
        // "a,b".
        List<String> values = Lists.newArrayListWithCapacity(10);
        values.addAll(Arrays.stream(value.split(","))
                .filter(HRStringUtils::isNotEmpty)
                .map((val) -> {
                    return val.substring(1, val.length() - 1);
                }).collect(Collectors.toList()));
        return String.join(",", values);
    }

    /**
     * Parses the comboItems JSON into ValueMapItem entries and turns each into a ComboItem with
     * the same caption and value. The items go into the multi or single enum combo, whichever
     * leftValueIsMulti selects, and the other combo is left unfilled.
     */
    private void setEnumItems() {
        String comboItemStr = (String)this.getView().getFormShowParameter().getCustomParam("comboItems");
        List<ValueMapItem> valueMapItems = JSON.parseArray(comboItemStr, ValueMapItem.class);
        ComboEdit comboEdit;
        if (this.leftValueIsMulti()) {
            comboEdit = this.getView().getControl("mulenumvalue");
        } else {
            comboEdit = this.getView().getControl("enumvalue");
        }

        List<ComboItem> comboItems = Lists.newArrayListWithCapacity(10);
        for (ValueMapItem valueMapItem : valueMapItems) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(valueMapItem.getName());
            comboItem.setValue(valueMapItem.getValue());
            comboItems.add(comboItem);
        }

        comboEdit.setComboItems(comboItems);
    }

    /**
     * FieldDefineService supplies the entity's field tree with the main, hide-entry and
     * HR-base-data filters applied. The entity node takes the alias as id and the service's name
     * as caption, and it is then filled recursively from the service's children.
     */
    private TreeNode getEntityTreeNode(String entityNum, String entityAlias, boolean isMainEntity, String rootId, boolean isHideEntry, boolean isOnlyShowHRBDField) {
        SelectFieldTreeNode entityFieldBo = FieldDefineService.getEntityFields(entityNum, entityAlias, isMainEntity, isHideEntry, isOnlyShowHRBDField);
        TreeNode entityNode = new TreeNode(rootId, entityAlias, entityFieldBo.getName(), true);
        entityNode.setIsOpened(true);
        entityNode.setData(this.getFieldData(entityFieldBo));
        this.structureTreeView(entityNode, entityFieldBo.getChildren());
        return entityNode;
    }

    /**
     * Copies the service tree depth first, keeping the same shape. A node counts as a parent only
     * when its children list is non-null and non-empty, so recursion stops at leaves, and a null
     * list is treated as a leaf.
     */
    private void structureTreeView(TreeNode parent, List<SelectFieldTreeNode> entityFiledBos) {
        for (SelectFieldTreeNode entityFiledBo : entityFiledBos) {
            boolean isParent = entityFiledBo.getChildren() != null && !entityFiledBo.getChildren().isEmpty();
            TreeNode node = new TreeNode(parent.getId(), entityFiledBo.getFieldAlias(), entityFiledBo.getName(), isParent);
            node.setData(this.getFieldData(entityFiledBo));
            parent.addChild(node);
            if (isParent) {
                this.structureTreeView(node, entityFiledBo.getChildren());
            }
        }

    }

    /**
     * Reacts only to changes of "style". "field" shows the tree, and "setvalue" shows the
     * free-text value. Any other value, such as "selectvalue", shows the enum combo that fits the
     * condition, or the base data box when no comboItems were passed.
     */
    public void propertyChanged(PropertyChangedArgs args) {
        if (HRStringUtils.equals(args.getProperty().getName(), "style")) {
            // Only the first change is read, because style is a single header field and changes
            // one value per event.
            ChangeData changeData = args.getChangeSet()[0];
            String newValue = (String) changeData.getNewValue();
            if (HRStringUtils.equals(newValue, "field")) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"treeviewap"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"valueflex"});
            } else if (HRStringUtils.equals(newValue, "setvalue")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"treeviewap", "basedatavalue"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"valueflex", "value"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"enumvalue", "mulenumvalue"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"treeviewap", "value"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"valueflex"});
                if (this.leftIsEnumType()) {
                    boolean isMulti = this.leftValueIsMulti();
                    this.getView().setVisible(!isMulti, new String[]{"enumvalue"});
                    this.getView().setVisible(isMulti, new String[]{"mulenumvalue"});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"basedatavalue"});
                }
            }
        }

    }

    /**
     * Treats any non-empty comboItems param as proof that the other side is an enum field; the
     * JSON itself is not parsed here.
     */
    private boolean leftIsEnumType() {
        String comboItemStr = (String)this.getView().getFormShowParameter().getCustomParam("comboItems");
        return HRStringUtils.isNotEmpty(comboItemStr);
    }

    /**
     * Only "in" and "not in" allow several values; every other condition, including null, allows
     * one.
     */
    private boolean leftValueIsMulti() {
        String condition = (String)this.getView().getFormShowParameter().getCustomParam("condition");
        return HRStringUtils.equals(condition, "in") || HRStringUtils.equals(condition, "not in");
    }

    /**
     * Opens a modal lookup list of the baseDataNum entity when the base data box is clicked. The
     * list is multi-select for "in" and "not in", and its result returns through closedCallBack
     * under "baseDataF7CloseCallBack".
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof TextEdit) {
            String key = ((TextEdit)evt.getSource()).getKey();
            if (HRStringUtils.equals(key, "basedatavalue")) {
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                String baseDataNum = (String)customParams.get("baseDataNum");
                String condition = (String)this.getView().getFormShowParameter().getCustomParam("condition");
                boolean isMultiSelect = HRStringUtils.equals(condition, "in") || HRStringUtils.equals(condition, "not in");
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(baseDataNum, isMultiSelect);
                listShowParameter.setLookUp(true);
                listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                listShowParameter.setCloseCallBack(new CloseCallBack(this, "baseDataF7CloseCallBack"));
                LargeTextOtherEdit valueLargeTextEdit = this.getControl("basedataid");
                String tagFieldKey = valueLargeTextEdit.getTagFieldKey();
                // Pre-selects the ids already stored in the tag field so the list opens with the
                // current choice. When otherFieldType is "long", "101,102" is turned into 101L and
                // 102L so that they match numeric primary keys; otherwise the strings are passed
                // unchanged.
                String value = (String)this.getModel().getValue(tagFieldKey);
                if (HRStringUtils.isNotEmpty(value)) {
                    List<String> strIds = Arrays.stream(value.split(",")).collect(Collectors.toList());
                    String idType = (String)customParams.get("otherFieldType");
                    if (HRStringUtils.equals(idType, "long")) {
                        listShowParameter.setSelectedRows(strIds.stream().map(Long::parseLong).toArray());
                    } else {
                        listShowParameter.setSelectedRows(strIds.toArray(new Object[0]));
                    }
                }

                this.getView().showForm(listShowParameter);
            }
        }

    }

    /**
     * A null or empty selection, as on cancel, leaves the stored ids and names unchanged.
     * Otherwise ids and names are written in the same row order, for example rows 7 and 9 give ids
     * "7,9" and their two names joined by a comma.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (HRStringUtils.equals(evt.getActionId(), "baseDataF7CloseCallBack")) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)evt.getReturnData();
            if (selectedRows != null && !selectedRows.isEmpty()) {
                List<String> ids = (List)selectedRows.stream().map((row) -> {
                    return row.getPrimaryKeyValue().toString();
                }).collect(Collectors.toList());
                LargeTextOtherEdit valueLargeTextEdit = this.getControl("basedataid");
                String tagFieldKey = valueLargeTextEdit.getTagFieldKey();
                this.getModel().setValue(tagFieldKey, String.join(",", ids));
                List<String> names = (List)selectedRows.stream().map(ListSelectedRow::getName).collect(Collectors.toList());
                this.getModel().setValue("basedatavalue", String.join(",", names));
            }
        }

    }

    /**
     * Acts only on the "ok" operation. On the right side with a style other than "field",
     * returnRight handles the value and this method returns early. Otherwise a focused tree node
     * must be a real field, and its data goes back to the parent.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String leftOrRight = (String)this.getView().getFormShowParameter().getCustomParam("leftOrRight");
        FormOperate formOperate = (FormOperate)args.getSource();
        if (HRStringUtils.equals(formOperate.getOperateKey(), "ok")) {
            Map<String, Object> returnDataMap = Maps.newHashMapWithExpectedSize(16);
            if (HRStringUtils.equals(leftOrRight, "right")) {
                String style = (String)this.getModel().getValue("style");
                if (!HRStringUtils.equals(style, "field")) {
                    this.returnRight(returnDataMap, args);
                    return;
                }
                // Tells the parent that the right side is a field reference rather than a literal.
                returnDataMap.put("rightType", "field");
            }

            TreeView tv = this.getView().getControl("treeviewap");
            String focusNodeId = tv.getTreeState().getFocusNodeId();
            // With no focused node, a tip is shown and the operation is cancelled, so the dialog
            // stays open.
            if (HRStringUtils.isEmpty(focusNodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择字段后操作重试。", HiesCommonRes.SelectEntityFieldsPlugin_2.resId(), "hrmp-hies-common", new Object[0]));
                args.setCancel(true);
                return;
            }

            String rootNodeStr = (String)this.getPageCache().get("treeRoot");
            // The tree is rebuilt from the page cache written in beforeBindData, because that is
            // where each node's data map is kept.
            TreeNode rootNode = (TreeNode)SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
            TreeNode treeNode = rootNode.getTreeNode(focusNodeId);
            Map<String, Object> data = (Map)treeNode.getData();
            // Root and entity nodes have no data or have isField=false, so only leaf fields, or
            // fields flagged true by the service, pass this check.
            if (data != null && (boolean)((Boolean)data.get("isField"))) {
                String parentAlias = (String)tv.getTreeState().getFocusNode().get("parentid");
                // Keeps only the text before the first '.', since 46 is the character code of '.'.
                // For example, a parent id "a.b.c" gives "a", and an id without a dot is kept
                // whole.
                if (parentAlias.contains(".")) {
                    parentAlias = parentAlias.substring(0, parentAlias.indexOf(46));
                }

                String valueType = (String)data.get("valueType");
                String otherFieldType = (String)this.getView().getFormShowParameter().getCustomParam("otherFieldType");
                // validateFieldType has already cancelled the operation and shown its tip when it
                // returns false.
                if (!this.validateFieldType(args, valueType, otherFieldType)) {
                    return;
                }

                // Joins the long name and the alias with " | ". For example, longName "Employee
                // name" and fieldAlias "name" give "Employee name | name".
                String displayName = data.get("longName") + " | " + data.get("fieldAlias");
                returnDataMap.put("displayName", displayName);
                returnDataMap.put("valueType", valueType);
                returnDataMap.put("complexType", data.get("complexType"));
                returnDataMap.put("parentAlias", parentAlias);
                returnDataMap.put("entityAlias", data.get("entityAlias"));
                // putAll runs after the explicit puts. The data map has no displayName,
                // parentAlias or rightType key, so those values survive, while the keys that
                // overlap get the same values again.
                returnDataMap.putAll(data);
                this.getView().returnDataToParent(returnDataMap);
                return;
            }

            // Reached when the focused node is not a field, such as the root or an entity node;
            // the dialog stays open.
            this.getView().showTipNotification(ResManager.loadKDString("仅支持选择字段，请操作重试。", HiesCommonRes.SelectEntityFieldsPlugin_3.resId(), "hrmp-hies-common", new Object[0]));
            args.setCancel(true);
        }

    }

    /**
     * Dispatches on style: "setvalue" goes to the literal path, and "selectvalue" goes to the enum
     * or base data path, depending on comboItems. Any other style returns nothing and does not
     * cancel.
     */
    private void returnRight(Map<String, Object> returnDataMap, BeforeDoOperationEventArgs args) {
        String style = (String)this.getModel().getValue("style");
        if (HRStringUtils.equals(style, "setvalue")) {
            this.returnNormalValue(returnDataMap, args);
        } else if (HRStringUtils.equals(style, "selectvalue")) {
            if (this.leftIsEnumType()) {
                this.returnEnumValue(returnDataMap);
            } else {
                this.returnBaseDataValue(returnDataMap);
            }
        }

    }

    /**
     * Reads the literal from the tag field of the "value" control. A valid literal is returned as
     * displayName with rightType "value". An invalid one cancels the operation, and validateValue
     * has already shown the reason.
     */
    private void returnNormalValue(Map<String, Object> returnDataMap, BeforeDoOperationEventArgs args) {
        LargeTextOtherEdit valueLargeTextEdit = this.getControl("value");
        String tagFieldKey = valueLargeTextEdit.getTagFieldKey();
        String value = (String)this.getModel().getValue(tagFieldKey);
        String otherFieldType = (String)this.getView().getFormShowParameter().getCustomParam("otherFieldType");
        String condition = (String)this.getView().getFormShowParameter().getCustomParam("condition");
        if (this.validateValue(value, condition, otherFieldType)) {
            returnDataMap.put("displayName", value);
            returnDataMap.put("rightType", "value");
            this.getView().returnDataToParent(returnDataMap);
        } else {
            args.setCancel(true);
        }

    }

    /**
     * Multi-select: each non-empty selected value is wrapped in single quotes for "enums", and its
     * caption is looked up for displayName. For example, "1,3" gives enums "'1','3'". A value
     * missing from comboItems still goes into enums but adds no name. Single-select: an unmatched
     * value returns nothing and does not cancel.
     */
    private void returnEnumValue(Map<String, Object> returnDataMap) {
        String comboItemStr = (String)this.getView().getFormShowParameter().getCustomParam("comboItems");
        List<ValueMapItem> valueMapItems = JSON.parseArray(comboItemStr, ValueMapItem.class);
        if (this.leftValueIsMulti()) {
            String enumValue = (String)this.getModel().getValue("mulenumvalue");
            List<String> names = Lists.newArrayListWithCapacity(16);
            List<String> ids = Lists.newArrayListWithCapacity(16);
            // The multi combo keeps its values comma-separated, so leading, trailing or doubled
            // commas give empty items, which the isEmpty check skips.
            String[] enumItems = enumValue.split(",");
            int itemCount = enumItems.length;

            for (int i = 0; i < itemCount; ++i) {
                String enumItem = enumItems[i];
                if (!HRStringUtils.isEmpty(enumItem)) {
                    ids.add("'" + enumItem + "'");
                    valueMapItems.stream().filter((item) -> {
                        return HRStringUtils.equals(item.getValue(), enumItem);
                    }).findAny().ifPresent((item) -> {
                        names.add(item.getName().getLocaleValue());
                    });
                }
            }

            returnDataMap.put("displayName", String.join(",", names));
            returnDataMap.put("enums", String.join(",", ids));
        } else {
            String enumValue = (String)this.getModel().getValue("enumvalue");
            Optional<ValueMapItem> itemOp = valueMapItems.stream().filter((item) -> {
                return HRStringUtils.equals(item.getValue(), enumValue);
            }).findAny();
            if (!itemOp.isPresent()) {
                return;
            }

            returnDataMap.put("displayName", itemOp.get().getName().getLocaleValue());
            returnDataMap.put("enums", "'" + enumValue + "'");
        }

        returnDataMap.put("rightType", "value");
        this.getView().returnDataToParent(returnDataMap);
    }

    /**
     * Returns the stored ids as baseDataIds and the stored names as displayName, exactly as
     * closedCallBack or beforeBindData left them.
     */
    private void returnBaseDataValue(Map<String, Object> returnDataMap) {
        LargeTextOtherEdit valueLargeTextEdit = this.getControl("basedataid");
        String tagFieldKey = valueLargeTextEdit.getTagFieldKey();
        String baseDataIdStr = (String)this.getModel().getValue(tagFieldKey);
        returnDataMap.put("displayName", this.getModel().getValue("basedatavalue"));
        returnDataMap.put("baseDataIds", baseDataIdStr);
        returnDataMap.put("rightType", "value");
        this.getView().returnDataToParent(returnDataMap);
    }

    /**
     * Splits the input on commas only for "in" and "not in"; otherwise the whole text is one
     * value. For example, "'a','b'" gives "'a'" and "'b'", but "'a,b'" gives "'a" and "b'", which
     * then fail the string check. The first failing value shows a tip and returns false.
     */
    private boolean validateValue(String valueStr, String condition, String otherFieldType) {
        List<String> values = Lists.newArrayListWithCapacity(10);
        if (!HRStringUtils.equals(condition, "in") && !HRStringUtils.equals(condition, "not in")) {
            values.add(valueStr);
        } else {
            values.addAll(Arrays.stream(valueStr.split(",")).collect(Collectors.toList()));
        }

        for (String value : values) {
            if (HRStringUtils.equals(otherFieldType, DataTypeEnum.STRING.getDataTypeKey())) {
                // A string value must start and end with a quote and contain at most two quotes.
                // "'ab'" passes, while "'a'b'", with three quotes, is rejected.
                if (value.startsWith("'") && value.endsWith("'")) {
                    int quoteCount = 0;
                    char[] chars = value.toCharArray();
                    int charCount = chars.length;

                    for (int i = 0; i < charCount; ++i) {
                        char chr = chars[i];
                        if (chr == '\'') {
                            ++quoteCount;
                        }
                    }

                    if (quoteCount > 2) {
                        this.getView().showTipNotification(ResManager.loadKDString("单引号不能重复多次。", HiesCommonRes.SelectEntityFieldsPlugin_5.resId(), "hrmp-hies-common", new Object[0]));
                        return false;
                    }
                    continue;
                }

                this.getView().showTipNotification(ResManager.loadKDString("字符串类型的值需要加单引号。", HiesCommonRes.SelectEntityFieldsPlugin_4.resId(), "hrmp-hies-common", new Object[0]));
                return false;
            }

            // Non-numeric types are checked here: datetime needs a date expression accepted by
            // JoinExprUtil, and boolean must be exactly '1' or '0' with quotes. Any other type is
            // accepted unchecked.
            if (!HRStringUtils.equals(otherFieldType, DataTypeEnum.LONG.getDataTypeKey()) && !HRStringUtils.equals(otherFieldType, DataTypeEnum.BIGDECIMAL.getDataTypeKey()) && !HRStringUtils.equals(otherFieldType, DataTypeEnum.INTEGER.getDataTypeKey())) {
                if (HRStringUtils.equals(otherFieldType, DataTypeEnum.DATETIME.getDataTypeKey())) {
                    if (!JoinExprUtil.isDateExpr(value)) {
                        this.getView().showTipNotification(ResManager.loadKDString("日期类型的值需要按{ts'1995-10-01 00:00:00'}格式输入。", HiesCommonRes.SelectEntityFieldsPlugin_7.resId(), "hrmp-hies-common", new Object[0]));
                        return false;
                    }
                } else if (HRStringUtils.equals(otherFieldType, DataTypeEnum.BOOLEAN.getDataTypeKey())) {
                    if (!value.equals("'1'") && !value.equals("'0'")) {
                        this.getView().showTipNotification(ResManager.loadKDString("布尔类型的值必须是'1'或'0'。", HiesCommonRes.SelectEntityFieldsPlugin_8.resId(), "hrmp-hies-common", new Object[0]));
                        return false;
                    }
                }
                continue;
            }

            // find() still tests the whole value because the pattern is anchored at both ends.
            // "12" passes, and blank text or "1e3" fails.
            if (StringUtils.isNotBlank(value) && numberPattern.matcher(value).find()) {
                continue;
            }

            this.getView().showTipNotification(ResManager.loadKDString("数值类型的值需要输入数字。", HiesCommonRes.SelectEntityFieldsPlugin_6.resId(), "hrmp-hies-common", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * An empty otherFieldType means the other side sets no type, so any field passes. Otherwise
     * the valueType must equal it exactly, and on a mismatch the operation is cancelled.
     */
    private boolean validateFieldType(BeforeDoOperationEventArgs args, String thisFieldType, String otherFieldType) {
        if (HRStringUtils.isEmpty(otherFieldType)) {
            return true;
        } else if (!HRStringUtils.equals(thisFieldType, otherFieldType)) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("仅支持同类型字段关联，请更改。", HiesCommonRes.SelectEntityFieldsPlugin_9.resId(), "hrmp-hies-common", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Unlike the query-field overload, isField comes from the service node itself, so the service
     * decides which nodes can be selected.
     */
    private Map<String, Object> getFieldData(SelectFieldTreeNode fieldBo) {
        Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(16);
        fieldMap.put("name", fieldBo.getName());
        fieldMap.put("longName", fieldBo.getLongName());
        fieldMap.put("number", fieldBo.getNumber());
        fieldMap.put("entityAlias", fieldBo.getEntityAlias());
        fieldMap.put("fieldAlias", fieldBo.getFieldAlias());
        fieldMap.put("valueType", fieldBo.getValueType());
        fieldMap.put("complexType", fieldBo.getComplexType());
        fieldMap.put("isField", fieldBo.getField());
        return fieldMap;
    }
}
