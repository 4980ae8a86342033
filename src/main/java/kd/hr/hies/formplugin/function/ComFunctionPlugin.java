/*
 * Drives a formula editor dialog: two trees list functions and fields, and clicks on those trees
 * or on operator buttons push text into a custom expression control. beforeBindData builds the
 * function tree from the function helper and builds the field tree from the grandparent view's
 * tree entries and the parent's checked nodes. It caches the serialized trees, a map from
 * bracketed display names to field paths, and maps from field paths to base-data entities in the
 * page cache. afterBindData sets the method flag to init and caches enum entity numbers. Later
 * events read these caches, for example to fill a "float" pick list of base-data or enum values
 * twenty rows at a time.
 */
package kd.hr.hies.formplugin.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Html;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;
import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.util.TreeViewSearchTool;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the click, Enter, row-click and tree-node listener for its own form; registerListener
 * does the subscriptions, and the handlers tell sources apart by control key.
 */
@ExcludeFromJacocoGeneratedReport
public class ComFunctionPlugin extends AbstractFormPlugin implements ClickListener, SearchEnterListener, RowClickEventListener, TreeNodeClickListener {

    private static final Log LOGGER = LogFactory.getLog(ComFunctionPlugin.class);

    private final String FIELD_NAME = "fieldName";
    /**
     * Key read from each entry of the "fields" parameter; its value becomes the key of the cached
     * enumEntityNumMap.
     */
    private final String FIELD_NUMBER = "fieldNumber";
    private final String FIELD_TYPE = "valueType";

    private final String VALUE_TYPE = "valuetype";
    /**
     * Entries whose value under this key is the string "true" are dropped before use, in both
     * beforeBindData and afterBindData.
     */
    private final String HIDE = "hide";
    private final String TREE_VIEW_FUNCTION = "functree";
    private final String TREE_VIEW_FIELD = "treeviewap";
    private final String CONTROL_SEARCH_FUNCTION = "searchfunc";
    private final String CONTROL_SEARCH_FIELD = "searchfieldap";
    private final String DISPLAY_FUNCTION_TEXT = "displayfunctiontext";
    private final String KEY_DISPLAY_EXPR = "displayExpression";
    private final String METHOD_KEY = "method";
    private final String METHOD_INIT = "init";
    private final String METHOD_INSERT = "insert";
    /**
     * Page-cache key that holds "init" or "insert"; updateExpressionTextData sends the field list
     * only while it holds "init".
     */
    private final String CACHE_KEY_METHOD = "methodFlagKey";
    /**
     * The custom control that receives every expression payload built by updateExpressionTextData,
     * updateCustomData and insertItemValue.
     */
    private final String CONTROL_EXPRESSION = "expressioncontrol";
    /**
     * Used both as the custom-parameter key of the incoming field list and as the page-cache key
     * of the bracketed-name-to-path map that constructFieldTreeView writes.
     */
    private final String FIELDS = "fields";

    /**
     * Used both as a payload key and as the page-cache key of the flag that changeFlag alternates
     * between "0" and "1".
     */
    private final String KEY_CHANGE_FLAG = "changeFlag";
    private final String PAGE_STATUS = "pageStatus";

    /**
     * Maps operator button keys to the text they insert. Its key set also drives registerListener,
     * so each key must name a Button control on the form, because each one is cast and subscribed
     * there.
     */
    private static final Map<String, String> btnControlMap = Maps.newHashMapWithExpectedSize(16);

    static {
        btnControlMap.put("btnplus", "+");
        btnControlMap.put("btnsub", "-");
        btnControlMap.put("btnmul", "*");
        btnControlMap.put("btndiv", "/");
        btnControlMap.put("btngt", ">");
        btnControlMap.put("btnlt", "<");
        btnControlMap.put("btnge", ">=");
        btnControlMap.put("btnle", "<=");
        btnControlMap.put("btnnt", "!=");
        btnControlMap.put("btneq", "=");
        btnControlMap.put("btnleft", "(");
        btnControlMap.put("btnright", ")");
        // Inserts a single double quote; updateCustomData pads it with spaces like every other
        // operator.
        btnControlMap.put("btnquo", "\"");
        btnControlMap.put("btnand", "and");
        btnControlMap.put("btnor", "or");
    }

    @Override
    public void registerListener(EventObject evt) {
        // Subscribes to node clicks on both trees, Enter in both search boxes and clicks on each
        // operator button. The handlers below rely on these subscriptions to receive any events.
        super.registerListener(evt);
        TreeView tvFunction = (TreeView) getView().getControl(TREE_VIEW_FUNCTION);
        tvFunction.addTreeNodeClickListener(this);
        TreeView tvField = (TreeView) getView().getControl(TREE_VIEW_FIELD);
        tvField.addTreeNodeClickListener(this);
        Search funcSearch = (Search) getControl(CONTROL_SEARCH_FUNCTION);
        funcSearch.addEnterListener(this);
        Search fieldSearch = (Search) getControl(CONTROL_SEARCH_FIELD);
        fieldSearch.addEnterListener(this);
        for (String btnControlNum : btnControlMap.keySet()) {
            Button btn = (Button) getView().getControl(btnControlNum);
            btn.addClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //界面模型赋值完成之后，将方法标记设为初始化
        setMethodName(METHOD_INIT);
        // The same "fields" parameter that beforeBindData used to build the field tree; here only
        // its enum entity numbers are taken.
        List<Map<String, Object>> fields = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("fields");
        if (fields != null && !fields.isEmpty()) {
            fields.removeIf(field -> HRStringUtils.equals((String) field.get(HIDE), "true"));
            // Maps field number to enum entity number only for entries with a non-empty
            // enumEntityNum; getEnumFields and getEnumItemFloatList read it, so a field left out
            // here never gets an enum pick list.
            Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
            for (Map<String, Object> field : fields) {
                String fieldNumber = (String) field.get(FIELD_NUMBER);
                String enumEntityNum = (String) field.get("enumEntityNum");
                if (HRStringUtils.isNotEmpty(enumEntityNum)) {
                    map.put(fieldNumber, enumEntityNum);
                }
            }
            // Written only when the list is non-empty; otherwise the cache entry stays absent and
            // getEnumFields returns an empty set.
            getPageCache().put("enumEntityNumMap", SerializationUtils.toJsonString(map));
        }

        // 设置预置表达式
        String expr = (String) this.getView().getFormShowParameter().getCustomParam("displayfunctiontext");
        // A preset expression passed by the caller is applied only when non-empty, so an empty or
        // missing parameter leaves the field as bound.
        if (HRStringUtils.isNotEmpty(expr)) {
            getModel().setValue("displayfunctiontext", expr);
        }
        // The function description and the pick list stay hidden until treeNodeClick finds
        // something to show.
        getView().setVisible(Boolean.FALSE, new String[]{"funcdescription", "float"});
        // Clears the dirty flag so that writing the preset expression is not counted as a user
        // change.
        this.getModel().setDataChanged(false);
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void customEvent(CustomEventArgs e) {
        // Events come from two controls: expression-text events are handled whatever the key,
        // while pick-list events are handled only when the key is "float".
        String key = e.getKey();
        String eventName = e.getEventName();
        String args = e.getEventArgs();

        //更新表达式文本框和方法标识
        if ("initExpressionTextDataEvent".equals(eventName)) {
            // The expression control asks for the current text; the reply goes back through
            // updateExpressionTextData together with the method flag.
            String displayExpression = (String) getModel().getValue(DISPLAY_FUNCTION_TEXT);
            updateExpressionTextData(displayExpression);
        } else if ("returnExpressionText".equals(eventName)) {
            // The expression control reports its edited text, which is stored in the model so the
            // form value follows the control.
            getModel().setValue(DISPLAY_FUNCTION_TEXT, args);
        }

        if (HRStringUtils.equals(key, "float")) {
            if (HRStringUtils.equals(eventName, "insertValue")) {
                // The chosen pick-list value is inserted as a quoted literal.
                insertItemValue(args);
            } else if (HRStringUtils.equals(eventName, "appendLoadData") || HRStringUtils.equals(eventName, "searchListItem")) {
                if (HRStringUtils.isNotEmpty(args)) {
                    // The arguments are JSON with start, nodeId, searchValue and isAppend;
                    // getIntValue yields 0 when start is absent, so a missing start reads from the
                    // first row.
                    JSONObject param = JSONObject.parseObject(args);
                    int start = param.getIntValue("start");
                    String nodeId = param.getString("nodeId");
                    String searchValue = param.getString("searchValue");
                    boolean isAppend = HRStringUtils.equals("true", param.getString("isAppend"));
                    // Null means the node has no pick list, and then nothing is sent back to the
                    // float control.
                    FloatResult floatResult = getItemValue(nodeId, start, searchValue);
                    if (floatResult == null) {
                        return;
                    }
                    int offset = 0;
                    if (floatResult.getItems() != null) {
                        offset = floatResult.getItems().size();
                    }
                    boolean isSearchInit = HRStringUtils.equals("searchListItem", eventName);

                    // The helpers count only the rows they returned, so the absolute next offset
                    // is start plus that count. Example: start 20 with 20 rows returned gives
                    // nextStart 40 for the next appendLoadData call.
                    floatResult.setNextStart(start + offset);
                    this.showFloat(floatResult, nodeId, isAppend, isSearchInit);
                }
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void updateExpressionTextData(String displayExpression) {
        // Sends the displayed text, the method flag and the page status to the expression control.
        String method = getMethodName();
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(16);
        data.put(KEY_DISPLAY_EXPR, displayExpression);
        data.put(METHOD_KEY, method);
        String status = (String) getView().getFormShowParameter().getCustomParam("status");
        data.put(PAGE_STATUS, status);
        String fieldsMapStr = getPageCache().get(FIELDS);
        // Only the first call after afterBindData, while the flag is "init" and a field map is
        // cached, sends the bracketed field names and a change flag, then switches the flag to
        // "insert"; later calls send an empty field list.
        if (HRStringUtils.equals(method, METHOD_INIT) && HRStringUtils.isNotEmpty(fieldsMapStr)) {
            // The keys are bracketed display names such as "[Name]", written by
            // constructFieldTreeView during beforeBindData.
            Map<String, String> fieldsMap = SerializationUtils.fromJsonString(fieldsMapStr, Map.class);
            data.put(FIELDS, fieldsMap.keySet());
            data.put(KEY_CHANGE_FLAG, changeFlag());
            setMethodName(METHOD_INSERT);
        } else {
            data.put(FIELDS, Collections.emptyList());
        }

        CustomControl customcontrol = (CustomControl) this.getView().getControl(CONTROL_EXPRESSION);
        customcontrol.setData(data);
    }

    private void setMethodName(String method) {
        getPageCache().put(CACHE_KEY_METHOD, method);
    }

    private String getMethodName() {
        return getPageCache().get(CACHE_KEY_METHOD);
    }

    @ExcludeFromJacocoGeneratedReport
    private String changeFlag() {
        // Returns the stored value and stores the other one. With nothing cached it returns "0"
        // and stores "1", so successive calls yield "0", "1", "0" and so on, and consecutive
        // payloads never carry the same flag.
        String changeFlagStr = getPageCache().get(KEY_CHANGE_FLAG);
        if (HRStringUtils.isEmpty(changeFlagStr)) {
            changeFlagStr = "0";
        }
        getPageCache().put(KEY_CHANGE_FLAG, HRStringUtils.equals(changeFlagStr, "0") ? "1" : "0");
        return changeFlagStr;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 函数树初始化在beforeBindData中
        String bizAppNumber = (String) this.getView().getFormShowParameter().getCustomParam("bizAppNumber");
        if (HRStringUtils.isEmpty(bizAppNumber)) {
            bizAppNumber = "hies";
        }
        Optional<List<FunctionItem>> funcItemList = HRFunctionHelper.getFuncItemList(bizAppNumber);
        // When no function items are returned, no function tree is built and "functionItems" is
        // never cached, so findFunctionByNodeId finds nothing.
        funcItemList.ifPresent(this::constructFunctionTreeView);

        // The field tree is built only when the parameter has visible entries; otherwise the
        // FIELDS cache stays absent and updateExpressionTextData sends an empty field list.
        List<Map<String, Object>> fields = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam(FIELDS);
        if (fields != null && !fields.isEmpty()) {
            fields.removeIf(field -> HRStringUtils.equals((String) field.get(HIDE), "true"));
            constructFieldTreeView(fields);
        }
    }

    /**
     * 构建字段源树
     *
     * @param fields 字段集
     */
    private void constructFieldTreeView(List<Map<String, Object>> fields) {
        // The field list passed in only sizes the maps; the nodes come from the grandparent view's
        // treeentryentity rows and the checkedNode parameter of the parent view.
        TreeView tv = (TreeView) this.getView().getControl(TREE_VIEW_FIELD);
        // Root node with id "0" and a localized label; every top-level field node is hung under
        // it.
        TreeNode rootNode = new TreeNode(null, "0", ResManager.loadKDString("全部", HiesCommonRes.TemplateFunctionPlugin_0.resId(), "hrmp-hies-common"), true);
        rootNode.setIsOpened(true);

        // When the grandparent form is this entity template, rows marked as virtual fields are
        // skipped below.
        boolean isEntityTpl = "hies_tplfieldconf_new".equals(this.getView().getParentView().getParentView().getEntityId());

        FormShowParameter parentFormShowParameter = this.getView().getParentView().getFormShowParameter();
        Map<String, String> fieldsMap = Maps.newHashMapWithExpectedSize(fields.size());
        Object checkedNode = parentFormShowParameter.getCustomParam("checkedNode");
        // Without checkedNode only the empty root is added and an empty field map is cached, and
        // neither base-data map is written, so no pick lists appear.
        if (checkedNode != null) {
            // 获取前端页面选中的实体字段
            String entityNumber = (String) parentFormShowParameter.getCustomParam("childentity");
            String oprFieldNumber = (String) parentFormShowParameter.getCustomParam("fieldnumber");
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
            // The parent of the operated field is either the entity itself or the entry that holds
            // it, and its name decides which group rows may contribute fields.
            String entryNumber = allFields.get(oprFieldNumber).getParent().getName();
            // True when the operated field sits directly on the entity; then only entity-level
            // groups are kept, so fields from entries are never offered.
            boolean onlyShowMainField = entityNumber.equals(entryNumber);
            // The checked nodes arrive as JSON and are parsed into TreeNode objects with fastjson.
            Set<TreeNode> treeNodes = JSON.parseObject(checkedNode.toString(), new TypeReference<Set<TreeNode>>() {
            });
            DynamicObjectCollection treeentryentity = this.getView().getParentView().getParentView().getModel().getEntryEntity("treeentryentity");

            Map<String, String> baseDataMap = Maps.newHashMapWithExpectedSize(fields.size());
            Map<String, String> baseDataNumMap = Maps.newHashMapWithExpectedSize(fields.size());

            // parentIds collects the row ids of kept group rows, for matching custom fields by
            // pid; parentEntryIds collects entity or entry numbers, for matching checked nodes by
            // parent id.
            Set<String> parentIds = new HashSet<>(4);
            Set<String> parentEntryIds = new HashSet<>(4);
            // Group rows with a blank fieldnumber are entity-level groups. In the else branch a
            // group row whose fieldnumber equals the operated field's entry is also kept, so a
            // field in entry e1 can reference both entity fields and e1 fields.
            if (onlyShowMainField) {
                for (DynamicObject dyn : treeentryentity) {
                    if (!dyn.getBoolean("isfield") && dyn.getBoolean("isGroupNode")) {
                        // 实体下
                        if (StringUtils.isBlank(dyn.getString("fieldnumber"))) {
                            parentIds.add(dyn.getString("id"));
                            parentEntryIds.add(dyn.getString("childentity"));
                        }
                    }
                }
            } else {
                for (DynamicObject dyn : treeentryentity) {
                    if (!dyn.getBoolean("isfield") && dyn.getBoolean("isGroupNode")) {
                        // 实体下
                        if (StringUtils.isBlank(dyn.getString("fieldnumber"))) {
                            parentIds.add(dyn.getString("id"));
                            parentEntryIds.add(dyn.getString("childentity"));
                        } else if (entryNumber.equals(dyn.getString("fieldnumber"))) {
                            // 分录下
                            parentIds.add(dyn.getString("id"));
                            parentEntryIds.add(dyn.getString("fieldnumber"));
                        }
                    }
                }
            }

            // Keeps only checked nodes under a kept parent, keyed by node id; Collectors.toMap
            // throws IllegalStateException if two such nodes share an id.
            Map<String, TreeNode> checkedNodeMap = treeNodes.stream().filter(item -> parentEntryIds.contains(item.getParentid())).
                    collect(Collectors.toMap(TreeNode::getId, Function.identity()));
            Set<String> entityFields = checkedNodeMap.keySet();
            for (DynamicObject dyn : treeentryentity) {
                boolean isField = dyn.getBoolean("isfield");
                // Group rows only supplied parentIds above; only field rows become nodes.
                if (!isField) {
                    continue;
                }
                if (isEntityTpl) {
                    boolean isVirField = dyn.getBoolean("isvirfield");
                    if (isVirField) {
                        continue;
                    }
                }
                String fieldNumber = dyn.getString("fieldnumber");
                String fieldName = dyn.getString("fieldname");
                boolean isCusField = dyn.getBoolean("iscusfield");
                //自定义字段集里面的
                if (isCusField) {
                    if (!parentIds.contains(dyn.getString("pid"))) {
                        continue;
                    }
                    // The type suffix in parentheses is what tranRealNodeName strips when the node
                    // is double-clicked.
                    String tn1Text = fieldName + "(" + DataTypeEnum.STRING.getDataTypeKey() + ")";
                    TreeNode tn1 = new TreeNode(rootNode.getId(), fieldNumber, tn1Text, false);
                    rootNode.addChild(tn1);
                    fieldsMap.put("[" + fieldName + "]", fieldNumber);
                } else if (entityFields.contains(fieldNumber)) {
                    TreeNode treeNode = checkedNodeMap.get(fieldNumber);
                    IDataEntityProperty property = allFields.get(treeNode.getId());
                    // Multi-select base-data fields get no node at all.
                    if (property instanceof MulBasedataProp) {
                        continue;
                    }
                    String parentId = treeNode.getParentid();
                    boolean isEntryField = !entityNumber.equals(parentId);
                    // A checked node with no matching property is added unchanged, except an entry
                    // id node: for parent "e1" and id "e1.id", the "e1.id" text in its label is
                    // replaced by the LONG type key.
                    if (ObjectUtils.isEmpty(property)) {
                        String entryId = parentId + ".id";
                        boolean isEntryId = fieldNumber.equals(entryId);
                        // 分录ID字段
                        if (isEntryId) {
                            //构造返回数据
                            treeNode.setText(treeNode.getText().replace(entryId, DataTypeEnum.LONG.getDataTypeKey()));
                        }
                        // 普通字段
                        rootNode.addChild(treeNode);
                        fieldsMap.put("[" + fieldName + "]", fieldNumber);
                        continue;
                    }
                    // The display name is used both as the label stem and as the bracketed key in
                    // fieldsMap.
                    String treeNodeText = property.getDisplayName().toString();

                    if (isEntryField) {
                        // Entry fields get the entry prefix, so field "f" in entry "e1" becomes
                        // "e1.f"; later paths are built from this id.
                        treeNode.setId(parentId + "." + treeNode.getId());
                    }
                    if (property instanceof BasedataProp) {
                        // A base-data node is labelled with the type of its referenced id, and its
                        // id becomes the id path, so "org" on the entity becomes "org.id" and in
                        // entry e1 becomes "e1.org.id".
                        DataTypeEnum idDataTypeEnum = QueryEntityUtil.tranPropType(((BasedataProp) property).getRefIdProp());
                        treeNode.setText(treeNodeText + "(" + idDataTypeEnum.getDataTypeKey() + ")");

                        String relFieldPrefix = treeNode.getId() + ".";//关联字段前缀
                        treeNode.setId(relFieldPrefix + "id");
                        String baseEntityId = getRealBaseEntityId(property);
                        String extendName = ((BasedataProp) property).getComplexType().getExtendName();
                        // Removing the base entity id and brackets from the extend name leaves a
                        // comma-separated list of referenced attribute paths, which is split below
                        // to choose third-level nodes.
                        String bdRelAtrrStr = extendName.replace(baseEntityId, "").replace("[", "").replace("]", "");
                        if (HRStringUtils.isNotEmpty(baseEntityId)) {
                            // Id paths are mapped to their entity, but getItemValue opens lists
                            // only for paths ending in ".name" or ".number", so clicking an id
                            // node shows no pick list.
                            baseDataNumMap.put(relFieldPrefix + "id", baseEntityId);
                        }
                        List<IDataEntityProperty> relProps = ((BasedataProp) property).getComplexType().getProperties();
                        for (IDataEntityProperty relProp : relProps) {
                            String propNum = relProp.getName();
                            // Skips unnamed properties, ids, masterid, multilanguagetext, names
                            // ending in "_id", entries and multi-select base data, none of which
                            // become child nodes.
                            if (HRStringUtils.isEmpty(propNum) ||
                                    HRStringUtils.equals("id", propNum) ||
                                    HRStringUtils.equals("masterid", propNum) ||
                                    HRStringUtils.equals("multilanguagetext", propNum) ||
                                    propNum.endsWith("_id") ||
                                    relProp instanceof EntryProp ||
                                    relProp instanceof MulBasedataProp) {
                                continue;
                            }
                            // Only related properties with a non-empty alias become child nodes.
                            if (!HRStringUtils.isEmpty(relProp.getAlias())) {
                                if (relProp instanceof BasedataProp) {
                                    DataTypeEnum dataTypeEnum = QueryEntityUtil.tranPropType(relProp);
                                    String fieldKey = treeNodeText + relProp.getDisplayName().toString();
                                    String tn2Text = fieldKey + "(" + dataTypeEnum.getDataTypeKey() + ")";
                                    // A nested base-data attribute is addressed by its id: with
                                    // prefix "org." and attribute "parent" the path is
                                    // "org.parent.id", and the key is the two display names
                                    // joined, such as "[OrgParent]".
                                    String number = relFieldPrefix + propNum + ".id";
                                    TreeNode tn2 = new TreeNode(rootNode.getId(), number, tn2Text, false);
                                    treeNode.addChild(tn2);
                                    fieldsMap.put("[" + fieldKey + "]", number);
                                    String relBaseEntityId = getRealBaseEntityId(relProp);
                                    if (HRStringUtils.isNotEmpty(relBaseEntityId)) {
                                        baseDataNumMap.put(number, relBaseEntityId);
                                    }
                                    //===============二级基础资料引用字段中的引用字段
                                    if (StringUtils.isNotEmpty(bdRelAtrrStr)) {
                                        // Items with more than two dot segments are cut to their
                                        // first two, so "parent.name.x" becomes "parent.name";
                                        // shorter items stay as they are and are matched against
                                        // attribute paths below.
                                        Set<String> collect = Arrays.stream(bdRelAtrrStr.split(",")).map(item -> {
                                            String[] split = item.split("\\.");
                                            if (split.length > 2) {
                                                return split[0] + "." + split[1];
                                            }
                                            return item;
                                        }).collect(Collectors.toSet());
                                        List<IDataEntityProperty> relProps2s = ((BasedataProp) relProp).getComplexType().getProperties();
                                        for (IDataEntityProperty relProp2 : relProps2s) {
                                            //如果是二级基础资料,则还需要再构造一级树
                                            if (relProp2 instanceof BasedataProp) {
                                                // A third-level node is added only when
                                                // "attribute.subattribute" appears in the
                                                // extend-name list, so only attributes already
                                                // loaded with the base data are offered.
                                                if (collect.contains(propNum + "." + relProp2.getName())) {
                                                    DataTypeEnum dataTypeEnumLv3 = QueryEntityUtil.tranPropType(relProp2);
                                                    // A third-level base-data attribute is also
                                                    // addressed by its id, for example
                                                    // "org.parent.dept.id", and is mapped to its own
                                                    // base entity.
                                                    String number3 = relFieldPrefix + propNum + "." + relProp2.getName() + ".id";
                                                    LocaleString displayName = relProp2.getDisplayName();
                                                    if (ObjectUtils.isEmpty(displayName)) {
                                                        // Attributes without a display name get a localized
                                                        // fallback label, so the node text and the bracketed
                                                        // key are never built from an empty name.
                                                        displayName = new LocaleString(ResManager.loadKDString("内码", HiesCommonRes.TemplateFieldConfPlugin_2.resId(), "hrmp-hies-common"));
                                                    }
                                                    String tn3Text = fieldKey + displayName + "(" + dataTypeEnumLv3.getDataTypeKey() + ")";
                                                    // Third-level nodes hang under their second-level
                                                    // node and take its id as parent id.
                                                    TreeNode tn3 = new TreeNode(tn2.getId(), number3, tn3Text, false);
                                                    tn2.addChild(tn3);
                                                    fieldsMap.put("[" + fieldKey + displayName + "]", number3);
                                                    String lv3BaseEntityId = getRealBaseEntityId(relProp2);
                                                    if (HRStringUtils.isNotEmpty(lv3BaseEntityId)) {
                                                        baseDataNumMap.put(number3, lv3BaseEntityId);
                                                    }
                                                }
                                            } else {
                                                if (collect.contains(propNum + "." + relProp2.getName())) {
                                                    DataTypeEnum dataTypeEnumLv3 = QueryEntityUtil.tranPropType(relProp2);
                                                    // Plain third-level attributes keep their own name
                                                    // as the last segment, for example
                                                    // "org.parent.name".
                                                    String number3 = relFieldPrefix + propNum + "." + relProp2.getName();
                                                    LocaleString displayName = relProp2.getDisplayName();
                                                    if (ObjectUtils.isEmpty(displayName)) {
                                                        displayName = new LocaleString(ResManager.loadKDString("内码", HiesCommonRes.TemplateFieldConfPlugin_2.resId(), "hrmp-hies-common"));
                                                    }
                                                    String tn3Text = fieldKey + displayName + "(" + dataTypeEnumLv3.getDataTypeKey() + ")";
                                                    TreeNode tn3 = new TreeNode(tn2.getId(), number3, tn3Text, false);
                                                    tn2.addChild(tn3);
                                                    fieldsMap.put("[" + fieldKey + displayName + "]", number3);
                                                    // In this branch relBaseEntityId holds the value
                                                    // set for relProp on the second level. The
                                                    // third-level value is mapped to that entity. Only
                                                    // name and number paths also go into baseDataMap,
                                                    // under keys wrapped in $.
                                                    if (HRStringUtils.isNotEmpty(relBaseEntityId)) {
                                                        baseDataNumMap.put(number3, relBaseEntityId);
                                                        if (!number3.endsWith(".name") && !number3.endsWith(".number")) {
                                                            continue;
                                                        }
                                                        baseDataMap.put("$" + number3 + "$", relBaseEntityId);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    DataTypeEnum dataTypeEnum = QueryEntityUtil.tranPropType(relProp);
                                    // A plain attribute of the first-level base data, for example
                                    // "org.name", labelled with both display names and its own
                                    // type.
                                    String tn2Text = treeNodeText + relProp.getDisplayName().toString() + "(" + dataTypeEnum.getDataTypeKey() + ")";
                                    String number = relFieldPrefix + propNum;
                                    TreeNode tn2 = new TreeNode(rootNode.getId(), number, tn2Text, false);
                                    treeNode.addChild(tn2);
                                    fieldsMap.put("[" + treeNodeText + relProp.getDisplayName().toString() + "]", number);
                                    // Such attributes map to the first-level base entity. continue
                                    // only skips the baseDataMap write, so "org.name" gets
                                    // "$org.name$" there while "org.code" gets no entry.
                                    if (HRStringUtils.isNotEmpty(baseEntityId)) {
                                        baseDataNumMap.put(number, baseEntityId);
                                        if (!number.endsWith(".name") && !number.endsWith(".number")) {
                                            continue;
                                        }
                                        baseDataMap.put("$" + number + "$", baseEntityId);
                                    }
                                }
                            }
                        }
                        if (!CollectionUtils.isEmpty(treeNode.getChildren())) {
                            treeNode.setLeaf(true);
                            treeNode.setIsOpened(false);
                        }
                        // The base-data node is added to the root only after all its attribute
                        // nodes have been attached.
                        rootNode.addChild(treeNode);
                    } else if (property instanceof RefBillProp) {
                        DataTypeEnum dataTypeEnum = QueryEntityUtil.tranPropType(property);
                        treeNode.setText(treeNodeText + "(" + dataTypeEnum.getDataTypeKey() + ")");
                        rootNode.addChild(treeNode);
                        // A bill reference keeps its own id and maps it to the referenced bill
                        // entity; a pick list appears for it only if that id ends in ".name" or
                        // ".number".
                        baseDataNumMap.put(treeNode.getId(), ((RefBillProp) property).getBillEntityId());
                    } else {
                        DataTypeEnum dataTypeEnum = QueryEntityUtil.tranPropType(property);
                        // Any other property is shown with its type suffix and no children.
                        treeNode.setText(treeNodeText + "(" + dataTypeEnum.getDataTypeKey() + ")");
                        rootNode.addChild(treeNode);
                    }
                    // The key uses the final node id, so a base-data field on entry e1 is stored
                    // as "[Org]" to "e1.org.id".
                    fieldsMap.put("[" + treeNodeText + "]", treeNode.getId());
                }
            }
            // Both base-data maps are cached only when checkedNode was present; getItemValue reads
            // baseDataNumMap to decide whether a node has a pick list.
            getPageCache().put("baseDataNumMap", SerializationUtils.toJsonString(baseDataNumMap));
            getPageCache().put("baseDataMap", SerializationUtils.toJsonString(baseDataMap));
        }
        tv.addNode(rootNode);
        // The whole serialized tree is cached under the control's key, next to the function tree's
        // copy under its own key.
        getPageCache().put(tv.getKey(), SerializationUtils.toJsonString(rootNode));
        // Cached even when empty, so updateExpressionTextData can still send an empty field list
        // on its first call.
        getPageCache().put(FIELDS, SerializationUtils.toJsonString(fieldsMap));
    }

    private static String getRealBaseEntityId(IDataEntityProperty relProp) {
        String baseEntityId;
        // For a query property the base entity id may name a query entity; in that case the name
        // of its main entity type is used, so lookups hit a real data entity. Any other property
        // is cast to BasedataProp.
        if (relProp instanceof QueryProp) {
            baseEntityId = ((QueryProp) relProp).getBaseEntityId();
            MainEntityType type = EntityMetadataCache.getDataEntityType(baseEntityId);
            if (type instanceof QueryEntityType) {
                baseEntityId = ((QueryEntityType) type).getMainEntityType().getName();
            }
        } else {
            baseEntityId = ((BasedataProp) relProp).getBaseEntityId();
        }
        return baseEntityId;
    }

    /**
     * 构建函数目录树
     */
    private void constructFunctionTreeView(List<FunctionItem> funcItems) {
        TreeView tv = (TreeView) this.getView().getControl(TREE_VIEW_FUNCTION);
        // Root node "0" with a localized label; the groups hang under it.
        TreeNode rootNode = new TreeNode(null, "0", ResManager.loadKDString("全部", HiesCommonRes.TemplateFunctionPlugin_0.resId(), "hrmp-hies-common"), true);
        rootNode.setIsOpened(true);
        funcItems.forEach(functionGroup -> {
            // Group nodes are created with a null parent id and start collapsed; only their child
            // function nodes are leaves.
            TreeNode tn1 = new TreeNode(null, functionGroup.getId(), functionGroup.getName(), true);
            tn1.setIsOpened(false);
            functionGroup.getChildren().forEach(functionItem -> {
                TreeNode tn2 = new TreeNode(functionGroup.getId(), functionItem.getId(), functionItem.getName(), false);
                tn2.setLeaf(true);
                tn1.addChild(tn2);
            });
            rootNode.addChild(tn1);
        });
        tv.addNode(rootNode);
        // The tree is cached under the control key and the raw function list under
        // "functionItems", which findFunctionByNodeId reads on each tree click.
        getPageCache().put(tv.getKey(), SerializationUtils.toJsonString(rootNode));
        getPageCache().put("functionItems", SerializationUtils.toJsonString(funcItems));
    }

    /**
     * 搜索事件
     *
     * @param event 搜索事件
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void search(SearchEnterEvent event) {
        // Starts true so that no tip appears for a search box that matches neither key.
        boolean search = true;
        String searchText = event.getText();
        String searchKey = ((Search) event.getSource()).getKey();
        if (HRStringUtils.equals(searchKey, CONTROL_SEARCH_FIELD)) {
            TreeView treeView = (TreeView) this.getView().getControl(TREE_VIEW_FIELD);
            // For the field tree a false result from the search tool triggers the tip.
            search = TreeViewSearchTool.search(searchText, treeView, this.getPageCache());
        } else if (HRStringUtils.equals(searchKey, CONTROL_SEARCH_FUNCTION)) {
            TreeView treeView = (TreeView) this.getView().getControl(TREE_VIEW_FUNCTION);
            // For the function tree the tool is called with an extra false argument and its result
            // is negated, so the tip appears when it returns true.
            search = !TreeViewSearchTool.search(searchText, treeView, this.getPageCache(), false);
        }
        if (!search) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("已完成搜索，没有找到搜索项。", HiesCommonRes.EntityTreeServiceHelper_1.resId(), "hrmp-hies-common"));
        }
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            // In view status the buttons do nothing, matching the tree handlers, so a read-only
            // expression is never altered.
            String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
            if (HRStringUtils.equals(status, OperationStatus.VIEW.toString())) {
                return;
            }

            String key = ((Button) source).getKey();
            String calBtnNum = btnControlMap.get(key);
            // Buttons without an operator mapping are ignored.
            if (HRStringUtils.isNotEmpty(calBtnNum)) {
                updateCustomData(btnControlMap.get(key));
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void showFloat(FloatResult floatResult, String nodeId, boolean isAppend, boolean isSearchInit) {
        // Builds the payload for the float control: the page of items, a fixed container key, the
        // node, and the next offset.
        CustomControl util = (CustomControl) this.getView().getControl("float");
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(16);
        data.put("listItem", floatResult.getItems());
        data.put("treeDom", "flexpanelap13");
        data.put("nodeId", nodeId);
        data.put("nextStart", floatResult.getNextStart());
        // The isAppend and isSearchInit flags are sent only when true, as the string "true";
        // otherwise the keys are absent.
        if (isAppend) {
            data.put("isAppend", "true");
        }
        if (isSearchInit) {
            data.put("isSearchInit", "true");
        }

        data.put("isEnd", String.valueOf(floatResult.isEnd()));
        // The current time in milliseconds makes each payload differ, even when a later page has
        // the same items.
        data.put("date", String.valueOf(new Date().getTime()));
        util.setData(data);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
        if (HRStringUtils.equals(status, OperationStatus.VIEW.toString())) {
            return;
        }
        TreeView treeView = (TreeView) evt.getSource();
        String key = treeView.getKey();
        if ("treeviewap".equals(key)) {
            // The node id of a field node is its field path, such as "org.name", which is the key
            // used by the pick-list caches.
            String fieldNumber = evt.getNodeId().toString();
            // Opens the first page, starting at row 0 with no search text.
            FloatResult floatResult = getItemValue(fieldNumber, 0, null);
            // With no list or no items the float control is hidden, so an old list does not stay
            // on screen after clicking another node.
            if (floatResult == null || HRObjectUtils.isEmpty(floatResult.getItems())) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"float"});
                return;
            }
            this.getView().setVisible(Boolean.TRUE, new String[]{"float"});
            this.showFloat(floatResult, fieldNumber, false, false);
        } else if ("functree".equals(key)) {
            Optional<FunctionItem> function = findFunctionByNodeId(evt.getNodeId().toString());
            if (!function.isPresent()) {
                return;
            }
            Html funcDescription = (Html) this.getView().getControl("funcdescription");
            // A function node shows its description; group nodes are not among the searched items
            // and leave the panel as it is.
            funcDescription.setConent(function.get().getFuncDescription());
            this.getView().setVisible(Boolean.TRUE, new String[]{"funcdescription"});
        }
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
        if (HRStringUtils.equals(status, OperationStatus.VIEW.toString())) {
            return;
        }
        TreeView treeView = (TreeView) evt.getSource();
        String key = treeView.getKey();
        if ("treeviewap".equals(key)) {
            // The field name is taken from the focused node's label rather than from the node id,
            // because fieldsMap and the expression refer to fields by bracketed display name.
            Map<String, Object> focusNode = ((TreeView) evt.getSource()).getTreeState().getFocusNode();
            String fieldName = (String) focusNode.get("text");
            // The type suffix is stripped and the name bracketed, so "Amount(T)" is inserted as "
            // [Amount] ", matching a key in fieldsMap.
            updateCustomData("[" + tranRealNodeName(fieldName) + "]");
        } else if ("functree".equals(key)) {
            Optional<FunctionItem> function = findFunctionByNodeId(evt.getNodeId().toString());
            if (!function.isPresent()) {
                return;
            }
            // Inserts the function's full name as defined by the function item.
            updateCustomData(function.get().getFuncFullName());
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private Optional<FunctionItem> findFunctionByNodeId(String nodeId) {
        String functionItemStr = getPageCache().get("functionItems");
        // Reads back the list cached by constructFunctionTreeView; when none is cached the result
        // is empty.
        List<FunctionItem> functionItems = JSON.parseArray(functionItemStr, FunctionItem.class);
        if (functionItems == null) {
            return Optional.empty();
        }
        // Only the children of each group are searched, and null entries are skipped, so group ids
        // never match and only function nodes return a result.
        return functionItems.stream().map(FunctionItem::getChildren).flatMap(Collection::stream).filter(func -> func != null && HRStringUtils.equals(func.getId(), nodeId)).findFirst();
    }

    @ExcludeFromJacocoGeneratedReport
    private void updateCustomData(String text) {
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        // Surrounds the text with single spaces, so "+" is sent as " + " and adjacent tokens stay
        // separated.
        dataMap.put(KEY_DISPLAY_EXPR, " " + text + " ");
        // Each insertion carries the next change flag, so two identical insertions in a row still
        // send different payloads.
        dataMap.put(KEY_CHANGE_FLAG, changeFlag());
        CustomControl customcontrol = (CustomControl) this.getView().getControl(CONTROL_EXPRESSION);
        customcontrol.setData(dataMap);
    }

    @ExcludeFromJacocoGeneratedReport
    private void insertItemValue(String text) {
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        // Wraps a picked value in double quotes without padding, so abc is sent as "abc", a string
        // literal in the expression.
        dataMap.put(KEY_DISPLAY_EXPR, "\"" + text + "\"");
        dataMap.put(KEY_CHANGE_FLAG, changeFlag());
        CustomControl customcontrol = (CustomControl) this.getView().getControl(CONTROL_EXPRESSION);
        customcontrol.setData(dataMap);
    }


    @ExcludeFromJacocoGeneratedReport
    private int[] getIntArray(int rowCount) {
        int[] intArray = new int[rowCount];
        for (int rowI = 0; rowI < intArray.length; rowI++) {
            intArray[rowI] = rowI;
        }
        return intArray;
    }

    @ExcludeFromJacocoGeneratedReport
    private FloatResult getItemValue(String nodeId, int start, String searchValue) {
        // Both sets are rebuilt from the page cache on every call.
        Set<String> baseDataFields = getBaseDataFields();
        Set<String> enumFields = getEnumFields();
        // Null when neither cache holds any field, which the callers treat as no pick list.
        if (baseDataFields.isEmpty() && enumFields.isEmpty()) {
            return null;
        }
        // The base-data check runs first, and only paths ending in ".name" or ".number" get a
        // base-data list; id and other paths fall through to the enum check.
        if (baseDataFields.contains(nodeId) && (nodeId.endsWith(".name") || nodeId.endsWith(".number"))) {
            return getBaseDataFloatList(nodeId, start, searchValue);
        }
        if (enumFields.contains(nodeId)) {
            // Enum values listed by the parent page take precedence; the entity's combo items are
            // used only when that source returns null.
            FloatResult fileSourceFieldEnumItems = getFileSourceFieldEnumItems(nodeId, start, searchValue);
            if (fileSourceFieldEnumItems == null) {
                return getEnumItemFloatList(nodeId, start, searchValue);
            } else {
                return fileSourceFieldEnumItems;
            }
        }
        return null;
    }

    @ExcludeFromJacocoGeneratedReport
    private Map<String, String> getBaseDataMap() {
        String baseDataNumMapStr = getPageCache().get("baseDataNumMap");
        if (HRStringUtils.isNotEmpty(baseDataNumMapStr)) {
            // Keys are field paths and values base entity ids, as written by
            // constructFieldTreeView.
            return SerializationUtils.fromJsonString(baseDataNumMapStr, Map.class);
        }
        return Collections.emptyMap();
    }

    @ExcludeFromJacocoGeneratedReport
    private Map<String, String> getEnumEntityNumMap() {
        String enumEntityNumMapStr = getPageCache().get("enumEntityNumMap");
        if (HRStringUtils.isNotEmpty(enumEntityNumMapStr)) {
            // Keys are field numbers and values enum entity numbers, as written by afterBindData.
            return SerializationUtils.fromJsonString(enumEntityNumMapStr, Map.class);
        }
        return Collections.emptyMap();
    }

    private Set<String> getBaseDataFields() {
        String baseDataNumMapStr = getPageCache().get("baseDataNumMap");
        if (HRStringUtils.isNotEmpty(baseDataNumMapStr)) {
            Map<String, String> baseDataNumMap = SerializationUtils.fromJsonString(baseDataNumMapStr, Map.class);
            // Only the key set is needed to decide whether a path has a base-data list.
            return baseDataNumMap.keySet();
        }
        return Collections.emptySet();
    }

    private Set<String> getEnumFields() {
        String enumEntityNumMapStr = getPageCache().get("enumEntityNumMap");
        if (HRStringUtils.isNotEmpty(enumEntityNumMapStr)) {
            Map<String, String> enumEntityNumMap = SerializationUtils.fromJsonString(enumEntityNumMapStr, Map.class);
            return enumEntityNumMap.keySet();
        }
        return Collections.emptySet();
    }

    @ExcludeFromJacocoGeneratedReport
    private FloatResult getBaseDataFloatList(String nodeId, int start, String searchValue) {

        Map<String, String> baseDataNumMap = getBaseDataMap();
        // The entity comes from the cached map; getItemValue has already checked that nodeId is
        // one of its keys.
        String baseDataNum = baseDataNumMap.get(nodeId);

        HRBaseServiceHelper helper = new HRBaseServiceHelper(baseDataNum);

        QFilter filter = null;
        // With search text, a like filter is applied to the name or number column matching the
        // node's suffix; without it the filter stays null.
        if (HRStringUtils.isNotEmpty(searchValue)) {
            if (nodeId.endsWith(".name")) {
                filter = QFilter.like("name", searchValue);
            } else if (nodeId.endsWith(".number")) {
                filter = QFilter.like("number", searchValue);
            }
        }

        DynamicObjectCollection dys;

        // 如果该基础资料对应的实体是职级
        if (HRStringUtils.equals("hbjm_jobgradehr", baseDataNum)) {
            // For this job grade entity the query is limited to rows whose jobgradescm reference
            // is the current version.
            QFilter jobGradQFilter = new QFilter("jobgradescm.iscurrentversion", "=", Boolean.TRUE);
            dys = helper.queryOriginalCollection("id, number, name", new QFilter[]{filter,jobGradQFilter});

        } else {
            // 获取实体的继承关系
            String entityType = HisCommonService.getInstance().entityInhRelation(baseDataNum);
            // 如果该基础资料隶属于复合历史/单历史模版,增加过滤条件。
            if (EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(entityType) || EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber().equals(entityType)) {
                QFilter hisFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
                dys = helper.queryOriginalCollection("id, number, name", new QFilter[]{hisFilter,filter});
            } else {
                dys = helper.queryOriginalCollection("id, number, name", new QFilter[]{filter});
            }
        }
        List<SelectItem> selectItems = Lists.newArrayListWithExpectedSize(dys.size());

        // An empty result is a finished list with no items.
        if (dys.size() == 0) {
            return new FloatResult(selectItems, true);
        }

        // All matching rows are queried and paged in memory, 20 rows per page starting at start.
        // Each row shows "name | number", while the inserted key is the column named by the node's
        // suffix.
        dys.stream().skip(start).limit(20L).forEach(baseData -> {
            SelectItem selectItem = new SelectItem();
            selectItem.setShowValue(baseData.getString("name") + " | " + baseData.getString("number"));
            if (nodeId.endsWith(".name")) {
                selectItem.setShowKey(baseData.getString("name"));
            } else if (nodeId.endsWith(".number")) {
                selectItem.setShowKey(baseData.getString("number"));
            }
            selectItems.add(selectItem);
        });
        // Example: with 45 rows, start 20 returns 20 items and 40 is not 45, so more pages follow;
        // start 40 returns 5 items and 45 equals 45, so the list ends.
        boolean isEnd = start + selectItems.size() == dys.size();
        return new FloatResult(selectItems, isEnd);
    }

    @ExcludeFromJacocoGeneratedReport
    public FloatResult getEnumItemFloatList(String nodeId, int start, String searchValue) {
        Map<String, String> enumEntityNumMap = getEnumEntityNumMap();
        // The enum entity is looked up by the node's enum entity number from the afterBindData
        // map.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(enumEntityNumMap.get(nodeId));
        String propName = nodeId;
        if (nodeId.contains(".")) {
            // Only the last path segment is looked up, so "e1.status" is read as property "status"
            // of that entity.
            propName = nodeId.substring(nodeId.lastIndexOf('.') + 1);
        }

        IDataEntityProperty property = mainEntityType.getAllFields().get(propName);
        if (property instanceof ComboProp) {
            ComboProp prop = (ComboProp) property;
            List<ValueMapItem> comboItems = prop.getComboItems();
            if (comboItems == null) {
                // A combo property without items gives null, so the caller sends nothing.
                return null;
            }

            if (HRStringUtils.isNotEmpty(searchValue)) {
                // Search matches any part of the localized item name.
                comboItems = comboItems.stream().filter(item -> item.getName().getLocaleValue().contains(searchValue)).collect(Collectors.toList());
            }

            // Shows and inserts the localized name, 20 items per page from start.
            List<SelectItem> selectItems = comboItems.stream().skip(start).limit(20L).map(item -> {
                SelectItem selectItem = new SelectItem();
                selectItem.setShowValue(item.getName().getLocaleValue());
                selectItem.setShowKey(item.getName().getLocaleValue());
                return selectItem;
            }).collect(Collectors.toList());
            // Same end rule as the base-data list: the list ends once start plus this page size
            // reaches the filtered count.
            boolean isEnd = start + selectItems.size() == comboItems.size();
            return new FloatResult(selectItems, isEnd);
        }
        // Any property that is not a combo makes this a business exception, stopping the event.
        throw new KDBizException("property is error.");
    }

    @ExcludeFromJacocoGeneratedReport
    private FloatResult getFileSourceFieldEnumItems(String fieldNumber, int start, String searchValue) {
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        // The enum values come from the parent page's cache, read through the parent view without
        // its plugins.
        String enumItemMapStr = this.getView().getViewNoPlugin(parentPageId).getPageCache().get("enumItemMap");
        if (HRStringUtils.isEmpty(enumItemMapStr)) {
            // Without that cache entry null is returned, so getItemValue falls back to the
            // entity's combo items.
            return null;
        }
        Map<String, List<String>> enumItemMap = SerializationUtils.fromJsonString(enumItemMapStr, Map.class);
        // A field missing from the map yields an empty list rather than null, so it gives an
        // empty, finished page instead of the combo fallback.
        List<String> enumItems = enumItemMap.getOrDefault(fieldNumber, Lists.newArrayListWithCapacity(10));
        if (enumItems == null) {
            return null;
        }
        if (HRStringUtils.isNotEmpty(searchValue)) {
            // Search keeps values containing the text anywhere.
            enumItems = enumItems.stream().filter(item -> item.contains(searchValue)).collect(Collectors.toList());
        }
        List<SelectItem> selectItems = enumItems.stream().skip(start).limit(20L).map(enumItem -> {
            SelectItem selectItem = new SelectItem();
            selectItem.setShowValue(enumItem);
            selectItem.setShowKey(enumItem);
            return selectItem;
        }).collect(Collectors.toList());
        // With an empty list, 0 plus 0 equals 0, so the result is marked as ended.
        boolean isEnd = start + selectItems.size() == enumItems.size();
        return new FloatResult(selectItems, isEnd);
    }

    private String tranRealNodeName(String nodeName) {
        // Tries each data type suffix in enum order and strips the first one the name ends with,
        // so "Amount(T)" becomes "Amount"; a name with no suffix is returned unchanged.
        for (DataTypeEnum value : DataTypeEnum.values()) {
            String dataTypeKeyTran = "(" + value.getDataTypeKey() + ")";
            if (nodeName.endsWith(dataTypeKeyTran)) {
                // replace removes every occurrence of that suffix text, not only the trailing one.
                return nodeName.replace(dataTypeKeyTran, "");
            }
        }
        return nodeName;
    }

    /**
     * One page of pick-list items, whether the list is finished, and the offset for the next
     * request.
     */
    static class FloatResult {
        private final List<SelectItem> items;
        private final boolean isEnd;
        private int nextStart;

        public FloatResult(List<SelectItem> items, boolean isEnd) {
            this.items = items;
            this.isEnd = isEnd;
            if (items != null) {
                // Starts at the page size, or 0 for null items; customEvent overwrites it with the
                // absolute offset start plus that size before sending it.
                this.nextStart = items.size();
            }
        }

        public List<SelectItem> getItems() {
            return items;
        }

        public boolean isEnd() {
            return isEnd;
        }

        public int getNextStart() {
            return nextStart;
        }

        public void setNextStart(int nextStart) {
            this.nextStart = nextStart;
        }
    }

}
