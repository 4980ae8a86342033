/*
 * Turns field-level conditions into a query filter for one main entity. With a
 * FilterBuilderParameter, the constructor reads the SimpleFilterRows of a FilterCondition and gets
 * their values through an IFilterValueSetter. It turns each one into a row map with FieldName,
 * Value, Compare, Left, Right and Logic lists, stored in fieldList. setSchemeSetting then parses
 * the row maps into FilterRow objects on the shared FilterObject. While parsing, it raises flags
 * for main organisation, bill status and usage status. addFilterField adds more row maps, and
 * buildFilter re-parses any pending rows before it asks the FilterObject for the QFilter, the
 * filter strings and the QFilter list.
 */
package kd.hr.hies.common.ext.bos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterRow;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.HiesCommonRes;
import kd.sdk.annotation.SdkInternal;

@ExcludeFromJacocoGeneratedReport
public class FilterBuilder {

    private static final String BOS_ENTITY_METADATA = "bos-entity-metadata";

    /**
     * Map keys under which a row map keeps its left bracket, right bracket and logic.
     * buildFieldRow writes the bracket keys as the same literal strings, so the two spellings must
     * stay in step.
     */
    private static final String LEFT = "Left";

    private static final String RIGHT = "Right";

    private static final String LOGIC = "Logic";

    /**
     * 查询过滤器所对应的数据实体类型
     */
    MainEntityType dataType;

    /**
     * 按实体编码缓存的实体类型
     */
    Map<String, MainEntityType> cachedDataTypes = new HashMap<>();

    /**
     * 过滤器条件对象
     */
    List<Map<String, List<Object>>> fieldList = new ArrayList<>();

    /**
     * Row maps added through addFilterField once hasSetSchemeSetting is true. They reach the
     * FilterObject only when buildFilter parses fieldList and this list together.
     */
    List<Map<String, List<Object>>> addedFieldList = new ArrayList<>();

    /**
     * 过滤器：封装多组FilterField
     */
    FilterObject filterObject;

    /**
     * Source of the SimpleFilterRows read by initFilterField. Only the FilterBuilderParameter
     * constructor sets it, and that constructor reads it straight away, so it must not be null
     * there.
     */
    FilterCondition filterCondition;

    /**
     * 时间服务
     */
    ITimeService timeService;

    /**
     * 用户服务（当前用户id等）
     */
    IUserService userService = IUserService.getDefInstance();

    /**
     * 过滤器值设置器
     */
    IFilterValueSetter filterValueSetter;

    /**
     * 过滤器 QFilter对象
     */
    QFilter qFilter;

    /**
     * 过滤器 QFilter对象列表
     */
    List<QFilter> qFilters = new ArrayList<>();

    /**
     * 过滤条件字符串
     */
    String filterString;

    /**
     * 过滤条件描述
     */
    String filterStringDesc;

    /**
     * 过滤器，是否包含当前组织
     */
    boolean isContainMainOrg;

    /**
     * 过滤器的组织字段，是否不限组织
     */
    boolean isMainOrgNoLimit;

    /**
     * 过滤器，是否包含单据状态
     */
    boolean isContainBillStatus;

    /**
     * 过滤器，是否包含使用状态
     */
    boolean isContainUsedStatus;

    /* 字段自定义比较类型 */
    private Map<String, List<CompareType>> fieldCompareTypeMap = new HashMap<>(16);

    /**
     * 是否已根据方案设置过过滤行
     */
    private boolean hasSetSchemeSetting = false;

    /**
     * SDK获取自定义比较类型
     *
     * @return <id,List<CompareTypes>>
     */
    @SdkInternal
    public Map<String, List<CompareType>> getFieldCompareTypeMap() {
        // Returns the live map, so changes the caller makes affect every later getCompareType call
        // made by this builder.
        return fieldCompareTypeMap;
    }

    /**
     * 根据方案设置前一步，SDK设置自定义比较类型
     *
     * @param fieldCompareTypeMap <id,List<CompareTypes>>
     */
    @SdkInternal
    public void setFieldCompareTypeMap(Map<String, List<CompareType>> fieldCompareTypeMap) {
        // Keeps the caller's map itself rather than a copy, so addCustomCompareTypes afterwards
        // writes into that map.
        this.fieldCompareTypeMap = fieldCompareTypeMap;
    }

    /**
     * 支持标准比较类型外自定义类型，在根据方案设置前进行设置
     *
     * @param fieldName    字段Id
     * @param compareTypes 自定义比较类型
     */
    public void addCustomCompareTypes(String fieldName, List<CompareType> compareTypes) {
        // Appends to any list already registered for the field without removing duplicates. The
        // map is read only when rows are parsed. Types added after the FilterBuilderParameter
        // constructor therefore take effect only when buildFilter parses the rows again.
        List<CompareType> oldCompareTypes = this.fieldCompareTypeMap.get(fieldName);
        if (oldCompareTypes == null) {
            oldCompareTypes = new ArrayList<>(10);
        }
        oldCompareTypes.addAll(compareTypes);
        // Needed only for a newly created list; an existing list was already changed in place.
        this.fieldCompareTypeMap.put(fieldName, oldCompareTypes);
    }

    public boolean isContainMainOrg() {
        return isContainMainOrg;
    }

    public boolean isMainOrgNoLimit() {
        return isMainOrgNoLimit;
    }

    public boolean isContainBillStatus() {
        return isContainBillStatus;
    }

    @SdkInternal
    @Deprecated
    public void setContainBillStatus(boolean containBillStatus) {
        isContainBillStatus = containBillStatus;
    }

    public boolean isContainUsedStatus() {
        return isContainUsedStatus;
    }

    @SdkInternal
    @Deprecated
    public void setContainUsedStatus(boolean containUsedStatus) {
        isContainUsedStatus = containUsedStatus;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    @SdkInternal
    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public String getFilterString() {
        return filterString;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getFilterStringDesc() {
        return filterStringDesc;
    }

    @SdkInternal
    @Deprecated
    public void setTimeService(ITimeService timeService) {
        this.timeService = timeService;
    }

    public void setUserService(IUserService userService) {
        this.userService = userService;
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    public void setFilterObject(FilterObject filterObject) {
        this.filterObject = filterObject;
    }

    /**
     * This constructor and the FilterObject and boolean variants read no FilterCondition.
     * fieldList therefore starts empty, and hasSetSchemeSetting stays false, so rows from
     * addFilterField go into fieldList.
     */
    public FilterBuilder(MainEntityType dataType) {
        this(dataType, true);
    }

    public FilterBuilder(MainEntityType dataType, FilterObject filterObject) {
        this(dataType, true);
        // Swaps the FilterObject made by the delegated constructor for the caller's one and forces
        // input checking on, whatever the caller had set.
        this.filterObject = filterObject;
        this.filterObject.setCheckInput(true);
    }

    public FilterBuilder(MainEntityType dataType, boolean isCheckInput) {
        super();
        this.filterObject = new FilterObject(dataType, isCheckInput);
        this.filterObject.setFilterMetaData(FilterMetadata.get());
        this.filterObject.setCheckInput(isCheckInput);
        this.dataType = dataType;
        // Seeds the cache so that buildFieldRow reuses this type when a row names the main
        // entity's own number.
        cachedDataTypes.put(dataType.getName(), dataType);
    }

    public FilterBuilder(MainEntityType dataType, FilterCondition filterCondition) {
        this(dataType, filterCondition, true, null);
    }

    public FilterBuilder(MainEntityType dataType, FilterCondition filterCondition, boolean isCheckInput) {
        this(
            new FilterBuilderParameter(dataType, filterCondition)
                .setCheckInput(isCheckInput)
        );
    }

    public FilterBuilder(MainEntityType dataType, FilterCondition filterCondition, boolean isCheckInput, List<FilterField> filterFields) {
        this(
            new FilterBuilderParameter(dataType, filterCondition)
                .setCheckInput(isCheckInput)
                .setFilterFields(filterFields)
        );
    }

    public FilterBuilder(MainEntityType dataType, FilterCondition filterCondition, IDataModel model) {
        this(
            new FilterBuilderParameter(dataType, filterCondition)
                .setFilterValueSetter(new ModelTypeFilterValueSetter(model))
        );
        // Replaces the service fields with the model's own services after delegation. The value
        // setter built above reads condition values from the same model.
        this.timeService = (ITimeService)model.getService(ITimeService.class);
        this.userService = (IUserService)model.getService(IUserService.class);
    }

    public FilterBuilder(MainEntityType dataType, FilterCondition filterCondition, IFilterValueSetter filterValueSetter, boolean isCheckInput, List<FilterField> filterFields) {
        this(
            new FilterBuilderParameter(dataType, filterCondition)
                .setFilterValueSetter(filterValueSetter)
                .setCheckInput(isCheckInput)
                .setFilterFields(filterFields)
        );
    }

    /**
     * 过滤行是否需要解析
     */
    private boolean isNeedParse = true;


    /**
     * Order matters here. The FilterObject and any extra fields must exist before initFilterField,
     * because buildFieldRow looks fields up there first. The rows are then parsed once in non-list
     * mode, and the flag is raised so that later addFilterField calls go to addedFieldList.
     * filterValueSetter must not be null, because initFilterField calls it for every row.
     */
    public FilterBuilder(FilterBuilderParameter filterBuilderParameter) {
        this.filterCondition = filterBuilderParameter.getFilterCondition();
        this.filterValueSetter = filterBuilderParameter.getFilterValueSetter();
        this.filterObject = new FilterObject(filterBuilderParameter.getDataType(), filterBuilderParameter.isCheckInput());
        this.filterObject.setFilterMetaData(FilterMetadata.get());
        this.filterObject.setCheckInput(filterBuilderParameter.isCheckInput());
        this.dataType = filterBuilderParameter.getDataType();
        cachedDataTypes.put(filterBuilderParameter.getDataType().getName(), filterBuilderParameter.getDataType());
        this.isNeedParse = filterBuilderParameter.isNeedParse();
        if (filterBuilderParameter.getFilterFields() != null) {
            this.filterObject.addFields(filterBuilderParameter.getFilterFields());
        }
        initFilterField(filterBuilderParameter);
        setSchemeSetting(this.fieldList, false);
        this.hasSetSchemeSetting = true;
    }

    /**
     * Returns null for a blank key or for a key the FilterObject has not registered; callers treat
     * null as a field that cannot be used.
     */
    public static FilterField getFilterField(FilterObject filters, String mainKey) {
        if (StringUtils.isBlank(mainKey)) {
            return null;
        }
        return filters.getAllFilterFields().get(mainKey);
    }

    /**
     * @return 返回AND 或者 OR，为空时返回默认的AND
     */
    @SdkInternal
    public static LogicOperate getFiledLogic(Object logic) {
        // 为空时返回默认的AND
        if (logic == null) {
            return LogicOperate.AND;
        }
        // A non-numeric value matches the names of AND or OR; a numeric one maps 0 to AND and 1 to
        // OR. Anything else falls back to AND, so "OR" and "1" give OR, while "0", "2" and "xyz"
        // give AND.
        LogicOperate filedLogic;
        if (!StringUtils.isNumeric(logic.toString())) {
            if (logic.equals(LogicOperate.AND.toString())) {
                filedLogic = LogicOperate.AND;
            } else if (logic.equals(LogicOperate.OR.toString())) {
                filedLogic = LogicOperate.OR;
            } else {
                filedLogic = LogicOperate.AND;
            }
        } else {
            int index = Integer.parseInt(logic.toString());
            if (index == 0) {
                filedLogic = LogicOperate.AND;
            } else if (index == 1) {
                filedLogic = LogicOperate.OR;
            } else {
                filedLogic = LogicOperate.AND;
            }
        }
        return filedLogic;
    }

    /**
     * 获取字段的比较类型，依次从字段、自定义比较类型和主键比较类型中查找，找不到时取默认比较类型
     *
     * @param fieldName            字段key
     * @param filterField          字段
     * @param compare              比较项
     * @param fieldCompareTypeMap id,List<CompareTypes>
     * @return 比较类型
     */
    @SdkInternal
    public static CompareType getCompareType(String fieldName, FilterField filterField, String compare, Map<String, List<CompareType>> fieldCompareTypeMap) {
        // The compare type is looked up in this order: the field's standard types, then the
        // caller's map, then the field's own custom types, then the primary-key group, then the
        // field's default id, and last the field's first type. The last step needs the field to
        // have at least one compare type.
        CompareType compareType = filterField.getCompareType(compare);
        // The caller's map is read only for FieldProp fields, and only when the standard lookup
        // found nothing.
        if (compareType == null && fieldCompareTypeMap != null && filterField.getFieldProp() instanceof FieldProp) {
            List<CompareType> compareTypes = fieldCompareTypeMap.get(fieldName);
            if (compareTypes != null) {
                for (CompareType item : compareTypes) {
                    if (item.getId().equals(compare)) {
                        compareType = item;
                        break;
                    }
                }
            }
        }
        if (compareType == null) {
            for (CompareType item : filterField.getCustomCompareTypes()) {
                if (item.getId().equals(compare)) {
                    compareType = item;
                    break;
                }
            }
        }
        /*主键判断条件特殊处理*/
        if (compareType == null && filterField.getFieldProp() instanceof PKFieldProp) {
            // For a primary-key field, only types from metadata group "2" are considered, and only
            // those that need no input and name a class. compare must not be null here, because
            // equals is called on it.
            for (CompareType item : FilterMetadata.get().getCompareTypes("2")) {
                if (compare.equals(item.getId()) && !item.isNeedInput() && StringUtils.isNotBlank(item.getClassName())) {
                    compareType = item;
                    break;
                }
            }
        }
        if (compareType == null) {
            compareType = filterField.getCompareType(filterField.getDefaultCompareTypeId());
        }
        if (compareType == null) {
            // The final fallback; an empty compare type list for the field would make this get
            // fail.
            compareType = filterField.getCompareTypes().get(0);
        }
        return compareType;
    }

    private FilterRow appendFilterRow(Map<String, List<Object>> dct, FilterField filterField, List<String> newValueList, CompareType compareType) {
        // Only the first element of each list is used. A missing key or a null element gives an
        // empty bracket, and a logic of "0", which getFiledLogic maps to AND.
        String left = dct.get(LEFT) == null ? "" : (dct.get(LEFT).get(0) == null ? "" : dct.get(LEFT).get(0).toString());
        String right = dct.get(RIGHT) == null ? "" : (dct.get(RIGHT).get(0) == null ? "" : dct.get(RIGHT).get(0).toString());
        String logic = dct.get(LOGIC) == null ? "0" : (dct.get(LOGIC).get(0) == null ? "0" : dct.get(LOGIC).get(0).toString());
        FilterRow filterRow = new FilterRow(filterField.getMainType(), this.filterObject, filterField, left, compareType, newValueList, right, getFiledLogic(logic));
        // Copies the builder's parse setting onto each row before adding it to the FilterObject's
        // live row list.
        filterRow.setNeedParse(isNeedParse);
        filterObject.getFilterRows().add(filterRow);
        return filterRow;
    }

    List<Long> selectedMainOrgIds = new ArrayList<>();

    /**
     * 返回选中的业务单元ID。
     *
     * @return 设置过的业务单元ID，或者空列表
     */
    @SdkInternal
    @Deprecated
    public List<Long> getSelectedMainOrgIds() {
        return selectedMainOrgIds;
    }

    /**
     * 设置选中的业务单元ID
     *
     * @param selectedMainOrgIds 业务单元ID
     */
    @SdkInternal
    @Deprecated
    public void setSelectedMainOrgIds(List<Long> selectedMainOrgIds) {
        this.selectedMainOrgIds = selectedMainOrgIds;
    }

    private void parseMainOrgFilter(MainOrgProp mainOrgProp, FilterField filterField, List<String> newValueList) {
        // 是否使用数据维度特性替换当前组织
        String dimFldKey = this.dataType.getPermissionControlType().getDataDimensionField();
        // 使用使用数据维度特性控制
        boolean isControlFuction = this.dataType.getPermissionControlType().isControlFunction();
        // The data-dimension field replaces the main organisation only when function control is on
        // and its key is neither blank nor the literal text "null". With control on and key "org",
        // a row on "org" counts as the organisation condition.
        boolean isUseDimField = isControlFuction && StringUtils.isNotBlank(dimFldKey) && !"null".equals(dimFldKey);

        // 未使用数据维度特性
        if (!isUseDimField) {
            if (mainOrgProp != null && filterField.getSrcFieldProp().getName().equals(mainOrgProp.getName())) {
                isContainMainOrg = true;
                if (newValueList.isEmpty()) {
                    // An organisation row without valid values means no organisation limit.
                    // Nothing in this method lowers either flag, so once raised they stay raised
                    // for later rows.
                    isMainOrgNoLimit = true;
                }
            }
        } else {
            // 使用数据维度特性后，使用数据维度特性替换当前组织
            if (filterField.getSrcFieldProp().getName().equals(dimFldKey)) {
                isContainMainOrg = true;
                if (newValueList.isEmpty()) {
                    isMainOrgNoLimit = true;
                }
            }
        }
    }

    /**
     * 解析过滤条件方案
     *
     * @param dct           过滤条件配置
     * @param mainOrgProp   主组织属性
     * @param billStatusProp 单据状态字段
     * @param isList        是否列表控件
     */
    private void parseSchemeSettingRow(Map<String, List<Object>> dct, MainOrgProp mainOrgProp, BillStatusProp billStatusProp, boolean isList) {
        // Each row map must have a non-empty "FieldName" list. Rows naming a field the
        // FilterObject does not know are skipped without any error.
        String fieldName = dct.get("FieldName").get(0).toString();
        FilterField filterField = getFilterField(this.filterObject, fieldName);
        if (filterField == null) {
            return;
        }
        if (dct.get("Compare") == null) {
            // Writes the default id "59" into the caller's map as an immutable single-element
            // list, so the map is changed by parsing.
            dct.put("Compare", Collections.singletonList("59"));
        }
        // 比较类型
        CompareType compareType = getCompareType(fieldName, filterField, dct.get("Compare").get(0).toString(), this.fieldCompareTypeMap);
        // 值
        List<Object> value = dct.get("Id");
        if (value == null) {
            value = dct.get("id");
        }
        // Switches to the field's id form in two cases. One is equality or membership operators
        // with id values. The other is list mode with no value, a basedata name or number field
        // and ISNULL or ISNOTNULL. Example: a list row on a basedata number field with ISNULL and
        // no Id becomes an id-field row.
        if (
            // 等于、不等于、包含、不包含 需要获取值 ID
            (value != null && ("=".equals(compareType.getOperate()) || "<>".equals(compareType.getOperate()) || "IN".equals(compareType.getOperate()) || "Not IN".equals(compareType.getOperate())
                // 列表兼容，值为空时，基础资料的name或number字段比较类型为ISNULL/ISNOTNULL也转为ID字段
            )) || (value == null && isList && filterField.getSrcFieldProp() instanceof IBasedataField
                && ("number".equals(filterField.getFieldProp().getName()) || "name".equals(filterField.getFieldProp().getName())) && (
                "ISNULL".equals(compareType.getValue()) || "ISNOTNULL".equals(compareType.getValue())))) {
            filterField = filterField.convertToId();
        } else {
            // For other operators, the "Value" list replaces any id list read above.
            value = dct.get("Value");
        }

        List<String> newValueList = FilterUtil.getValidValues(value);
        // 主组织过滤解析
        this.parseMainOrgFilter(mainOrgProp, filterField, newValueList);
        // In list mode, any row that has marked the organisation also marks no limit, even when it
        // carries values.
        if (isList && this.isContainMainOrg) {
            // 列表过滤方案中包含当前组织时视为不限组织
            this.isMainOrgNoLimit = true;
        }
        //单据状态-bill status
        if (billStatusProp != null && StringUtils.isNotBlank(filterField.getSrcFieldProp())
            && filterField.getSrcFieldProp().getName().equals(billStatusProp.getName())) {
            isContainBillStatus = true;
        }
        //使用状态（只有单据实体有）
        if (this.dataType instanceof BillEntityType && StringUtils.isNotBlank(filterField.getSrcFieldProp())
            && "enable".equalsIgnoreCase(filterField.getSrcFieldProp().getName())) {
            isContainUsedStatus = true;
        }
        // 需要输入值但值为空时忽略该条件
        if (compareType.isNeedInput() && newValueList.isEmpty()) {
            return;
        }
        // A between comparison needs exactly two values; one date, or three, drops the row.
        if (compareType.isBetween() && newValueList.size() != 2) {
            return;
        }
        this.appendFilterRow(dct, filterField, newValueList, compareType);
    }

    /**
     * 根据过滤条件设置过滤方案
     * @param filterList 过滤条件方案
     * @param isList 是否列表
     */
    @SdkInternal
    public final void setSchemeSetting(List<Map<String, List<Object>>> filterList, boolean isList) {
        // Clears the rows first, so each call rebuilds the filter from the given list instead of
        // adding duplicates. An empty or null list leaves the filter with no rows.
        this.filterObject.getFilterRows().clear();
        if (filterList == null || filterList.isEmpty()) {
            return;
        }
        MainOrgProp mainOrgProp = null;
        BillStatusProp billStatusProp = null;
        // Only bill entities supply an organisation or bill-status property. For other entity
        // types, those checks in parseSchemeSettingRow find nothing.
        if (this.dataType instanceof BillEntityType) {
            BillEntityType billEntityType = (BillEntityType) this.dataType;
            mainOrgProp = billEntityType.getMainOrgProperty();
            if (StringUtils.isNotBlank(billEntityType.getBillStatus())) {
                // Casts whatever property the bill-status key resolves to; that property is
                // expected to be a BillStatusProp.
                billStatusProp = (BillStatusProp) billEntityType.findProperty(billEntityType.getBillStatus());
            }
        }
        //过滤查询方案
        for (Map<String, List<Object>> dct : filterList) {
            this.parseSchemeSettingRow(dct, mainOrgProp, billStatusProp, isList);
        }
    }

    private void initFilterField(FilterBuilderParameter filterBuilderParameter) {
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        for (SimpleFilterRow simpleFilterRow : filterRows) {
            // Uses a field already registered in the FilterObject, or else creates one from the
            // data type. buildFieldRow throws if it still cannot resolve the field.
            FilterField filterField = this.filterObject.getAllFilterFields().get(simpleFilterRow.getFieldName());
            if (filterField == null) {
                filterField = FilterField.create(filterBuilderParameter.getDataType(), simpleFilterRow.getFieldName());
            }
            List<Object> fieldValue = filterValueSetter.getFieldValue(simpleFilterRow);
            // When the parameter asks for it, a primary-key field under a basedata parent takes
            // its values from getBaseDataFieldIds instead of the plain field value.
            if (filterBuilderParameter.isNeedParseBaseDataIds() && filterField != null && filterField.getLatestParent() instanceof IBasedataField
                    && filterField.getFieldProp() instanceof PKFieldProp) {
                fieldValue = filterValueSetter.getBaseDataFieldIds(simpleFilterRow);
            }
            Map<String, List<Object>> fMap = this.buildFieldRow(simpleFilterRow.getFieldName(),
                    String.valueOf(simpleFilterRow.getCompareType()), simpleFilterRow.getLeftBracket(),
                    simpleFilterRow.getRightBracket(), fieldValue, simpleFilterRow.getLogic(), simpleFilterRow.getEntityNumber());
            // buildFieldRow returns null for a blank name or compare, or for a needed input with
            // no valid value. Such rows never reach fieldList.
            if (fMap != null) {
                fieldList.add(fMap);
            }
        }
    }

    /**
     * 将基础资料字段的isNull过滤条件转换为等于0的过滤条件
     *
     * @param filterRow   过滤条件
     * @param filterObject 过滤对象
     * @param filterField 过滤字段
     * @return 过滤条件
     */
    @SdkInternal
    public static List<FilterRow> convertIsNullFilterRow(FilterRow filterRow, FilterObject filterObject, FilterField filterField) {
        List<FilterRow> filterRows = new ArrayList<>();
        // Acts only on a no-input ISNULL comparison on a basedata field; any other row gives an
        // empty list.
        if (!filterRow.getCompareType().isNeedInput() && "ISNULL".equalsIgnoreCase(filterRow.getCompareType().getValue())
                && filterField.getSrcFieldProp() instanceof BasedataProp) {
            CompareType equalCompareType = null;
            for (CompareType compareType : filterField.getCompareTypes()) {
                if ("=".equals(compareType.getOperate()) && !"ISNULL".equals(compareType.getValue())) {
                    equalCompareType = compareType;
                    break;
                }
            }
            // Without an "=" compare type other than ISNULL, no replacement is possible, and the
            // empty list is returned.
            if (equalCompareType == null) {
                return filterRows;
            }

            // 重新构造对象，防止对原对象产生影响
            List<String> valueList = new ArrayList<>();
            valueList.add("0");
            // The new field, built from the main type and source property, carries the comparison,
            // so the caller's field keeps its state. Example: "customer ISNULL" becomes "customer
            // = 0", with the brackets and logic of the original row.
            FilterField filterField2 = new FilterField(filterField.getMainType(), filterField.getSrcFieldProp(), null, null, null);
            filterRows.add(new FilterRow(filterField2.getMainType(), filterObject, filterField2,
                    filterRow.getLeftBracket(), equalCompareType, valueList, filterRow.getRightBracket(), filterRow.getLogic()));
        }
        return filterRows;
    }

    /**
     * 根据实体类型创建过滤字段
     *
     * @param dataType  数据类型
     * @param fieldName 字段名称
     * @return 过滤条件类型
     */
    public static FilterField getFilterField(MainEntityType dataType, String fieldName) {
        // May return null when the name does not resolve; buildFieldRow checks for that.
        FilterField filterField = FilterField.create(dataType, fieldName);
        return filterField;
    }

    /**
     * 添加过滤条件到过滤方案中
     * @param fieldName 字段名称
     * @param compare 模式，如大于、小于等等
     * @param left 括号
     * @param right 括号
     * @param value 值
     * @param logic 逻辑，AND或者OR
     */
    public void addFilterField(String fieldName, String compare, String left, String right, List<Object> value, String logic) {
        addFilterField(fieldName, compare, left, right, value, logic, null);
    }

    /**
     * 添加过滤条件到过滤方案中，可以指定字段所属的实体号，不指定时使用构造函数里的实体号
     * @param fieldName 字段名称
     * @param compare 模式，如大于、小于等等
     * @param left 括号
     * @param right 括号
     * @param value 值
     * @param logic 逻辑，AND或者OR
     * @param entityNumber 字段所属实体号
     */
    public void addFilterField(String fieldName, String compare, String left, String right, List<Object> value, String logic, String entityNumber) {
        Map<String, List<Object>> fMap = this.buildFieldRow(fieldName, compare, left, right, value, logic, entityNumber);
        if (fMap == null) {
            return;
        }
        // Rows added after the constructor has parsed the scheme wait in addedFieldList. They are
        // not in the FilterObject until buildFilter runs.
        if (hasSetSchemeSetting) {
            addedFieldList.add(fMap);
        } else {
            fieldList.add(fMap);
        }
    }

    /**
     * 获取单据的主组织属性
     */
    private MainOrgProp getMainOrgProp() {
        // Returns null for any type that is not a bill entity, so the organisation check in
        // buildFieldRow then uses only the data-dimension field.
        MainOrgProp mainOrgProp = null;
        if (this.dataType instanceof BillEntityType) {
            BillEntityType billEntityType = (BillEntityType) this.dataType;
            mainOrgProp = billEntityType.getMainOrgProperty();
        }
        return mainOrgProp;
    }

    /**
     * Returns a row map for fieldList, or null when the row should not be a condition. It also
     * registers fields it resolves and updates the organisation flags.
     */
    private Map<String, List<Object>> buildFieldRow(String fieldName, String compare, 
    		String left, String right, List<Object> value, String logic, String entityNumber){
    	Map<String, List<Object>> fMap = new HashMap<>();
        List<Object> fieldNameList = new ArrayList<>();
        List<Object> leftList = new ArrayList<>();
        List<Object> rightList = new ArrayList<>();
        List<Object> logicList = new ArrayList<>();
        List<Object> compareList = new ArrayList<>();
        // A blank field name or compare returns null early, before the flags are touched.
        if (StringUtils.isBlank(fieldName) || StringUtils.isBlank(compare)) {
            return null;
        }
        List<Object> newValueList;
        FilterField filterField = getFilterField(this.filterObject, fieldName);
        if (filterField == null) {
            // A field not registered yet is resolved against entityNumber when one is given,
            // otherwise against the main type. Loaded types are cached by number, so each entity
            // number is looked up once per builder.
            MainEntityType fieldEntityType = this.dataType;
            if (StringUtils.isNotEmpty(entityNumber)) {
                if (cachedDataTypes.get(entityNumber) == null) {
                    fieldEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                    cachedDataTypes.put(entityNumber, fieldEntityType);
                } else {
                    fieldEntityType = cachedDataTypes.get(entityNumber);
                }
            }
            filterField = getFilterField(fieldEntityType, fieldName);
            if (filterField == null) {
                // The error names the main entity, not the entity named by entityNumber. All the
                // inputs go into trace tags before the exception is thrown.
                KDBizException e = new KDBizException(BosErrorCode.fieldNotExist, new Object[] {this.dataType.getName(),
                    String.format(ResManager.loadKDString("%1$s，错误代码: %2$s。", HiesCommonRes.FilterBuilder_1.resId(), "hrmp-hies-common", new Object[0]),
                        fieldName, "FIELDNOTEXISTS000001")});
                Map<String, Object> tags = new HashMap<>(8);
                tags.put("left", left);
                tags.put("entityNumber", entityNumber);
                tags.put("fieldName", fieldName);
                tags.put("compare", compare);
                tags.put("right", right);
                tags.put("value", value);
                tags.put("logic", logic);
                tags.put("mainEntityType", fieldEntityType);
                EntityTracer.throwException(this.getClass().getSimpleName(), "buildFieldRow", null, e, tags);
                throw e;
            }
            // Registering the field makes later rows for the same name take the lookup path above.
            // Its compare types are replaced in place with the set EntityTypeUtil returns, whose
            // second argument is true only for a DefaultFilterValueSetter.
            filterObject.addField(filterField);
            // 补充比较类型
            List<CompareType> compareTypes = EntityTypeUtil.setCompareTypes(filterField.getCompareTypes(), filterValueSetter instanceof DefaultFilterValueSetter);
            filterField.getCompareTypes().clear();
            filterField.getCompareTypes().addAll(compareTypes);
        }
        newValueList = FilterUtil.getValidValues(value);
        // 需要输入值但值为空时不生成过滤条件
        CompareType compareType = filterField.getCompareType(compare);
        if (compareType != null && compareType.isNeedInput() && newValueList.isEmpty()) {
            fMap = null;
        }
        // 组织判断逻辑
        MainOrgProp mainOrgProp = this.getMainOrgProp();

        // 是否使用数据维度特性替换当前组织
        String dimFldKey = this.dataType.getPermissionControlType().getDataDimensionField();
        // 使用使用数据维度特性控制
        boolean isControlFuction = this.dataType.getPermissionControlType().isControlFunction();
        boolean isUseDimField = isControlFuction && StringUtils.isNotBlank(dimFldKey) && !"null".equals(dimFldKey);

        // 未使用数据维度特性
        if(!isUseDimField){
            if (mainOrgProp != null && filterField.getSrcFieldKey().equals(mainOrgProp.getName())) {
                this.isContainMainOrg = true;
                // fMap is null at this point only when input was needed and missing. Example: an
                // organisation row with "=" and an empty value list is dropped but still marks the
                // filter as not limited by organisation.
                if (fMap == null) {
                    this.isMainOrgNoLimit = true;
                }
            }
        }else{
            // 使用数据维度特性后，使用数据维度特性替换当前组织
            if(filterField.getSrcFieldProp().getName().equals(dimFldKey)){
                this.isContainMainOrg = true;
                if (fMap == null) {
                    this.isMainOrgNoLimit = true;
                }
            }
        }
        // Each key holds a single-element list except "Value", which holds every valid value. No
        // "Id" key is written.
        if (fMap != null) {
            fieldNameList.add(fieldName);
            leftList.add(left);
            rightList.add(right);
            logicList.add(logic);
            compareList.add(compare);

            fMap.put("FieldName", fieldNameList);
            fMap.put("Value", newValueList);
            fMap.put("Compare", compareList);
            fMap.put("Left", leftList);
            fMap.put("Right", rightList);
            fMap.put(LOGIC, logicList);
        }
        return fMap;
    }

    /**
     * 构建过滤条件(返回ORM组装的sql)
     */
    public void buildFilter() {
        buildFilter(true);
    }

    /**
     * 构建过滤条件(returnSQL控制是否返回orm组装的sql)
     * 
     * @param returnSQL 是否返回orm组装的sql
     */
    public void buildFilter(boolean returnSQL) {
        EntityTraceSpan span = null;
        try {
            span = EntityTracer.create("FilterBuilder", "buildFilter");
            // For builders made without a FilterBuilderParameter, the rows are parsed here.
            // hasSetSchemeSetting stays false for them, so every call parses again.
            if (!fieldList.isEmpty() && !this.hasSetSchemeSetting) {
                setSchemeSetting(this.fieldList, false);
            }
            // After the scheme has been applied, rows added later live in addedFieldList;
            // setSchemeSetting clears the filter rows first, so this pass applies the scheme rows
            // together with the added rows.
            if (!this.addedFieldList.isEmpty() && this.hasSetSchemeSetting) {
                // A copy is made so that fieldList keeps only the original rows; the combined list
                // is parsed again on every call while added rows exist.
                List<Map<String, List<Object>>> allFieldList = new ArrayList<>(this.fieldList);
                allFieldList.addAll(this.addedFieldList);
                setSchemeSetting(allFieldList, false);
            }
            // The user service must be handed over before building, because the FilterObject
            // builds with the service set here.
            this.filterObject.setUserService(this.userService);
            this.filterObject.buildFilter(returnSQL);
            // Results are copied into fields that stay null or empty until this runs. Index 0 of
            // the filter group is the filter string and index 1 its description.
            this.qFilter = filterObject.getFilterResult().getQFilter();
            this.filterString = filterObject.getFilterResult().getFilterGroup()[0];
            this.filterStringDesc = filterObject.getFilterResult().getFilterGroup()[1];
            this.qFilters = filterObject.getFilterResult().getQFilters();
        } catch (RuntimeException e) {
            // Before rethrowing, the failure is recorded on the trace span with the current rows
            // and entity type; the finally block closes the span on every path.
            if (span != null) {
                span.addLocaleTag("filterRows", filterObject.getFilterRows());
                span.addLocaleTag("mainEntityType", this.dataType);
                span.throwException(e);
            }
            throw e;
        } finally {
            if (span != null) {
                span.close();
            }
        }
    }

    /**
     * 构建过滤脚本
     *
     * @return 过滤的脚本
     */
    public String[] buildFilterScript() {
        EntityTraceSpan span = null;
        try {
            span = EntityTracer.create("FilterBuilder", "buildFilterScript");
            // Builds from whatever rows the FilterObject holds right now. Rows still waiting in
            // fieldList or addedFieldList are included only once buildFilter has parsed them.
            this.filterObject.setUserService(this.userService);
            return this.filterObject.buildFilterScript();
        } catch (RuntimeException e) {
            if (span != null) {
                span.addLocaleTag("filterRows", filterObject.getFilterRows());
                span.addLocaleTag("mainEntityType", this.dataType);
                span.throwException(e);
            }
            throw e;
        } finally {
            if (span != null) {
                span.close();
            }
        }
    }
    
    /**
     * 从字段自定义比较类型中查找比较类型，找不到时返回标准比较项
     * 
     * @param fieldName              字段
     * @param compareType            标准比较项
     * @param compare                过滤ID
     * @param fieldProp              字段属性
     * @param fieldCompareTypeMap    比较列表
     * @return 比较类型
     */
    @SdkInternal
    @Deprecated
    public static CompareType getCustomCompareType(String fieldName, CompareType compareType, String compare,
        IDataEntityProperty fieldProp, Map<String, List<CompareType>> fieldCompareTypeMap) {
        // Non-field properties get the given compare type back unchanged. For fields, the map must
        // not be null, and the first entry with a matching id replaces the given type.
        if (!(fieldProp instanceof FieldProp)) {
            return compareType;
        }
        List<CompareType> compareTypes = fieldCompareTypeMap.get(fieldName);
        if (compareTypes != null) {
            for (CompareType item : compareTypes) {
                if (item.getId().equals(compare)) {
                    compareType = item;
                    break;
                }
            }
        }
        return compareType;
    }

}
