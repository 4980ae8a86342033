/*
 * Static helpers for a spreadsheet import and export feature. They turn cell text into booleans,
 * split "#" values, convert between column letters and numbers, fit sheet names to length, and
 * convert date-times to and from field formats. Other helpers read entity metadata and template
 * rows to decide which fields and plugins apply, clear task cache keys, and send client messages.
 * The methods share no state apart from the logger, so they can be called in any order. The
 * exception is smartQueryF7, which calls queryHrPersonF7 and, after a failure, calls itself on
 * halves of the first filter's nested conditions and unions the results.
 */
package kd.hr.hies.common.util;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.ext.hr.entity.property.HisModelBasedataProp;
import kd.bos.ext.hr.entity.property.MulHisModelBasedataProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.constant.HIESConstant;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.enu.TemplateTypeEnum;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class HIESUtil {
    private static final Log LOGGER = LogFactory.getLog(HIESUtil.class);

    /**
     * 创建实体的formview
     * */
    public static IFormView createEntityFormView(String formId) {
        // The same parameter object both creates the web-API view and initializes it, so the view
        // is ready for use when returned.
        Map<String, Object> mapParam = new HashMap<>();
        mapParam.put("formId", formId);
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(mapParam);
        IFormView viewForWebApi = parameter.createViewForWebApi();
        viewForWebApi.initialize(parameter);
        return viewForWebApi;
    }

    /**
     * 获取#号分隔符后面部分
     * */
    public static String getSplitValue(Map<Integer, String> data) {
        // Takes the first value in the map's iteration order; an empty map yields "".
        return getSplitValue(data.values().stream().findFirst().orElse(""));
    }

    public static String getSplitValue(String data) {
        if(StringUtils.isEmpty(data)) {
            return "";
        }
        // The split limit of 2 cuts only at the first "#", so "a#b#c" returns "b#c". Text without
        // "#" is returned untrimmed, and null or empty returns "".
        String[] split = data.split("#", 2);
        if(split.length > 1) {
            return split[1].trim();
        }
        return data;
    }
    /**
     * When a callback is given, it is serialized into the page cache under
     * "ConfirmCallBackListener." plus its id, and that id is sent with the message so the client's
     * reply can be matched to the stored listener. formView must be an AbstractFormView, because
     * of the cast before the client action is added.
     */
    @ExcludeFromJacocoGeneratedReport
    public static void showMessage(IFormView formView, String msg, String detail, ConfirmCallBackListener callBack) {
        Map<String, Object> jo = new HashMap<>();
        if (callBack != null) {
            jo.put("id", callBack.getCallBackId());
            IPageCache cache = (IPageCache)formView.getService(IPageCache.class);
            cache.put("ConfirmCallBackListener." + callBack.getCallBackId(), SerializationUtils.toJsonString(callBack));
        }
        jo.put("msg", msg);
        jo.put("detail", detail);
        jo.put("messageType", MessageTypes.Default);
        ((AbstractFormView)formView).getClientProxy().addAction("showMessage", jo);
    }

    /**
     * Reads uppercase column letters as base 26 with A=1. For "AB": 0*26+1=1, then 1*26+2=28. An
     * empty string gives 0.
     */
    public static int excelNum2Digit(String excelNum) {
        char[] chars = excelNum.toCharArray();
        int digit = 0;
        for (char ch : chars) {
            digit = digit * 26 + (ch - 'A' + 1);
        }
        return digit;
    }

    /**
     * 将excel的布尔字段值转为数据库的布尔字段类型
     * */
    public static Boolean getBoolMap(String val) {
        // Matching is exact and case-sensitive against the localized words and the lowercase
        // English ones, so "True" or " yes" give false, and so does null.
        Set<String> trueList = new HashSet<>(
            Arrays.asList(
                //中文
                ResManager.loadKDString("是", HiesCommonRes.HIESUtil_0.resId(), "hrmp-hies-common"),
                ResManager.loadKDString("真", HiesCommonRes.HIESUtil_1.resId(), "hrmp-hies-common"),
                ResManager.loadKDString("勾选", HiesCommonRes.HIESUtil_2.resId(), "hrmp-hies-common"),
                ResManager.loadKDString("对", HiesCommonRes.HIESUtil_3.resId(), "hrmp-hies-common"),
                //英文
                "true",
                "yes",
                "ok"));
        if (trueList.contains(val)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断是否为表示否的值
     * */
    public static Boolean getBooleanOfFalse(String val) {
        // Returns true when the value is one of the "no" words. Text that is in neither this set
        // nor the getBoolMap set gets false from both methods, which lets a caller tell an
        // unrecognized value apart.
        Set<String> trueList = new HashSet<>(
            Arrays.asList(
                ResManager.loadKDString("否", HiesCommonRes.HIESUtil_4.resId(), "hrmp-hies-common"),
                ResManager.loadKDString("假", HiesCommonRes.HIESUtil_5.resId(), "hrmp-hies-common"),
                ResManager.loadKDString("不勾选", HiesCommonRes.HIESUtil_6.resId(), "hrmp-hies-common"),
                ResManager.loadKDString("错", HiesCommonRes.HIESUtil_7.resId(), "hrmp-hies-common"),
                //英文
                "false",
                "no",
                "no good"));
        if (trueList.contains(val)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *  格式化异常堆栈信息
     */
    public static String formatException(Throwable throwable) throws IOException {
        // Writes the full printed stack trace, including any cause chain, into an in-memory buffer
        // and returns it as one string.
        try (StringWriter stringWriter = new StringWriter();) {
            try (PrintWriter writer = new PrintWriter(stringWriter)) {
                throwable.printStackTrace(writer);
                StringBuffer buffer = stringWriter.getBuffer();
                return buffer.toString();
            }
        }
    }

    /**
     * 获取合法的excel sheet名称：去除特殊字符，超长时保留末尾部分
     *
     * @param name Sheet名称
     * @param tmpltype 模板类型
     * @return 合法的Sheet名称
     */
    public static String getLegalSheetName(String name, String tmpltype) {
        // Special characters are removed first, so the length limits apply to the cleaned name.
        // Import templates keep the last 28 characters and other types the last 30, both under
        // Excel's 31-character sheet-name limit. A 35-character import name loses its first 7
        // characters.
        name = HIESConstant.SpecCharPattern.matcher(name).replaceAll("");
        if (TemplateTypeEnum.IMPT.getCode().equalsIgnoreCase(tmpltype) && (name.length() > 28)) {
            return name.substring(name.length() - 28, name.length());
        }
        if (name.length() > 30) {
            name = name.substring(name.length() - 30, name.length());
        }
        return name;
    }

    /**
     * 递归收集实体（含分录）中的基础资料类字段Key
     * @param properties 实体属性集合
     * @param allKeys 基础资料字段Key
     * @param allMulKeys 多选基础资料字段Key
     * @param allRefBillKeys 单据引用字段Key
     */
    public static void getAllBDFieldKeys(DataEntityPropertyCollection properties
                                                , Set<String> allKeys, Set<String>  allMulKeys, Set<String> allRefBillKeys) {
        // The instanceof checks run in this order, and a property matching one branch is not
        // tested against later ones. Entry properties are not recorded themselves; their item
        // fields are collected into the same three sets, so equal names in different entries merge
        // into one key.
        for (IDataEntityProperty property : properties) {
            if (property instanceof BasedataProp) {
                allKeys.add(property.getName());
            } else if(property instanceof MulBasedataProp){
                allMulKeys.add(property.getName());
            } else if(property instanceof RefBillProp){
                allRefBillKeys.add(property.getName());
            } else if (property instanceof EntryProp) {
                DataEntityPropertyCollection entryProperties = ((EntryProp)property).getDynamicCollectionItemPropertyType().getProperties();
                getAllBDFieldKeys(entryProperties, allKeys, allMulKeys, allRefBillKeys);
            }
        }
    }

    /**
     * 是否需要添加多子实体字表关系的创建存储操作
     * @param tpl 模板
     * */
    @ExcludeFromJacocoGeneratedReport
    public static boolean needRelationInStoreForMEMS(DynamicObject tpl) {
        // Only a "MEMS" entity type can return true. It does so if at least one relation row has
        // both its left and right property filled; rows with one side empty are ignored.
        boolean needRelationInStore = false;
        String entitytype = tpl.getString("entitytype");
        if("MEMS".equalsIgnoreCase(entitytype)) {
            DynamicObjectCollection entityrelation = tpl.getDynamicObjectCollection("entityrelation");
            for(DynamicObject child:entityrelation) {
                String relationleftprop = child.getString("relationleftprop");
                String relationrightprop = child.getString("relationrightprop");
                if(StringUtils.isNotEmpty(relationleftprop) && StringUtils.isNotEmpty(relationrightprop)) {
                    needRelationInStore = true;
                }
            }
        }
        return needRelationInStore;
    }

    /**
     * 十进制数转 26 进制字母（如 1->A，27->AA）
     */
    public static String tranDecimalToBase26(int decimalism) {
        // Bijective base 26 with no zero digit. A remainder of 0 means a "Z", so 26 is taken off
        // before dividing. 27 gives "A" then "A", that is "AA"; 52 gives "Z" and then "A", that is
        // "AZ"; 0 or less gives "".
        StringBuilder stringBuilder = new StringBuilder();
        while (decimalism > 0) {
            int m = decimalism % 26;
            if (0 == m) {
                stringBuilder.insert(0,'Z');
                decimalism -= 26;
            } else {
                stringBuilder.insert(0, (char) (m - 1 + 'A'));
            }
            decimalism = (decimalism - m) / 26;
        }
        return stringBuilder.toString();
    }

    /**
     * 列字母向后滚动一位，如 A->B、Z->AA、AZ->BA
     */
    @ExcludeFromJacocoGeneratedReport
    public static String letterBackward(String letter) {
        // Reads the last character as a byte to test for 'Z'. A single "Z" becomes "AA". A longer
        // string ending in Z becomes the first character plus one followed by "A", so "AZ" becomes
        // "BA".
        byte key = letter.getBytes()[letter.length()-1];
        if(key == 'Z'){
            if(letter.length() > 1){
                letter = (char)(letter.getBytes()[0] + 1) +"A";
            }else {
                letter = "AA";
            }
        }else{
            letter = letter.substring(0, letter.length() - 1) + (char)(key+1);
        }
        return letter;
    }

    /**
     * 获取hies插件参数
     */
    public static String getGlobalPlugins() {
        // Loads the system parameter rows with no filter and returns the "plugin" value of the
        // first row the map yields. If there are no rows it returns null.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("hies_diaesysparam", "plugin", null);
        if (ObjectUtils.isNotEmpty(map)) {
            Optional<DynamicObject> first = map.values().stream().findFirst();
            if(first.isPresent()) {
                return first.get().getString("plugin");
            }
        }
        return null;
    }

    /**
     * Removes the five per-task cache entries (status, processing, result, urls, ball) for the
     * given import or export task from the "hies" app cache. An empty task id, or a type that is
     * neither EXPORT nor IMPORT, removes nothing.
     */
    @ExcludeFromJacocoGeneratedReport
    public static void removeTaskKey(String taskId, String type) {
        if (StringUtils.isEmpty(taskId))
            return;

        List<String> keys = new LinkedList<>();
        if (ImportCacheKeyType.EXPORT.equals(type)) {
            // 导出
            keys.add(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.EXPORT, "status"));
            keys.add(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.EXPORT, "processing"));
            keys.add(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.EXPORT, "result"));
            keys.add(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.EXPORT, "urls"));
            keys.add(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.EXPORT, "ball"));
        } else if (ImportCacheKeyType.IMPORT.equals(type)) {
            // 导入
            keys.add(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.IMPORT, "status"));
            keys.add(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.IMPORT, "processing"));
            keys.add(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.IMPORT, "result"));
            keys.add(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.IMPORT, "urls"));
            keys.add(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.IMPORT, "ball"));
        }

        IHRAppCache cache = HRAppCache.get("hies");
        keys.forEach(key -> cache.remove(key));
    }

    /**
     * The indexes follow the select list: 0 is id, 1 is fullname and 2 is country.name. A division
     * with country "C" and fullname "P_Q" maps to "C/P/Q". If ids repeat, the first row is kept.
     */
    public static Map<Long,String> getAllAdminDivision() {
        DynamicObjectCollection collection = new HRBaseServiceHelper("bd_admindivision").queryOriginalCollection("id,fullname,country.name", new QFilter[0]);
        Map<Long, String> adminDivisionMap = (Map)collection.stream().collect(Collectors.toMap(dy -> dy.getLong(0), dy -> {
            return dy.getString(2) + "/" + dy.getString(1).replace("_", "/");
        }, (x1, x2) -> x1));
        return adminDivisionMap;
    }

    /**
     * Having both the "boid" and "iscurrentversion" fields is enough on its own. Otherwise the
     * entity needs at least one single or multiple his-model base data field.
     */
    public static boolean needLoadHisModelPlugin(String entityNumber) {

        Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType(entityNumber).getAllFields();
        boolean boid = allFields.containsKey("boid");
        boolean isCurrentVersion = allFields.containsKey("iscurrentversion");
        if(boid && isCurrentVersion){
            return true;
        }
        for (Map.Entry<String, IDataEntityProperty> entityPropertyEntry: allFields.entrySet()) {
            IDataEntityProperty value = entityPropertyEntry.getValue();
            if(value instanceof HisModelBasedataProp || value instanceof MulHisModelBasedataProp ){
                return true;
            }
        }
        return  false;

    }

    /**
     * Every field implementing IBasedataField is cast to a BasedataEntityType through its complex
     * type. The method returns true as soon as one of those types' names is in bdNames.
     */
    public static boolean needLoadOdcFilterPlugin(String entityNumber, List<String> bdNames){

        Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType(entityNumber).getAllFields();
        for (Map.Entry<String, IDataEntityProperty> entityPropertyEntry: allFields.entrySet()) {
            IDataEntityProperty fldProperty = entityPropertyEntry.getValue();
            if(fldProperty instanceof IBasedataField){
                BasedataEntityType type = (BasedataEntityType)((IBasedataField)fldProperty).getComplexType();
                if(bdNames.contains(type.getName())){
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Works for any value SimpleDateFormat.format accepts, such as a Date or a Number of
     * milliseconds. The value is rendered with the fixed pattern and then parsed again by the
     * field's own parse, with the bill as context. A null source returns null.
     */
    @ExcludeFromJacocoGeneratedReport
    public static Timestamp tranImptDateTimeProp(Object sourceDate, IDataEntityProperty prop, DynamicObject bill) throws ParseException {
        if(sourceDate == null){
            return null;
        }

        //1.将属性转化为DateTimeProp类型
        DateTimeProp dateTimeProp = (DateTimeProp) prop;

        //2.将sourceDate转化为Date类型
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formatDate = format.format(sourceDate);
        Date date = dateTimeProp.parse(bill, formatDate);

        //3.将Date转换为Timestamp类型
        Timestamp timestamp = new Timestamp(date.getTime());
        return timestamp;
    }

    /**
     * This is the opposite direction. The field formats the date with the bill as context, and the
     * text is parsed back with the fixed pattern, so the field's output must begin with
     * "yyyy-MM-dd HH:mm:ss" or a ParseException is thrown. A null date is returned as null.
     */
    public static Date tranExptDateTimeProp(Date sourceDate, DateTimeProp dateTimeProp, DynamicObject bill) throws ParseException {
        if (sourceDate != null) {
            String formatDate = dateTimeProp.format(bill,sourceDate);
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return format.parse(formatDate);
        }
        return sourceDate;
    }

    /**
     * 构造导入模板的字段配置信息（配置为导入的字段、配置了默认值的字段）
     * @param tpl 导入导出模板
     * @return {实体:{字段:配置行}}
     */
    public static Map<String, Map<String, DynamicObject>> getTplFieldConfig(DynamicObject tpl) {
        // Rows are grouped by child entity. In each group, the row whose pid is 0 names the entity
        // and registers that group's field map. Rows with pid other than 0 are kept if they are
        // imported or have a default-value property. Because the map is registered by reference,
        // rows after the root row still land in it. A group without a root row is dropped, and a
        // repeated field number keeps its last row.
        DynamicObjectCollection templateEntry = tpl.getDynamicObjectCollection("tpltreeentryentity");
        Map<String, Map<String, DynamicObject>> entityFieldInfoMap = Maps.newHashMapWithExpectedSize(templateEntry.size());

        Map<String, List<DynamicObject>> roleIdAndParentsList = templateEntry.stream().collect(Collectors.groupingBy(item -> item.getString("childentity"), Collectors.toList()));
        String entityNumber = "";
        Iterator<Map.Entry<String, List<DynamicObject>>> iterator = roleIdAndParentsList.entrySet().iterator();
        while (iterator.hasNext()){
            Map<String, DynamicObject> fieldSet = new LinkedHashMap<>();
            Map.Entry<String, List<DynamicObject>> next = iterator.next();
            for (DynamicObject row : next.getValue()) {
                String attr = row.getString("fieldnumber");
                long pid = row.getLong("pid");
                //模板配置的导入字段 或 配置了默认值的
                if (pid != 0 && (row.getBoolean("isimport")
                        || (!row.getBoolean("isimport") && StringUtils.isNotBlank(row.getString("defvalprop"))))) {
                    fieldSet.put(attr, row);
                } else if (pid == 0) {
                    //根实体
                    entityNumber = attr;
                    entityFieldInfoMap.put(entityNumber, fieldSet);
                }
            }
        }
        return entityFieldInfoMap;
    }

    /**
     * Joins the two localized instruction lines with the platform line separator.
     */
    public static String getTplInstruction(){
        StringBuilder builder = new StringBuilder(ResManager.loadKDString("1.请将鼠标移到标题行查看字段录入要求；",HiesCommonRes.HIESUtil_8.resId(), "hrmp-hies-common"));
        builder.append(getSysLineSeparator());
        builder.append(ResManager.loadKDString("2.带星号（*）的字段为必录字段。", HiesCommonRes.HIESUtil_9.resId(), "hrmp-hies-common"));
        return builder.toString();
    }
    /**
     * Differs from getTplInstruction only in the second line's resource entry and its closing
     * punctuation.
     */
    public static String getTplInstruction2(){
        StringBuilder builder = new StringBuilder(ResManager.loadKDString("1.请将鼠标移到标题行查看字段录入要求；",HiesCommonRes.HIESUtil_8.resId(), "hrmp-hies-common"));
        builder.append(getSysLineSeparator());
        builder.append(ResManager.loadKDString("2.带星号（*）的字段为必录字段；",HiesCommonRes.HIESUtil_10.resId(), "hrmp-hies-common"));
        return builder.toString();
    }
    /**
     * Falls back to "\r\n" when the system property is missing or empty.
     */
    public static String getSysLineSeparator(){
        String lineSeparator = System.getProperty("line.separator");
        if(StringUtils.isEmpty(lineSeparator)){
            lineSeparator = "\r\n";
        }
        return lineSeparator;
    }

    /**
     * 针对 StackOverflowError 特殊处理：过滤条件过多时拆分为两半递归查询后合并结果
     */
    public static DataSet smartQueryF7(String baseDataEntityNum,Set<String> selectFields, QFilter[] qFilters, boolean isQueryProp, String logKey){
        DataSet resultDataSet = null;
        try {
            if(isQueryProp) {
                // qFilters must hold at least one filter; the size of its nested-condition list is
                // what the splitting below is based on.
                int size = qFilters[0].getNests(false).size();
                LOGGER.info(logKey + "_queryHrPersonF7_qFilters_size:{}",size);
                resultDataSet = queryHrPersonF7(baseDataEntityNum,selectFields,qFilters);
                // With more than 500 nests, an empty result is treated like the overflow case: the
                // thrown StackOverflowError sends control into the catch block, where the empty
                // result already stored stays as the base of the union. The check runs on a copy
                // so the returned DataSet is not consumed.
                if(size > 500){
                    DataSet tempDs = resultDataSet.copy();
                    if(!tempDs.hasNext()){
                        LOGGER.info("smartQueryF7_trigger_StackOverflowError");
                        throw new StackOverflowError();
                    }
                }
            }else{
                // On this path only fields that exist on the entity are selected, and the query
                // runs as a single DataSet.
                Set<String> collect = MethodUtil.filterNotExistField(selectFields,baseDataEntityNum);
                LOGGER.info(logKey + "_smartQueryF7_filterNotExistField_collect:{}",collect);

                resultDataSet =
                    new HRBaseServiceHelper(baseDataEntityNum).queryDataSet("ExistsValidator_validate()", String.join(",", collect), qFilters);
            }
        }catch (Throwable e){
            LOGGER.error("smartQueryF7_error.",e);
            // Rebuilds the first filter as a flat list: its own property, operator and value ORed
            // with the first nest, followed by every other nest as a separate filter.
            QFilter baseDataQf = qFilters[0];
            List<QFilter.QFilterNest> nests = baseDataQf.getNests(false);
            List<QFilter> tempList = new ArrayList<>(nests.size());
            // The first half keeps the base filter's own property, operator and value, ORed with
            // the first nest; the other nests are added as standalone filters and later ORed.
            QFilter firstQf = new QFilter(baseDataQf.getProperty(), baseDataQf.getCP(), baseDataQf.getValue());
            firstQf.or(nests.get(0).getFilter());
            tempList.add(firstQf);
            AtomicInteger index = new AtomicInteger(0);
            nests.forEach(qFilterNest -> {
                if(index.get() > 0){
                    tempList.add(qFilterNest.getFilter());
                }
                index.getAndIncrement();
            });
            LOGGER.info(logKey + "smartQueryF7_tempList.size=" + tempList.size());
            // Fewer than 100 nests is taken as too small to split, so the original error is
            // rethrown to the caller.
            if(nests.size() < 100){
                throw e;
            }else {
                // Each group from MethodUtil.averageAssign is ORed back into one filter. Its
                // sub-query may split again if it also fails.
                List<List<QFilter>> averageAssignList = MethodUtil.averageAssign(tempList, 2);
                for (List<QFilter> list:averageAssignList) {
                    QFilter newQFilter = null;
                    for(QFilter qf:list){
                        if(newQFilter == null){
                            newQFilter = qf;
                        }else {
                            newQFilter.or(qf);
                        }
                    }
                    // This overwrites slot 0 of the caller's array, so after the call the array
                    // holds the last group's filter rather than the original.
                    qFilters[0] = newQFilter;
                    MethodUtil.printQfilters(qFilters, logKey + "_smartQueryF7_exception_qFilters");
                    DataSet subDataSet = smartQueryF7(baseDataEntityNum, selectFields, qFilters, isQueryProp, logKey);
                    // The first successful sub-result becomes the result when nothing was stored
                    // before; every later one is unioned onto it.
                    if (resultDataSet == null) {
                        resultDataSet = subDataSet;
                    } else {
                        resultDataSet = resultDataSet.union(subDataSet);
                    }
                }
            }
        }

        return resultDataSet;
    }

    /**
     * For "hrpi_depempf7query", the two adminorg fields are added to the caller's own selectFields
     * set, so the set keeps them after the call. The query sorts on nothing.
     */
    private static DataSet queryHrPersonF7(String baseDataEntityNum, Set<String> selectFields, QFilter[] qFilters) {
        if("hrpi_depempf7query".equalsIgnoreCase(baseDataEntityNum)){
            selectFields.add("adminorg.id");
            selectFields.add("adminorg");
        }
        return
                new HRBaseServiceHelper(baseDataEntityNum).queryMultiEntityDataSet(String.join(",", selectFields), qFilters,
                        "",false,0,0);
    }

    /**
     * 以"^"结尾的描述，截取"^en_US"与其后第一个"^"之间的内容
     */
    public static String trimTplFieldEntitydescription(String entitydescription){
        // Only text ending in "^" is cut: "x^en_USName^" gives "Name". If "^en_US" is absent,
        // substringBetween returns null. Null, empty and text not ending in "^" come back
        // unchanged.
        if(StringUtils.isEmpty(entitydescription)){
            return entitydescription;
        }else{
            if(entitydescription.endsWith("^")){
                return StringUtils.substringBetween(entitydescription, "^en_US", "^");
            }
        }
        return entitydescription;
    }

}
