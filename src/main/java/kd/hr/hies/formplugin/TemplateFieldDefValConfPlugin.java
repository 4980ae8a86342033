/*
 * Drives a dialog that sets the default value of one field of another entity, named by the custom
 * parameters childentity and fieldnumber, either as a fixed value or as a formula rule.
 * getEntityType clones the form's entity type and registers a non-persisted property with the
 * target field's name and kind; loadCustomControlMetas and beforeBindData build a matching editor
 * inside flexpanelap, and onGetControl supplies the runtime edit control for that key, so all
 * three must agree on the property name and kind. Radio value 1 shows fixedvalueflex and any other
 * value shows dataruleflex, where beforeBindData embeds a function sub-page for the fields listed
 * in checkedNode and caches lookup maps in the page cache. On OK the chosen value, or a validated
 * expression, goes back to the parent with type 1 or 2, and combo targets are held to fixed values
 * through a confirm box.
 */
package kd.hr.hies.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.hr.metadata.edit.MulPersonEdit;
import kd.bos.ext.hr.metadata.edit.MulQueryEdit;
import kd.bos.ext.hr.metadata.edit.PersonEdit;
import kd.bos.ext.hr.metadata.edit.QueryEdit;
import kd.bos.ext.hr.metadata.field.MulPersonField;
import kd.bos.ext.hr.metadata.field.MulQueryField;
import kd.bos.ext.hr.metadata.field.PersonField;
import kd.bos.ext.hr.metadata.prop.MulQueryProp;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.RefBillEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.RefBillField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.function.FunctionSubPageService;
import kd.hr.hies.common.util.FieldDefineService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.util.MethodUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * Keeps its working state in the view's custom parameters and page cache, not in fields; the only
 * instance field is the random source, so each lifecycle callback re-reads childentity and
 * fieldnumber and looks the target property up again in EntityMetadataCache.
 */
@ExcludeFromJacocoGeneratedReport
public class TemplateFieldDefValConfPlugin extends HRDynamicFormBasePlugin  {
    /**
     * Callback id shared by propertyChanged, which raises the confirm box, and confirmCallBack,
     * which recognises it and puts the radio group back to fixed value.
     */
    private static final String CONFIRMED_RESET_DEFVALTYPE = "CONFIRMED_RESET_DEFVALTYPE";

    public static final String KEY_BTN_OK = "btnok";
    public static final String KEY_BTN_CANCEL = "btncancel";
    /**
     * Keys of fixed controls on the form; personfield, largetextfield and mulilangtextfield are
     * only shown, hidden or filled by createDynamicPanel, while the generated editor goes into
     * flexpanelap.
     */
    public static final String KEY_PERSONFIELD = "personfield";
    public static final String KEY_LARGETEXTFIELD = "largetextfield";
    public static final String KEY_MULILANGTEXTFIELD = "mulilangtextfield";
    /**
     * flexpanelap holds the generated single editor; flexpanelap2 holds the fixed large-text and
     * multilingual controls and is shown instead when the target is a LargeTextProp or
     * MuliLangTextProp.
     */
    public static final String KEY_FLEXPANELAP = "flexpanelap";
    public static final String KEY_FLEXPANELAP2 = "flexpanelap2";
    private static final Log LOGGER = LogFactory.getLog(TemplateFieldDefValConfPlugin.class);

    //员工（雇佣）
    private static final String DEPEMP = "232VD0Y2N471";
    //人员
    private static final String PERSON = "232TTR3RNKXO";
    //员工
    private static final String EMPLOYEE = "232UKG3Y7W56";

    /**
     * Source of the arbitrary numbers that getDefaultValMap feeds into the trial run of a formula;
     * the values only need the right Java type.
     */
    private final Random rand = new SecureRandom();

    /**
     * Registers on the cloned type a basedata property with the target's name plus its id property
     * named after the base entity, e.g. base entity hrpi_personf7query gives
     * hrpi_personf7query_id. Both are dbIgnore, so nothing is written to a table, and the complex
     * type comes from EntityMetadataCache so the model knows the referenced entity's shape.
     */
    private static void registerBaseDataProp(MainEntityType newMainType, BasedataProp property, String name) {
        String baseEntityId = property.getBaseEntityId();
        BasedataProp basedataProp = new BasedataProp();
        basedataProp.setDbIgnore(true);
        basedataProp.setName(name);
        basedataProp.setDisplayName(property.getDisplayName());
        basedataProp.setAlias("");
        basedataProp.setBaseEntityId(baseEntityId);

        EntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
        basedataProp.setComplexType(dataEntityType);

        String refIdPropName = baseEntityId + "_id";
        DynamicSimpleProperty refIdProp = basedataProp.createRefIDProp();
        refIdProp.setName(refIdPropName);
        refIdProp.setDbIgnore(true);

        basedataProp.setRefIdProp(refIdProp);
        basedataProp.setRefIdPropName(refIdPropName);
        // The id property is registered as a simple property next to the complex one; the basedata
        // property points at it through setRefIdProp and setRefIdPropName, so both registrations
        // are needed.
        newMainType.registerSimpleProperty(refIdProp);

        newMainType.registerComplexProperty(basedataProp);
    }

    /**
     * Query variant of registerBaseDataProp: the property is a QueryProp, its complex type is a
     * bare RefEntityType built from the base entity id instead of cached metadata, and the number,
     * search and display props are copied from the source field so lookup and display behave
     * alike.
     */
    private static void registerQueryProp(MainEntityType newMainType, QueryProp property, String name) {
        String baseEntityId = property.getBaseEntityId();

        BasedataProp basedataProp = new QueryProp();
        basedataProp.setDbIgnore(true);
        basedataProp.setName(name);
        basedataProp.setDisplayName(property.getDisplayName());
        basedataProp.setDisplayProp(property.getDisplayProp());
        basedataProp.setAlias("");
        basedataProp.setBaseEntityId(baseEntityId);
        // 引用实体类型需设置名称和实体编码
        RefEntityType refEntityType = new RefEntityType();
        refEntityType.setName(baseEntityId);
        refEntityType.setEntityTypeId(baseEntityId);
        basedataProp.setComplexType(refEntityType);


        basedataProp.setNumberProp(property.getNumberProp());
        basedataProp.setEditSearchProp(property.getEditSearchProp());
        basedataProp.setDisplayProp(property.getDisplayProp());

        String refIdPropName = baseEntityId + "_id";
        // The id is held in a LongProp, which matches createQueryPropField converting a stored
        // default with Long.valueOf before setting it.
        LongProp refIdProp = new LongProp(true);
        refIdProp.setName(refIdPropName);
        // 引用ID属性需设置显示名称
        refIdProp.setDisplayName(new LocaleString(refIdPropName));
        refIdProp.setDbIgnore(true);

        basedataProp.setRefIdProp(refIdProp);
        basedataProp.setRefIdPropName(refIdPropName);
        newMainType.registerSimpleProperty(refIdProp);

        newMainType.registerComplexProperty(basedataProp);
    }


    /**
     * Same pattern as registerBaseDataProp for a bill reference: the id property is named after
     * the bill entity plus _id, the complex type comes from EntityMetadataCache, and both
     * properties are dbIgnore.
     */
    private static void registerRefBillProp(MainEntityType newMainType,RefBillProp property, String name) {
        String billEntityId = property.getBillEntityId();
        RefBillProp refBillProp = new RefBillProp();
        refBillProp.setDbIgnore(true);
        refBillProp.setName(name);
        refBillProp.setDisplayName(property.getDisplayName());
        refBillProp.setAlias("");
        refBillProp.setBillEntityId(billEntityId);

        EntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntityId);
        refBillProp.setComplexType(dataEntityType);


        String refIdPropName = billEntityId + "_id";
        DynamicSimpleProperty refIdProp = refBillProp.createRefIDProp();
        refIdProp.setName(refIdPropName);
        refIdProp.setDbIgnore(true);

        refBillProp.setRefIdProp(refIdProp);
        refBillProp.setRefIdPropName(refIdPropName);
        newMainType.registerSimpleProperty(refIdProp);

        newMainType.registerComplexProperty(refBillProp);
    }



    /**
     * Fills the row type of a multi-select value: a Long primary key pkid with alias Fpkid, a
     * reference property fbasedataid and its id property fbasedataid_id. These names are fixed, so
     * every multi-select dynamic field built here shares the same row layout.
     */
    private void registerProperties(DynamicObjectType type, MulBasedataProp bdProp) {
        String pkName = "pkid";
        DynamicSimpleProperty pkProp = new LongProp();
        pkProp.setName(pkName);
        pkProp.setPrimaryKey(true);
        pkProp.setAlias("F" + pkName);
        type.registerSimpleProperty(pkProp);

        String baseEntityId = bdProp.getBaseEntityId();
        BasedataProp baseProp;
        // A multi-select query source gets a QueryProp row reference on a RefEntityType, with its
        // edit-search prop looked up through getNumberKey for the display prop; any other
        // multi-select source gets a plain BasedataProp that displays and searches by name.
        if (bdProp instanceof MulQueryProp) {
            baseProp = new QueryProp();
            baseProp.setBaseEntityId(baseEntityId);
            baseProp.setAlias("FBasedataId");
            baseProp.setName("fbasedataid");
            String displayProp = bdProp.getDisplayProp();
            baseProp.setDisplayProp(displayProp);
            baseProp.setDisplayName(bdProp.getDisplayName());
            baseProp.setNumberProp(bdProp.getNumberProp());
            baseProp.setEditSearchProp(((MulQueryProp) bdProp).getNumberKey(displayProp));
            baseProp.setDbIgnore(true);
            RefEntityType refEntityType = new RefEntityType();

            refEntityType.setName(baseEntityId);
            refEntityType.setEntityTypeId(baseEntityId);


            baseProp.setComplexType(refEntityType);
                String refIdPropName = "fbasedataid_id";
            LongProp refIdProp = new LongProp(true);
            refIdProp.setName(refIdPropName);
            // 引用ID属性需设置显示名称
            refIdProp.setDisplayName(new LocaleString(refIdPropName));
            // In both branches the row id is not dbIgnore, unlike the outer properties registered
            // on the main type.
            refIdProp.setDbIgnore(false);
            baseProp.setRefIdProp(refIdProp);
            baseProp.setRefIdPropName(refIdPropName);
            type.registerSimpleProperty(refIdProp);
        } else {
            baseProp = new BasedataProp();
            baseProp.setBaseEntityId(baseEntityId);
            baseProp.setAlias("FBasedataId");
            baseProp.setName("fbasedataid");
            baseProp.setDisplayProp("name");
            baseProp.setDisplayName(bdProp.getDisplayName());
            baseProp.setEditSearchProp("name");
            baseProp.setDbIgnore(true);
        // The plain branch loads the referenced entity type from EntityMetadataCache and derives
        // the id property from it with createRefIDProp, aliased FBasedataId like the reference
        // property itself.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(baseEntityId);
        baseProp.setComplexType(dt);
        String refIdPropName = "fbasedataid_id";
        DynamicSimpleProperty refIdProp = baseProp.createRefIDProp();
        refIdProp.setName(refIdPropName);
        refIdProp.setAlias("FBasedataId");
        refIdProp.setDbIgnore(false);

        baseProp.setRefIdProp(refIdProp);
        baseProp.setRefIdPropName(refIdPropName);
        type.registerSimpleProperty(refIdProp);
        }
        type.registerComplexProperty(baseProp);

    }
    /**
     * Builds the collection for a multi-select field: a DynamicObjectType named after the field is
     * filled by registerProperties and wrapped in a MulQueryProp whether the source is a query or
     * plain basedata field, then registered as a collection property on the cloned type.
     */
    private void registerMulBaseDataProp(MainEntityType newMainType, MulBasedataProp property, String name) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.setDbIgnore(false);
        registerProperties(type, property);

        MulBasedataProp prop = new MulQueryProp(name, type);
        prop.setDbIgnore(true);
        prop.setBaseEntityId(property.getBaseEntityId());
        prop.setName(name);
        prop.setDbIgnore(true);

        prop.setDisplayName(property.getDisplayName());
        prop.setGroupControl(false);

        newMainType.registerCollectionProperty(prop);
    }


    @Override
    public void initialize() {
        // Registers click handling for the OK and cancel buttons; click then dispatches on the
        // control key, ignoring case.
        super.initialize();
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // OK returns a value to the parent form and closes the dialog; the radio group decides
        // between formula rule (value 2) and fixed value (anything else). The return map always
        // carries childentity and fieldnumber so the parent can tell which field the default
        // belongs to.
        Control ctlSource = (Control)evt.getSource();
        if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {

            // 提取数据 构造返回给前端的结果
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            String entityNumber =(String)customParams.get("childentity");
            String fieldNumber=(String) customParams.get("fieldnumber");
            // Capacity 3 is only a sizing hint; the map grows to four entries in fixed mode and
            // five in rule mode.
            HashMap<String, Object> returnData = new HashMap<>(3);
            returnData.put("childentity", entityNumber);
            returnData.put("fieldnumber", fieldNumber);

            MainEntityType mainType =EntityMetadataCache.getDataEntityType(entityNumber);

            String radioGroupValue = (String) this.getModel().getValue("radiogroupfield");
            if ("2".equals(radioGroupValue)) {
                // 动态配置 涉及表达式
                dynamicDefValHandle(entityNumber, fieldNumber, mainType.getAllFields(), returnData);
            }else{
                // For fixed values the target property decides where the value is read:
                // multilingual and large text come from the fixed controls, everything else from
                // the dynamic model property that getEntityType registered under the target
                // field's own name.
                IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
                if(property instanceof MuliLangTextProp){
                    returnData.put("defvalprop", this.getModel().getValue(KEY_MULILANGTEXTFIELD));
                }else if(property instanceof LargeTextProp){
                    returnData.put("defvalprop", this.getModel().getValue(KEY_LARGETEXTFIELD));
                }else{
                    boolean nullValFlag = false;
                    Object value=this.getModel().getValue(property.getName());
                    // An empty value, or a combo value that splits into no items, blocks the
                    // return with an error notice and leaves the dialog open.
                    if(ObjectUtils.isEmpty(value)){
                        nullValFlag = true;
                    }else if(property instanceof ComboProp){
                        // Combo values are held as one comma-separated string; e.g. a multi-select
                        // holding two items arrives as a,b and splits into two list entries.
                        List<String> comboItems = Arrays.stream(((String) value).split(",")).collect(Collectors.toList());
                        if(CollectionUtils.isEmpty(comboItems)){
                            nullValFlag = true;
                        }
                    }
                    if(nullValFlag){
                        String message = ResManager.loadKDString("“默认值”不能为空。", HiesCommonRes.TemplateFieldDefValConfPlugin_9.resId(), "hrmp-hies-common");
                        this.getView().showErrorNotification(message);
                        return;
                    }
                    // The model value is returned as read, without conversion, so its Java type
                    // follows the kind of the dynamic property.
                    returnData.put("defvalprop", value);
                }
                // 返回值类型 1：固定值 2：动态配置规则
                returnData.put("type", "1");
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }

        } else if ("btncancel".equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }

    }

    /**
     * Validates the formula typed into the function sub-page and, when it fits the target field's
     * type, returns it with type 2. It combines maps cached in this page by initFuncPageView
     * (baseDataMap, enumEntityNumMap, fieldMapKey) with maps kept by the sub-page (fields,
     * baseDataNumMap). If the sub-page was never opened, e.g. no checkedNode was passed,
     * functionView is null and the method returns nothing and leaves the dialog open.
     */
    private void dynamicDefValHandle(String entityNumber, String fieldNumber, Map<String, IDataEntityProperty> allFieldsMap, HashMap<String, Object> returnData) {
        String functionViewPageId = getPageCache().get("functionViewPageId");
        IFormView functionView = getView().getView(functionViewPageId);
        if (functionView != null) {
            // The target field's display name fills the %1$s placeholder of the notices below.
            String filedName = allFieldsMap.get(fieldNumber).getDisplayName().getLocaleValue();
            String expr = (String) functionView.getModel().getValue("displayfunctiontext");
            if (HRStringUtils.isBlank(expr)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请配置%1$s结果计算规则。", HiesCommonRes.TemplateFieldDefValConfPlugin_2.resId(), "hrmp-hies-common"), filedName));
                return;
            }
            LOGGER.info("TemplateFieldDefValConfPlugin.dynamicDefValHandle_expr:{}", expr);
            // fields is the sub-page's own serialized field list and is handed unchanged to the
            // expression parser.
            String fieldStr = functionView.getPageCache().get("fields");
            String baseDataMapStr = getPageCache().get("baseDataMap");
            Map<String, String> baseDataMap = Maps.newHashMapWithExpectedSize(16);
            if (HRStringUtils.isNotEmpty(baseDataMapStr)) {
                baseDataMap = SerializationUtils.fromJsonString(baseDataMapStr, Map.class);
                LOGGER.info("TemplateFieldDefValConfPlugin.dynamicDefValHandle_baseDataMapStr:{}", baseDataMapStr);
            }
            String enumEntityNumMapStr = getPageCache().get("enumEntityNumMap");
            Map<String, String> enumEntityNumMap = Maps.newHashMapWithExpectedSize(16);
            if (HRStringUtils.isNotEmpty(baseDataMapStr)) {
                enumEntityNumMap = SerializationUtils.fromJsonString(enumEntityNumMapStr, Map.class);
            }
            // enumItemMap is read from this page's cache when present; otherwise null is passed to
            // the parser.
            Map<String, List<String>> fileSourceEnumItemMap = null;
            String enumItemMapStr = getPageCache().get("enumItemMap");
            if (HRStringUtils.isNotEmpty(enumItemMapStr)) {
                fileSourceEnumItemMap = SerializationUtils.fromJsonString(enumItemMapStr, Map.class);
            }
            // baseDataNumMap comes from the sub-page and serves below as the fallback source of a
            // referenced field's base entity when fieldMap has no entry for it.
            String baseDataNumMapStr = functionView.getPageCache().get("baseDataNumMap");
            Map<String, String> baseDataNumMap;
            if (HRStringUtils.isNotEmpty(baseDataNumMapStr)) {
                baseDataNumMap = SerializationUtils.fromJsonString(baseDataNumMapStr, Map.class);
                LOGGER.info("TemplateFieldDefValConfPlugin.dynamicDefValHandle_baseDataMapStr:{}", baseDataNumMapStr);
            }else{
                baseDataNumMap = Maps.newHashMapWithExpectedSize(16);
            }

            StringBuilder errorMsg = new StringBuilder();
            // parseFunctionExpr returns null on failure and writes the reason into errorMsg; on
            // success its map supplies refFieldNums (the referenced field numbers as a Set),
            // viewExpr (the form returned as defvalprop) and isUseFunc.
            Map<String, Object> exprMap = new FunctionSubPageService().parseFunctionExpr(errorMsg, expr, fieldStr, baseDataMap, enumEntityNumMap, fileSourceEnumItemMap);

            if (exprMap == null) {
                getView().showTipNotification(errorMsg.toString());
                return;
            }

            String fieldMapStr = getPageCache().get("fieldMapKey");
            Map<String, Map<String, Object>> fieldMap = SerializationUtils.fromJsonString(fieldMapStr, Map.class);
            List<String> refFieldNums = new ArrayList<>((Set<String>) exprMap.get("refFieldNums"));
            String viewExpr = (String) exprMap.get("viewExpr");
            LOGGER.info("TemplateFieldDefValConfPlugin.dynamicDefValHandle_refFieldNums:{},viewExpr:{}", refFieldNums, viewExpr);
            Boolean isUseFunc = (Boolean) exprMap.get("isUseFunc");
            // Without a function call the result is one of the referenced fields itself, so
            // instead of running the expression each referenced field is checked against the
            // target's property type name. allMatch lets a single mismatch reject the whole
            // expression, and an expression with no references passes.
            if (!isUseFunc) {
                // 目标字段的属性类型，基础资料取其ID属性类型
                IDataEntityProperty fieldProp = allFieldsMap.get(fieldNumber);
                String sourceFieldProp = fieldProp.getPropertyType().getName();
                if (fieldProp instanceof BasedataProp) {
                    sourceFieldProp = ((BasedataProp) allFieldsMap.get(fieldNumber)).getRefIdProp().getPropertyType().getName();
                }
                LOGGER.info("TemplateFieldDefValConfPlugin.dynamicDefValHandle_sourceFieldProp:{}", sourceFieldProp);
                String finalSourceFieldProp = sourceFieldProp;
                boolean checkFlag = refFieldNums.stream().allMatch(field -> {
                    Map<String, Object> fieldTemp = fieldMap.get(field);
                    LOGGER.info("TemplateFieldDefValConfPlugin.dynamicDefValHandle_fieldTemp:{}", fieldTemp);
                    boolean typeCheck = false;
                    // A basedata target accepts only references ending in .id whose base entity
                    // equals the target's, taken from fieldMap's baseDataNum or else from
                    // baseDataNumMap; e.g. with target base entity hrpi_personf7query, person.id
                    // passes only if that lookup yields hrpi_personf7query, and person.name always
                    // fails.
                    if (fieldProp instanceof BasedataProp) {
                        if (field.endsWith(".id")) {
                            if (MapUtils.isNotEmpty(fieldTemp)) {
                                typeCheck = ((BasedataProp) fieldProp).getBaseEntityId().equals(fieldTemp.get("baseDataNum"));
                            }else {
                                typeCheck = ((BasedataProp) fieldProp).getBaseEntityId().equals(baseDataNumMap.get(field));
                            }
                        }
                        LOGGER.info("TemplateFieldDefValConfPlugin.dynamicDefValHandle_baseEntityId:{}", ((BasedataProp) fieldProp).getBaseEntityId());
                        return typeCheck;
                    } else if (fieldProp instanceof RefBillProp) {
                        typeCheck = ((RefBillProp) fieldProp).getBillEntityId().equals(baseDataNumMap.get(field));
                        LOGGER.info("TemplateFieldDefValConfPlugin.dynamicDefValHandle_baseEntityId:{}", ((RefBillProp) fieldProp).getBillEntityId());
                        return typeCheck;
                    } else if (field.endsWith(".name")) {
                        return ILocaleString.class.getName().equals(finalSourceFieldProp);
                    } else if (field.endsWith(".number")) {
                        return String.class.getName().equals(finalSourceFieldProp);
                    } else if (field.endsWith(".id")) {
                        if (MapUtils.isNotEmpty(fieldTemp)) {
                            String valueType = (String) fieldTemp.get("valueType");
                            return valueType.equals(finalSourceFieldProp);
                        }else {
                            // Only the second segment is kept, e.g. person.age.id becomes age; a
                            // name missing from allFieldsMap is treated as a String value.
                            field = field.contains(".") ? field.split("\\.")[1] : field;
                            IDataEntityProperty property = allFieldsMap.get(field);
                            if (property == null) {
                                return "java.lang.String".equals(finalSourceFieldProp);
                            }
                            return property.getPropertyType().getName().equals(finalSourceFieldProp);
                        }
                    } else {
                        // Same lookup for references with no recognised suffix, e.g. entry.age
                        // becomes age while age alone stays age.
                        field = field.contains(".") ? field.split("\\.")[1] : field;
                        IDataEntityProperty property = allFieldsMap.get(field);
                        if (property == null) {
                            return "java.lang.String".equals(finalSourceFieldProp);
                        }
                        return property.getPropertyType().getName().equals(finalSourceFieldProp);
                    }
                });
                if (!checkFlag) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("返回结果与%1$s类型不一致，请检查并修改表达式。", HiesCommonRes.TemplateFieldDefValConfPlugin_3.resId(), "hrmp-hies-common"), filedName));
                    LOGGER.info("TemplateFieldDefValConfPlugin.dynamicDefValHandle_check1");
                    return;
                }

                // A basedata target is accepted on the type check alone and returned at once; the
                // trial execution below is never reached for it.
                if (fieldProp instanceof BasedataProp) {
                    returnData.put("defvalprop", viewExpr);
                    returnData.put("defvalname", expr);
                    returnData.put("type", "2");
                    this.getView().returnDataToParent(returnData);
                    this.getView().close();
                    // 基础资料只校验ID类型，不再执行下面的逻辑
                    return;
                }
            }


            // Reached when the formula uses functions or when a non-basedata target passed the
            // check: the expression is run once on sample values so the Java type of its result
            // can be compared with the target.
            Map<String, Object> defaultValMap = getDefaultValMap(refFieldNums, fieldMap);
            // The executor class name is the same one initFuncPageView hands to the sub-page and
            // caches.
            Object executeResult = new FunctionSubPageService().preExecuteExpr(viewExpr, defaultValMap, errorMsg, ReportFunctionExecuteService.class.getName());
            // Execution stops the return only when the result is null and errorMsg has text; other
            // outcomes go on to the type comparison.
            if (executeResult == null && errorMsg.length() > 0) {
                getView().showTipNotification(errorMsg.toString());
                return;
            }

            // The checks run in order, so a property matching several classes takes the first key;
            // target kinds not listed leave type empty.
            String type = "";
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
            if (property instanceof IntegerProp) {
                type = DataTypeEnum.INTEGER.getDataTypeKey();
            } else if (property instanceof DecimalProp || property instanceof BigIntProp) {
                type = DataTypeEnum.BIGDECIMAL.getDataTypeKey();
            } else if (property instanceof LongProp) {
                type = DataTypeEnum.LONG.getDataTypeKey();
            } else if (property instanceof TextProp) {
                type = DataTypeEnum.STRING.getDataTypeKey();
            } else if (property instanceof BooleanProp) {
                type = DataTypeEnum.BOOLEAN.getDataTypeKey();
            } else if (property instanceof DateTimeProp) {
                type = DataTypeEnum.DATETIME.getDataTypeKey();
            } else if (allFieldsMap.get(fieldNumber) instanceof BasedataProp) {
                type = ((BasedataProp) property).getRefIdProp().getPropertyType().getName();
            } else if (allFieldsMap.get(fieldNumber) instanceof RefBillProp) {
                type = ((RefBillProp) property).getRefIdProp().getPropertyType().getName();
            }

            String executeResultType = getExecuteResultType(executeResult);

            // A mismatch only shows a notice and keeps the dialog open; a match returns viewExpr
            // as defvalprop and the typed text as defvalname with type 2, then closes.
            if (!HRStringUtils.equals(type, executeResultType)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("返回结果与%1$s类型不一致，请检查并修改表达式。", HiesCommonRes.TemplateFieldDefValConfPlugin_3.resId(), "hrmp-hies-common"), filedName));
                LOGGER.info("TemplateFieldDefValConfPlugin.dynamicDefValHandle_type:{},executeResultType:{}", type,executeResultType);
            }else{

                returnData.put("defvalprop", viewExpr);
                returnData.put("defvalname", expr);
                returnData.put("type", "2");
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }



    /**
     * 加载动态字段的控件元数据。
     * @param args loadCustomControlMetas 监听控件属性的加载事件参数
     * */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        // Sends the editor metadata to the client: the generated panel's items become the items of
        // flexpanelap. For large and multilingual text nothing is added and the panel is built
        // only for its side effect of showing flexpanelap2 and hiding the unused fixed controls;
        // setDefVal is false here, so the model is not touched.
        super.loadCustomControlMetas(args);
        // 获取数据 构造动态字段
        Map<String, Object> customParams = ((FormShowParameter) args.getSource()).getCustomParams();
        String entityNumber =(String)customParams.get("childentity");
        String fieldNumber=(String) customParams.get("fieldnumber");
        MainEntityType mainType =EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
        // 长文本、多语言文本字段不动态添加FlexPanelAp
        if(property instanceof LargeTextProp || property instanceof MuliLangTextProp){
            createDynamicPanel(customParams,false);
        }else{
            FlexPanelAp headAp = createDynamicPanel(customParams,false);
            Map<String, Object> mapHead = new HashMap<>(16);
            mapHead.put("id","flexpanelap");
            mapHead.put("items",headAp.createControl().get("items"));
            args.getItems().add(mapHead);
        }
    }

    /**
     * beforeBindData (基于UI的设计器)生命周期接口
     * 添加/获取控件，以便进行绑定默认数据。
     * @param args beforeBindData 生命周期参数
     * */
    @Override
    public void beforeBindData(EventObject args){
        // Runs once getEntityType has registered the dynamic property, so the model already holds
        // a property named after the target field. It rebuilds the same panel with setDefVal true,
        // which writes the stored default into the model.
        super.beforeBindData(args);
        // 获取数据 构造动态字段
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String entityNumber =(String)customParams.get("childentity");
        String fieldNumber=(String) customParams.get("fieldnumber");
        MainEntityType mainType =EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);

        // 长文本、多语言文本字段不动态添加FlexPanelAp
        if(property instanceof LargeTextProp || property instanceof MuliLangTextProp){
            createDynamicPanel(customParams,true);
        }else{
            FlexPanelAp dynamicPanel = createDynamicPanel(customParams,true);
            Container myFldPanel = (Container)this.getView().getControl(KEY_FLEXPANELAP);
            // buildRuntimeControl turns the design panel into a runtime container; only its
            // children are moved into flexpanelap, and createControlIndex registers them with the
            // view.
            myFldPanel.getItems().addAll(((Container)dynamicPanel.buildRuntimeControl()).getItems());

            this.getView().createControlIndex(myFldPanel.getItems());
        }

        // 默认值带动态标记时切换为动态配置
        String defVal=(String) customParams.get("defvalprop");
        // The radio group is switched before initFlexVisible and initRuleFlex read it, so a stored
        // dynamic default opens in rule mode with its expression loaded.
        if(defVal!=null&&defVal.contains("$dynamicFlag_")){
            this.getModel().setValue("radiogroupfield", "2");
        }
        initFlexVisible();

        initRuleFlex(customParams,mainType);

    }

    /**
     * 初始化公式规则Flex
     * @param customParams 页面参数
     * @param mainType 主实体类型
     * */
    private void initRuleFlex(Map<String, Object> customParams,MainEntityType mainType) {

        String expr = "";
        // Opens the function sub-page only when checkedNode is supplied; it carries a JSON set of
        // TreeNode objects whose ids select the fields the formula may use. In fixed mode the
        // sub-page still opens, with an empty expression.
        String radioGroupValue = (String) this.getModel().getValue("radiogroupfield");
        if("2".equals(radioGroupValue)){
            // replace removes every occurrence of the marker, so a stored value made of the marker
            // followed by an expression yields the bare expression as the sub-page's starting
            // text.
            expr=((String)customParams.get("defvalprop")).replace("$dynamicFlag_","");
        }

        List<Map<String, Object>> fields = Lists.newArrayList();
        // 传入字段范围构造init方法
        Object checkedNode=  customParams.get("checkedNode");
        if(checkedNode!=null){
            Set<TreeNode> treeNodes = JSON.parseObject(checkedNode.toString(), new TypeReference<Set<TreeNode>>() {}, new Feature[0]);
            // 获取编号列表
            List<String> collect = treeNodes.stream().map(TreeNode::getId).collect(Collectors.toList());
            // The entity's full field tree is fetched and filtered by iterateNode into the flat
            // maps the sub-page expects.
            FieldTreeNode entityFiledBo = new FieldDefineService().getEntityFiledBo(mainType.getName(), mainType.getAlias(), true, null, false, null);
            List<FieldTreeNode> children = entityFiledBo.getChildren();
            iterateNode(fields,collect,children);
            initFuncPageView(mainType.getAppId(), fields, ReportFunctionExecuteService.class.getName(), expr);
        }

    }

    private void iterateNode( List<Map<String, Object>> fields , List<String> checkedNode,List<FieldTreeNode> children) {
        // Walks the field tree depth first and appends a map for each node whose number equals a
        // checked id or contains it as a whole dotted segment: with checked id org, the numbers
        // org.name, entry.org and a.org.b match but orgx.name does not. Children are visited
        // whether or not their parent matched.
        children.forEach(node->{
            String fieldNumber=node.getNumber();
            if(checkedNode.contains(fieldNumber) || checkedNode.stream().anyMatch(key -> fieldNumber.startsWith(key + ".") || fieldNumber.endsWith("." + key) || fieldNumber.contains("." + key + "."))){
                HashMap<String, Object> map = Maps.newHashMap();
                // The keys fieldNumber, fieldName, valueType, baseDataNum, enumEntityNum and
                // isEntryField are the ones initFuncPageView, dynamicDefValHandle and
                // getDefaultValMap read back; fieldNumber takes the node's alias, not its number.
                map.put("fieldNumber", node.getFieldAlias());
                map.put("fieldName", node.getName());
                map.put("valueType", node.getValueType());
                map.put("baseDataNum", node.getBaseDataNum());
                map.put("enumEntityNum", node.getEnumEntityNum());
                map.put("isEntryField", node.getEntryField());
                fields.add(map);
            }
            List<FieldTreeNode> childrenTemp = node.getChildren();
            if(childrenTemp != null && childrenTemp.size() > 0){
                iterateNode(fields,checkedNode,childrenTemp);
            }
        });
    }


    /**
     * 用来创建自定义编辑框或容器控件。 页面动态注册控件并设置给挂载容器 的入口事件，使用这个接口可实现自定义动态注册和销毁控件。
     * @param args OnGetControlArgs 获取控件实例参数
     * */
    public void onGetControl(OnGetControlArgs args){
        // 获取数据 构造动态字段
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The edit class chosen here mirrors the field class chosen in createDynamicPanel and the
        // property class registered in registDynamicProps; large and multilingual text get no
        // control because they use the fixed controls.
        String entityNumber =(String)customParams.get("childentity");
        String fieldNumber=(String) customParams.get("fieldnumber");
        MainEntityType mainType =EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
        String name = property.getName();
        // Only the dynamic field's key is handled; for any other key the method returns without
        // setting a control.
        if (!args.getKey().equals(name)) {
            return;
        }
        // Multi-select basedata is tested before single basedata, and the query classes before
        // their plain parents, so the most specific editor is chosen; booleans share the combo
        // editor because createComboField renders them as a yes/no list.
        if (property instanceof MulBasedataProp) {
            if (property instanceof MulQueryProp) {
                registerQueryPropEdit(args, (MulQueryProp) property, name,entityNumber);
            }else{
                MulBasedataEdit basedataEdit = new MulBasedataEdit();
                basedataEdit.setKey(name);
                basedataEdit.setView(this.getView());
                args.setControl(basedataEdit);
            }
        } else if (property instanceof BasedataProp) {
            if(property instanceof QueryProp){
                registerQueryPropEdit(args,(QueryProp) property,name,entityNumber);

            }else{
                BasedataEdit baseEdit = new BasedataEdit();
                baseEdit.setKey(name);
                baseEdit.setView(this.getView());
                args.setControl(baseEdit);
            }

        } else if (property instanceof RefBillProp) {
            RefBillEdit refBillEdit = new RefBillEdit();
            refBillEdit.setKey(name);
            refBillEdit.setView(this.getView());
            args.setControl(refBillEdit);
        }else if (property instanceof ComboProp || property instanceof BooleanProp) {
                if (property instanceof MulComboProp) {
                    MulComboEdit mulComboEdit = new MulComboEdit();
                    mulComboEdit.setKey(name);
                    mulComboEdit.setView(this.getView());
                    args.setControl(mulComboEdit);
                }else{
                    ComboEdit comboEdit = new ComboEdit();
                    comboEdit.setKey(name);
                    comboEdit.setView(this.getView());
                    args.setControl(comboEdit);
                }
        }else if (property instanceof DateProp) {
                DateEdit dateEdit = new DateEdit();
                dateEdit.setKey(name);
                dateEdit.setView(this.getView());
                args.setControl(dateEdit);
        }else if (property instanceof DateTimeProp) {
                DateTimeEdit dateTimeEdit = new DateTimeEdit();
                dateTimeEdit.setKey(name);
                dateTimeEdit.setView(this.getView());
                args.setControl(dateTimeEdit);
        }else if (property instanceof TimeProp) {
            TimeEdit timeEdit = new TimeEdit();
            timeEdit.setKey(name);
            timeEdit.setView(this.getView());
            args.setControl(timeEdit);
        }else if (property instanceof IntegerProp) {
            IntegerEdit integerEdit = new IntegerEdit();
            integerEdit.setKey(name);
            integerEdit.setView(this.getView());
            args.setControl(integerEdit);
        }else if (property instanceof DecimalProp ) {
            DecimalEdit decimalEdit = new DecimalEdit();
            decimalEdit.setKey(name);
            decimalEdit.setView(this.getView());
            args.setControl(decimalEdit);
        }else if (!(property instanceof LargeTextProp) && !(property instanceof MuliLangTextProp)){
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(name);
            textEdit.setView(this.getView());
            args.setControl(textEdit);
        }

    }

    private void registerQueryPropEdit(OnGetControlArgs args,QueryProp queryProp, String name,String entityNumber) {
        // Builds a PersonEdit for a single query reference: the three known query entities map to
        // their person entity names, and any other base entity leaves it unset. The bill form id
        // is taken from the field's designed control, which must be a QueryEdit, and the picker
        // opens in list mode.
        String baseEntityId = queryProp.getBaseEntityId();
        PersonEdit personEdit = new PersonEdit();
        if("hrpi_employeef7query".equals(baseEntityId)){
            personEdit.setPersonEntityName(EMPLOYEE);
        }else if("hrpi_depempf7query".equals(baseEntityId)){
            personEdit.setPersonEntityName(DEPEMP);
        }else if("hrpi_personf7query".equals(baseEntityId)){
            personEdit.setPersonEntityName(PERSON);
        }
        QueryEdit control = (QueryEdit)MethodUtil.getControl(entityNumber, name);
        String billFormId = control.getBillFormId();
        personEdit.setBillFormId(billFormId);
        personEdit.setDisplayProp(queryProp.getDisplayProp());
        personEdit.setEditSearchProp(queryProp.getEditSearchProp());
        personEdit.setListModel("list");
        personEdit.setKey(name);
        personEdit.setView(this.getView());
        args.setControl(personEdit);
    }
    private void registerQueryPropEdit(OnGetControlArgs args,MulQueryProp queryProp, String name,String entityNumber) {
        // Multi-select counterpart producing a MulPersonEdit; here the designed control must be a
        // MulQueryEdit.
        String baseEntityId = queryProp.getBaseEntityId();
        MulPersonEdit mulPersonField = new MulPersonEdit();
        if("hrpi_employeef7query".equals(baseEntityId)){
            mulPersonField.setPersonEntityName(EMPLOYEE);
        }else if("hrpi_depempf7query".equals(baseEntityId)){
            mulPersonField.setPersonEntityName(DEPEMP);
        }else if("hrpi_personf7query".equals(baseEntityId)){
            mulPersonField.setPersonEntityName(PERSON);
        }
        MulQueryEdit control = (MulQueryEdit)MethodUtil.getControl(entityNumber, name);
        String billFormId = control.getBillFormId();
        mulPersonField.setBillFormId(billFormId);
        mulPersonField.setDisplayProp(queryProp.getDisplayProp());
        mulPersonField.setEditSearchProp(queryProp.getEditSearchProp());
        mulPersonField.setListModel("list");
        mulPersonField.setKey(name);
        mulPersonField.setView(this.getView());
        args.setControl(mulPersonField);
    }

    /**
     * afterCreateNewData (基于UI的设计器)生命周期接口
     * @param args afterCreateNewData 生命周期参数
     * */
    @Override
    public void afterCreateNewData(EventObject args) {
        // For basedata-type targets other than single query references, sets qan to false on both
        // the control and its item editor through updateControlMetadata; query targets and all
        // other kinds keep their metadata as designed.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String entityNumber =(String)customParams.get("childentity");
        String fieldNumber=(String) customParams.get("fieldnumber");
        MainEntityType mainType =EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
        String name = property.getName();
        if(property instanceof IBasedataField){
            if(property instanceof QueryProp){
                return;
            }
            Map<String, Object> prop = new HashMap<>(16);
            prop.put("qan",false);
            Map<String, Object> editor = new HashMap<>(16);
            editor.put("qan",false);
            prop.put("item",editor);
            this.getView().updateControlMetadata(name,prop);
        }

    }


    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {

        // Supplies the model's entity type: the original is cloned so the dynamic property is
        // added to a copy and the original type object stays unchanged; a failed clone is rethrown
        // as KDException.
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }

        // 注册字段
        registDynamicProps(newMainType);

        // 设置属性
        args.setNewEntityType(newMainType);
    }



    private FlexPanelAp createDynamicPanel(Map<String, Object> customParams, boolean setDefVal) {
        // Builds a FlexPanelAp keyed headAp holding one FieldAp whose id and key equal the target
        // property's name, so it binds to the dynamic property. The field class follows the
        // property kind, and with setDefVal true the stored default is written into the model,
        // which needs the dynamic property already registered.
        String entityNumber =(String)customParams.get("childentity");
        String fieldNumber=(String) customParams.get("fieldnumber");
        String defVal=(String) customParams.get("defvalprop");
        // A dynamic default is cleared to empty first, so the expression text never reaches a
        // fixed-value editor.
        if(defVal!=null&&defVal.contains("$dynamicFlag_")){
            defVal="";
        }

        MainEntityType mainType =EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);

        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey("headAp");

        String name = property.getName();
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(name);
        fieldAp.setKey(name);

        fieldAp.setName(new LocaleString(ResManager.loadKDString("默认值", HiesCommonRes.TemplateFieldDefValConfPlugin_8.resId(), "hrmp-hies-common")));
        fieldAp.setFireUpdEvt(true);

        IFormView view = this.getView();
        // Defaults to flexpanelap visible and flexpanelap2 hidden; the two text branches below
        // reverse this. The null check lets the method run without a view.
        if(view!=null){
            this.getView().setVisible(true, new String[]{KEY_FLEXPANELAP});
            this.getView().setVisible(false, new String[]{KEY_FLEXPANELAP2});
        }
        if (property instanceof MulBasedataProp) {
            if (property instanceof MulQueryProp) {
               createMulQueryPropField(setDefVal,defVal,(MulQueryProp)property,name,fieldAp,entityNumber);
            }else{
               createMulBaseDataField(setDefVal,defVal,(MulBasedataProp)property,name,fieldAp);
            }
        } else if (property instanceof BasedataProp) {
            if (property instanceof QueryProp) {
               createQueryPropField(setDefVal,defVal,(QueryProp)property,name,fieldAp,entityNumber);
            }else{
               createBaseDataField(setDefVal,defVal,(BasedataProp)property,name,fieldAp);
            }
        } else if (property instanceof RefBillProp) {
            RefBillField refBillField = new RefBillField();
            refBillField.setId(name);
            refBillField.setKey(name);
            refBillField.setBillEntityId(((RefBillProp) property).getBillEntityId());
            refBillField.setMustInput(true);
            fieldAp.setField(refBillField);
            if (setDefVal) {
                this.getModel().setValue(name, defVal);
            }
        }else if (property instanceof ComboProp || property instanceof BooleanProp) {
            createComboField(setDefVal, defVal, property, name, fieldAp);
        }else if (property instanceof DateProp) {
            DateField dateField = new DateField();
            dateField.setKey(name);
            dateField.setId(name);
            dateField.setMustInput(true);
            fieldAp.setField(dateField);
            // Dates are stored as a millisecond count in text form and parsed with Long.parseLong;
            // a non-numeric value throws NumberFormatException, and a blank default leaves the
            // field empty.
            if (setDefVal&&StringUtils.isNotBlank(defVal)) {
                this.getModel().setValue(name, new Date(Long.parseLong(defVal)));
            }
        }else if (property instanceof DateTimeProp) {
            DateTimeField dateTimeField = new DateTimeField();
            dateTimeField.setKey(name);
            dateTimeField.setId(name);
            dateTimeField.setMustInput(true);
            fieldAp.setField(dateTimeField);
            if (setDefVal&&StringUtils.isNotBlank(defVal)) {
                this.getModel().setValue(name, new Date(Long.parseLong(defVal)));
            }
        }else if (property instanceof TimeProp) {
            TimeField timeField = new TimeField();
            timeField.setKey(name);
            timeField.setId(name);
            timeField.setMustInput(true);
            fieldAp.setField(timeField);
            // Time, integer and decimal defaults are written as the raw string with no blank
            // check.
            if (setDefVal) {
                this.getModel().setValue(name, defVal);
            }
        }else if (property instanceof IntegerProp) {
            IntegerField integerField = new IntegerField();
            integerField.setKey(name);
            integerField.setId(name);
            integerField.setMustInput(true);
            fieldAp.setField(integerField);
            if (setDefVal) {
                this.getModel().setValue(name, defVal);
            }
        }else if (property instanceof DecimalProp ) {
            DecimalField decimalField = new DecimalField();
            decimalField.setKey(name);
            decimalField.setId(name);
            decimalField.setMustInput(true);
            fieldAp.setField(decimalField);
            if (setDefVal) {
                this.getModel().setValue(name, defVal);
            }
        }else if (property instanceof LargeTextProp){
            if(view!=null){
                this.getView().setVisible(false, new String[]{KEY_FLEXPANELAP});
                this.getView().setVisible(true, new String[]{KEY_FLEXPANELAP2});
                this.getView().setVisible(false, new String[]{KEY_PERSONFIELD});
                this.getView().setVisible(false, new String[]{KEY_MULILANGTEXTFIELD});
                if (setDefVal) {
                    this.getModel().setValue(KEY_LARGETEXTFIELD, defVal);
                }
            }
        }else if (property instanceof MuliLangTextProp){
            if(view!=null){
                this.getView().setVisible(false, new String[]{KEY_FLEXPANELAP});
                this.getView().setVisible(true, new String[]{KEY_FLEXPANELAP2});
                this.getView().setVisible(false, new String[]{KEY_PERSONFIELD});
                this.getView().setVisible(false, new String[]{KEY_LARGETEXTFIELD});
                if (setDefVal&&!ObjectUtils.isEmpty(defVal)) {
                    // The multilingual default is stored as JSON and deserialized into a
                    // LocaleString before it is set.
                    this.getModel().setValue(KEY_MULILANGTEXTFIELD, SerializationUtils.fromJsonString(defVal, LocaleString.class));
                }
            }
        }else{
            TextField textField = new TextField();
            textField.setKey(name);
            textField.setId(name);
            textField.setMustInput(true);
            fieldAp.setField(textField);
            // Plain text skips empty defaults, so the must-input field starts blank.
            if (setDefVal&&!ObjectUtils.isEmpty(defVal)) {
                this.getModel().setValue(name, defVal);
            }
        }

        headPanelAp.getItems().add(fieldAp);
        return headPanelAp;
    }

    /**
     * Single basedata editor bound to the target's base entity; the default string is set
     * unchanged, even when empty.
     */
    private void createBaseDataField(boolean setDefVal,String defVal,BasedataProp property,String name,FieldAp fieldAp){
        BasedataField ba = new BasedataField();
        ba.setId(name);
        ba.setKey(name);
        ba.setBaseEntityId(property.getBaseEntityId());
        ba.setMustInput(true);
        fieldAp.setField(ba);
        if (setDefVal) {
            this.getModel().setValue(name, defVal);
        }
    }

    private void createComboField(boolean setDefVal, String defVal, IDataEntityProperty property, String name, FieldAp fieldAp) {
        List<ComboItem> comboItemList;
        // Booleans become a two-item combo with values 1 and 0 and localized yes/no captions;
        // combos copy the value and caption of each source item in order.
        if(property instanceof BooleanProp){
            comboItemList = Lists.newArrayListWithExpectedSize(2);
            ComboItem comboItem = new ComboItem();
            comboItem.setValue("1");
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("是", HiesCommonRes.TemplateFieldDefValConfPlugin_0.resId(), "hrmp-hies-common")));
            comboItemList.add(comboItem);
            ComboItem comboItem2 = new ComboItem();
            comboItem2.setValue("0");
            comboItem2.setCaption(new LocaleString(ResManager.loadKDString("否", HiesCommonRes.TemplateFieldDefValConfPlugin_1.resId(), "hrmp-hies-common")));
            comboItemList.add(comboItem2);
        }else{
            ComboProp comboProp = (ComboProp) property;
            List<ValueMapItem> valueMapItems = comboProp.getComboItems();
            comboItemList = Lists.newArrayListWithExpectedSize(valueMapItems.size());
            valueMapItems.forEach(
                    valueMapItem -> {
                        ComboItem comboItem1 = new ComboItem();
                        comboItem1.setValue(valueMapItem.getValue());
                        comboItem1.setCaption(valueMapItem.getName());
                        comboItemList.add(comboItem1);
                    }
            );
        }

        // A multi-select combo gets a MulComboField, any other a ComboField; both are must-input
        // and receive the same item list.
        if (property instanceof MulComboProp) {
            MulComboField mulComboField = new MulComboField();
            mulComboField.setKey(name);
            mulComboField.setId(name);
            mulComboField.setItems(comboItemList);
            mulComboField.setMustInput(true);
            fieldAp.setField(mulComboField);
        }else{
            ComboField comboField = new ComboField();
            comboField.setKey(name);
            comboField.setId(name);
            comboField.setItems(comboItemList);
            comboField.setMustInput(true);
            fieldAp.setField(comboField);
        }
        if (setDefVal) {
            this.getModel().setValue(name, defVal);
        }
    }

    private void createQueryPropField(boolean setDefVal,String defVal,QueryProp queryProp,String name,FieldAp fieldAp,String entityNumber) {
        // Single query reference rendered as a PersonField with the source's display, search and
        // number props; the bill form id comes from the designed QueryEdit. A non-blank default is
        // converted with Long.valueOf, e.g. 1001 becomes the Long 1001, and a non-numeric one
        // throws NumberFormatException.
        PersonField personField = new PersonField();
        personField.setId(name);
        personField.setKey(name);
        personField.setDisplayProp(queryProp.getDisplayProp());
        personField.setEditSearchProp(queryProp.getEditSearchProp());
        personField.setNumberProp(queryProp.getNumberProp());
        String baseEntityId = queryProp.getBaseEntityId();
        if("hrpi_employeef7query".equals(baseEntityId)){
            personField.setPersonEntityName(EMPLOYEE);
        }else if("hrpi_depempf7query".equals(baseEntityId)){
            personField.setPersonEntityName(DEPEMP);
        }else if("hrpi_personf7query".equals(baseEntityId)){
            personField.setPersonEntityName(PERSON);
        }
        QueryEdit control = (QueryEdit)MethodUtil.getControl(entityNumber, name);
        String billFormId = control.getBillFormId();
        personField.setBillFormId(billFormId);
        fieldAp.setField(personField);
        if (setDefVal&&StringUtils.isNotBlank(defVal)) {
            this.getModel().setValue(name, Long.valueOf(defVal));
        }
    }
    private void createMulQueryPropField(boolean setDefVal,String defVal,MulQueryProp queryProp,String name,FieldAp fieldAp,String entityNumber) {
        // Picks the field class from the designed control: a MulPersonEdit yields a MulPersonField
        // whose metadata is read by the person entity name, while any other MulQueryEdit yields a
        // MulQueryField whose base entity is first resolved from its form number to a metadata id.
        MulQueryEdit control = (MulQueryEdit)MethodUtil.getControl(entityNumber, name);
        String billFormId = control.getBillFormId();
        MulQueryField mulQueryField;
        if(control instanceof MulPersonEdit){
            mulQueryField = new MulPersonField();
            initMulQueryField(queryProp, name, billFormId, mulQueryField);
            queryProp.getBaseEntityId();
            String personEntityName = ((MulPersonEdit)control).getPersonEntityName();
            ((MulPersonField)mulQueryField).setPersonEntityName(personEntityName);
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(personEntityName, MetaCategory.Entity);
            mulQueryField.setEntityMetadata(entityMetadata);
        }else{
            mulQueryField = new MulQueryField();
            initMulQueryField(queryProp, name, billFormId, mulQueryField);
            String baseEntityId = queryProp.getBaseEntityId();
            String id = MetadataDao.getIdByNumber(baseEntityId, MetaCategory.Form);
            mulQueryField.setBaseEntityId(id);
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
            mulQueryField.setEntityMetadata(entityMetadata);
        }
        fieldAp.setField(mulQueryField);
        // A multi default is a comma-separated id list; when the field's DB type code is 12 the
        // strings are kept, otherwise each is parsed as Long, e.g. 101,102 becomes [101, 102].
        // Blank defaults set nothing.
        if (setDefVal&&StringUtils.isNotBlank(defVal)) {
            String[] ids = defVal.split(",");
            if(mulQueryField.getFieldDBType() == 12){
                this.getModel().setValue(name, ids);
            }else{
                Object[] objects = Arrays.stream(ids).map(Long::valueOf).toArray();
                this.getModel().setValue(name, objects);
            }
        }
    }

    private static void initMulQueryField(MulQueryProp queryProp, String name, String billFormId, MulQueryField mulQueryField) {
        // Setup shared by both multi query field classes; id and key equal the property name so
        // the editor binds to the dynamic collection.
        mulQueryField.setId(name);
        mulQueryField.setKey(name);
        mulQueryField.setDisplayProp(queryProp.getDisplayProp());
        mulQueryField.setEditSearchProp(queryProp.getEditSearchProp());
        mulQueryField.setBillFormId(billFormId);
    }

    private void createMulBaseDataField(boolean setDefVal, String defVal, MulBasedataProp property, String name, FieldAp fieldAp) {
        // Plain multi-select basedata editor bound to the target's base entity.
        MulBasedataField mulBasedataField = new MulBasedataField();
        mulBasedataField.setId(name);
        mulBasedataField.setKey(name);
        mulBasedataField.setBaseEntityId(property.getBaseEntityId());
        mulBasedataField.setMustInput(true);
        fieldAp.setField(mulBasedataField);
        if (setDefVal&&StringUtils.isNotBlank(defVal)) {
            String[] ids = defVal.split(",");
            // Same split and Long conversion as in createMulQueryPropField.
            if(mulBasedataField.getFieldDBType() == 12){
                this.getModel().setValue(name, ids);
            }else{
                Object[] objects = Arrays.stream(ids).map(Long::valueOf).toArray();
                this.getModel().setValue(name, objects);
            }
        }
    }

    /**
     * 注册字段
     * */
    private void registDynamicProps(MainEntityType newMainType) {
        // Registers on the cloned type a property with the target field's name and a matching
        // kind, all dbIgnore so nothing is saved; the branch order matches createDynamicPanel and
        // onGetControl. Booleans are registered as ComboProp to fit the yes/no combo, large and
        // multilingual text register nothing because their value lives in fixed controls, and
        // single query references return right after registerQueryProp.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String entityNumber =(String)customParams.get("childentity");
        String fieldNumber=(String) customParams.get("fieldnumber");

        MainEntityType mainType =EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
        String name = property.getName();

        if (property instanceof MulBasedataProp) {
            registerMulBaseDataProp(newMainType, (MulBasedataProp) property, name);
        } else if (property instanceof BasedataProp) {
            if (property instanceof QueryProp) {
                registerQueryProp(newMainType,(QueryProp) property,name);
                return;
            }
            registerBaseDataProp(newMainType,(BasedataProp) property,name);
        }else if (property instanceof RefBillProp){
            registerRefBillProp(newMainType,(RefBillProp) property,name);
        }else if (property instanceof ComboProp || property instanceof BooleanProp) {
            if (property instanceof MulComboProp) {
                MulComboProp mulComboProp = new MulComboProp();
                mulComboProp.setName(name);

                mulComboProp.setDbIgnore(true);
                // 将自定义字段注册到实体上
                newMainType.registerSimpleProperty(mulComboProp);

            }else{
                ComboProp comboProp = new ComboProp();
                comboProp.setName(name);

                comboProp.setDbIgnore(true);
                // 将自定义字段注册到实体上
                newMainType.registerSimpleProperty(comboProp);
            }
        }else if (property instanceof DateProp) {
            DateProp dateProp = new DateProp();
            dateProp.setName(name);

            dateProp.setDbIgnore(true);
            // 将自定义字段注册到实体上
            newMainType.registerSimpleProperty(dateProp);
        }else if (property instanceof DateTimeProp) {
            DateTimeProp dateTimeProp = new DateTimeProp();
            dateTimeProp.setName(name);

            dateTimeProp.setDbIgnore(true);
            // 将自定义字段注册到实体上
            newMainType.registerSimpleProperty(dateTimeProp);
        }else if (property instanceof TimeProp) {
            TimeProp timeProp = new TimeProp();
            timeProp.setName(name);

            timeProp.setDbIgnore(true);
            // 将自定义字段注册到实体上
            newMainType.registerSimpleProperty(timeProp);
        }else if (property instanceof IntegerProp) {
            IntegerProp integerProp = new IntegerProp();
            integerProp.setName(name);

            integerProp.setDbIgnore(true);
            // 将自定义字段注册到实体上
            newMainType.registerSimpleProperty(integerProp);
        }else if (property instanceof DecimalProp) {
            DecimalProp decimalProp = new DecimalProp();
            decimalProp.setName(name);
            decimalProp.setDbIgnore(true);
            // 将自定义字段注册到实体上
            newMainType.registerSimpleProperty(decimalProp);
        }else if (!(property instanceof LargeTextProp) && !(property instanceof MuliLangTextProp)) {
            //默认只有文本属性
            TextProp textProp = new TextProp();
            textProp.setName(name);
            textProp.setDbIgnore(true);
            // 将自定义字段注册到实体上
            newMainType.registerSimpleProperty(textProp);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Only the radio group is handled. For combo targets any change raises an OK-only confirm
        // instead of switching panels, and confirmCallBack then forces fixed value; other targets
        // just toggle the panels.
        if ("radiogroupfield".equals(e.getProperty().getName())) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            String entityNumber =(String)customParams.get("childentity");
            String fieldNumber=(String) customParams.get("fieldnumber");
            MainEntityType mainType =EntityMetadataCache.getDataEntityType(entityNumber);
            IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
            if(property instanceof ComboProp){
                String message = String.format(Locale.ROOT, ResManager.loadKDString("枚举类型暂不支持设置动态默认值。", HiesCommonRes.TemplateFieldDefValConfPlugin_10.resId(), "hrmp-hies-common"));
                this.getView().showConfirm(message, MessageBoxOptions.OK, new ConfirmCallBackListener(CONFIRMED_RESET_DEFVALTYPE));
            } else {
                initFlexVisible();
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Resets the radio group to 1 between beginInit and endInit so the value is set as
        // initialization rather than as a user edit, then updateView refreshes the control on the
        // client; the panels stay as they were, since propertyChanged did not toggle them for
        // combo targets.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case CONFIRMED_RESET_DEFVALTYPE:
                IDataModel model = this.getModel();
                model.beginInit();
                model.setValue("radiogroupfield", "1");
                model.endInit();
                this.getView().updateView("radiogroupfield");
                break;
            default:
                break;
        }
    }

    private void initFlexVisible(){
        // Any radio value other than 1, including null, shows the rule panel dataruleflex and
        // hides fixedvalueflex.
        String radioGroupValue = (String) this.getModel().getValue("radiogroupfield");
        if ("1".equals(radioGroupValue)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"dataruleflex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"fixedvalueflex"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"fixedvalueflex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"dataruleflex"});
        }
    }

    private void initFuncPageView(String appId, List<Map<String, Object>> fields, String functionExecuteServiceClassName, String expr) {
        // Embeds hies_functiontemplate_new in dataruleflex and passes it the field list, initial
        // expression, executor class name, the caller's status and the application id. Before
        // showing it, each fieldName is normalized to a plain string and lookups are cached for
        // dynamicDefValHandle; afterwards the sub-page's page id is stored so the child view can
        // be found on OK.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hies_functiontemplate_new");
        formShowParameter.getOpenStyle().setTargetKey("dataruleflex");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        if (fields != null) {
            Map<String, String> baseDataMap = Maps.newHashMapWithExpectedSize(fields.size());
            Map<String, String> enumEntityNumMap = Maps.newHashMapWithExpectedSize(fields.size());
            for (Map<String, Object> map : fields) {
                Object nameObj = map.get("fieldName");
                String name;
                if (nameObj instanceof String){
                    name = (String) nameObj;
                }else {
                    // Non-string names are serialized to JSON and read back as LocaleString to
                    // take the current-language value; the entry is overwritten, so the sub-page
                    // receives plain strings.
                    LocaleString nameLocaleStr = SerializationUtils.fromJsonString(JSONObject.toJSONString(nameObj), LocaleString.class);
                    name = nameLocaleStr.getLocaleValue();
                }
                map.put("fieldName", name);
                String number = (String) map.get("fieldNumber");
                String baseDataNum = (String) map.get("baseDataNum");
                // Keys are wrapped in dollar signs, e.g. field org.name is stored under
                // $org.name$; only .name and .number fields with a base entity are recorded here,
                // while enum entity numbers are recorded for any field that has one.
                if((number.endsWith(".name") || number.endsWith(".number"))&& HRStringUtils.isNotEmpty(baseDataNum)){
                    baseDataMap.put("$" + number + "$", baseDataNum);
                }
                String enumEntityNum = (String) map.get("enumEntityNum");
                if(HRStringUtils.isNotEmpty(enumEntityNum)){
                    enumEntityNumMap.put("$" + number + "$", enumEntityNum);
                }
            }
            getPageCache().put("baseDataMap", SerializationUtils.toJsonString(baseDataMap));
            getPageCache().put("enumEntityNumMap", SerializationUtils.toJsonString(enumEntityNumMap));
        }
        formShowParameter.setCustomParam("fields", fields);
        String displayExpr = expr;
        if (fields != null) {
            // fieldMapKey indexes the same maps by fieldNumber; Collectors.toMap throws
            // IllegalStateException if two entries share a fieldNumber, and each entry needs a
            // non-null fieldNumber for the suffix checks above.
            Map<String, Map<String, Object>> fieldMap = fields.stream().collect(Collectors.toMap(field -> (String)field.get("fieldNumber"), field -> field));
            getPageCache().put("fieldMapKey", SerializationUtils.toJsonString(fieldMap));
        }

        formShowParameter.setCustomParam("displayfunctiontext", displayExpr);
        formShowParameter.setCustomParam("functionExecuteServiceClassName", functionExecuteServiceClassName);
        formShowParameter.setCustomParam("status", this.getView().getFormShowParameter().getCustomParam("status"));
        formShowParameter.setCustomParam("bizAppNumber", appId);
        this.getView().showForm(formShowParameter);
        // Both cache entries are written after showForm; functionViewPageId is what
        // dynamicDefValHandle uses to reach the sub-page view.
        getPageCache().put("functionExecuteServiceClassName", functionExecuteServiceClassName);
        getPageCache().put("functionViewPageId", formShowParameter.getPageId());
    }

    @ExcludeFromJacocoGeneratedReport
    private Map<String, Object> getDefaultValMap(List<String> refFieldNums, Map<String, Map<String, Object>> fieldMap) {
        // Builds throwaway arguments for the trial run in dynamicDefValHandle, one per referenced
        // field, only so the result type can be observed. The type comes from fieldMap's
        // valueType, or for an .id reference with a base entity from that entity's primary-key
        // type; fields missing from fieldMap are treated as strings, and no references give an
        // empty map.
        if (refFieldNums == null || refFieldNums.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Object> defaultValMap = Maps.newHashMapWithExpectedSize(16);
        DataTypeEnum typeEnum;
        for (String refFieldNum : refFieldNums) {
            Map<String, Object> field = fieldMap.get(refFieldNum);
            if (MapUtils.isNotEmpty(field)) {
                String type = (String) field.get("valueType");
                String baseDataNum = (String) field.get("baseDataNum");
                boolean isBaseData = HRStringUtils.isNotEmpty(baseDataNum) && refFieldNum.endsWith(".id");
                if (isBaseData) {
                    String idType = getBaseDataIdType(baseDataNum);
                    typeEnum = DataTypeEnum.of(idType);
                }else{
                    typeEnum = DataTypeEnum.of(type);
                }
            }else{
                typeEnum = DataTypeEnum.STRING;
            }
            // Strings and locale strings get stringTest, datetimes the current time, integers and
            // longs random numbers, decimals a random double and booleans the string 1, the same
            // value createComboField uses for yes; other types get no entry.
            switch (typeEnum) {
                case STRING:
                case LOCALESTRING:
                    defaultValMap.put(refFieldNum, "stringTest");
                    break;
                case DATETIME:
                    defaultValMap.put(refFieldNum, new Date());
                    break;
                case INTEGER:
                    defaultValMap.put(refFieldNum, rand.nextInt());
                    break;
                case LONG:
                    defaultValMap.put(refFieldNum, rand.nextLong());
                    break;
                case BIGDECIMAL:
                    defaultValMap.put(refFieldNum, rand.nextDouble());
                    break;
                case BOOLEAN:
                    defaultValMap.put(refFieldNum, "1");
                    break;
                default:
                    break;
            }
        }
        return defaultValMap;
    }

    private String getBaseDataIdType(String baseDataNum){
        // Maps the base entity's primary-key class to long for long or Long and to string for
        // anything else, the two names DataTypeEnum.of receives in getDefaultValMap.
        Class<?> propertyType = EntityMetadataCache.getDataEntityType(baseDataNum).getPrimaryKey().getPropertyType();
        if(propertyType == long.class || propertyType == Long.class){
            return "long";
        }else{
            return "string";
        }

    }

    /**
     * 获取公式执行结果类型
     * @param executeResult 执行结果
     * @return 数据类型标识
     */
    @ExcludeFromJacocoGeneratedReport
    private String getExecuteResultType(Object executeResult){
        // Classifies the trial result into the DataTypeEnum key compared with the target's key;
        // Double and Float count as BIGDECIMAL, any CharSequence as STRING, and null or any other
        // class yields null.
        String type = null;
        if(executeResult instanceof Integer){
            type = DataTypeEnum.INTEGER.getDataTypeKey();
        }else if(executeResult instanceof Long){
            type = DataTypeEnum.LONG.getDataTypeKey();
        }else if(executeResult instanceof Double || executeResult instanceof Float || executeResult instanceof BigDecimal){
            type = DataTypeEnum.BIGDECIMAL.getDataTypeKey();
        }else if(executeResult instanceof CharSequence){
            type = DataTypeEnum.STRING.getDataTypeKey();
        }else if(executeResult instanceof Boolean){
            type = DataTypeEnum.BOOLEAN.getDataTypeKey();
        }else if(executeResult instanceof Date){
            type = DataTypeEnum.DATETIME.getDataTypeKey();
        }

        return type;
    }
}
