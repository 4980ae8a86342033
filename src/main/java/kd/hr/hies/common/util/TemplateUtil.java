/*
 * Sets import and must-input flags and import descriptions on rows of a template configuration
 * model, and computes Excel row positions for entry groups. Marking a row must-input also marks it
 * imported, but clearing must-input leaves the import flag as it is. getEntryMaxRows groups the
 * treeentryentity rows by parent id into cumulative row counts, and computeRealRowNum looks up the
 * current row's parent in that map.
 */
package kd.hr.hies.common.util;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 业务相关的工具类
 */
public class TemplateUtil {

    public static void setIsImportTrue(IDataModel model, int row) {
        model.setValue("isimport", Boolean.TRUE, row);
    }

    public static void setIsImportFalse(IDataModel model, int row) {
        model.setValue("isimport", Boolean.FALSE, row);
    }

    public static void setIsImport(IDataModel model,Boolean isImport, int row) {
        if (isImport){
            TemplateUtil.setIsImportTrue(model, row);
        }else{
            TemplateUtil.setIsImportFalse(model, row);
        }
    }

    /**
     * A must-input field has to be imported, so the same row's isimport flag is set true as well.
     */
    public static void setIsMustInputTrue(IDataModel model, int row) {
        model.setValue("ismustinput", Boolean.TRUE, row);
        TemplateUtil.setIsImportTrue(model,row);
    }

    public static void setIsMustInputFalse(IDataModel model, int row) {
        model.setValue("ismustinput", Boolean.FALSE, row);
    }

    public static void setIsMustInput(IDataModel model, Boolean isImport, int row) {
        if (isImport){
            TemplateUtil.setIsMustInputTrue(model, row);
        }else{
            TemplateUtil.setIsMustInputFalse(model, row);
        }
    }

    /**
     * When the value resolves to a locale string, each language's text has the literal
     * four-character sequence backslash, r, backslash, n replaced by the system line separator
     * before it is stored; other values are stored unchanged.
     */
    public static void setImportDesc(IDataModel model, Object val, int row) {
        Object importDescRealVal = getImportDescRealVal(val);
        if (importDescRealVal instanceof ILocaleString){
            ILocaleString value = (ILocaleString)importDescRealVal;
            String sysLineSeparator = HIESUtil.getSysLineSeparator();
            value.forEach((key, val2) ->{
                val2 = val2.replace("\\r\\n", sysLineSeparator);
                value.setItem(key, val2);
            });
        }
        model.setValue("fieldimportdesc", importDescRealVal, row);
    }

    /**
     * Empty values come back as they are; a fastjson JSONObject is re-parsed from its JSON text
     * into a LocaleString, and any other value is returned unchanged.
     */
    public static Object getImportDescRealVal(Object val) {
        if (ObjectUtils.isEmpty(val)){
            return val;
        }
        if (val instanceof JSONObject){
            LocaleString localeString = JSONObject.parseObject(val.toString(), LocaleString.class);
            return localeString;
        }
        return val;
    }

    /**
     * 在填写导入数据模板，显示结果信息时，计算Excel中实际行数（包括抬头和子节点）
     * @param model 模板配置的datamodel
     * @param curDyn 当前行的dynamicobject
     * @return 在Excel这一条记录的行数
     */
    public static Integer computeRealRowNum(IDataModel model, DynamicObject curDyn) {
        // Yields null when the parent id is not a key of the map, such as root rows with pid "0"
        // or rows under the first row.
        LinkedHashMap<String, Integer> entryMaxRows = getEntryMaxRows(model);
        return entryMaxRows.get(curDyn.getString("pid"));
    }

    /**
     * Rows are grouped by pid in encounter order, and the groups under "0" and under the first
     * row's id are skipped. The counter starts at 1, and each remaining group adds its size plus
     * one, so each value is the group's cumulative last row. Example: group A with 2 rows, then
     * group B with 3, gives A = 1 + 3 = 4 and B = 4 + 4 = 8.
     */
    public static LinkedHashMap<String,Integer> getEntryMaxRows(IDataModel model) {
        DynamicObjectCollection entryEntityDyns = model.getEntryEntity("treeentryentity");
        if (CollectionUtils.isEmpty(entryEntityDyns)) {
            return new LinkedHashMap<>(0);
        }
        // 排序后第一行记录的id的值
        DynamicObject firstRowEntity = model.getEntryRowEntity("treeentryentity", 0);
        String firstRowField = firstRowEntity.getString("id");
        // 根据父id进行分组
        LinkedHashMap<String, List<DynamicObject>> entityMapDyns = entryEntityDyns.stream().collect(Collectors.groupingBy(item -> item.getString("pid"), LinkedHashMap::new, Collectors.toList()));

        int entryMaxNum = 1;
        LinkedHashMap<String,Integer> entityMapMaxRows = new LinkedHashMap<>(entityMapDyns.size());
        for (Map.Entry<String, List<DynamicObject>> entry : entityMapDyns.entrySet()) {
            String key = entry.getKey();
            // 这里剔除parent=0和预设行<自定义>
            if ("0".equals(key) || firstRowField.equals(key)) {
                continue;
            }
            int size = entry.getValue().size() + 1;
            entryMaxNum += size;
            entityMapMaxRows.put(key,entryMaxNum);
        }
        return entityMapMaxRows;
    }
}
