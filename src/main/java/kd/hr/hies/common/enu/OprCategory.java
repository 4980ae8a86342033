/*
 * Lists the operation categories: four for imports (new, update, delete, incremental) and four for
 * exports (list page, selected rows, export template, import template), each keyed by a lowercase
 * value. tranEnum looks values up in a map built once from those values and fails on unknown text.
 * The is-methods test a raw string without throwing.
 */
package kd.hr.hies.common.enu;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.hr.hbp.common.util.HRAssert;
import kd.hr.hies.common.constant.PageFieldKey;

public enum OprCategory implements PageFieldKey {
    NEW("new"), //新增（主数据）
    UPDATE("update"),//修改（主数据）
    DELETE("delete"),//删除（主数据）
    UPDATE_AND_NEW("updateandnew"),//增量（新增、修改）
    EXPORT_FROM_LIST("export_from_list"),//列表当页
    EXPORT_FROM_SELECTLIST("export_from_selectlist"),//列表所选
    EXPORT_FROM_EXPTTPL("export_from_expttpl"),//按导出模板
    EXPORT_FROM_IMPTTPL("export_from_impttpl");//按导入模板

    OprCategory(String value) {
        this.value = value;
    }

    private final String value;

    public String getValue() {
        return value;
    }

    /**
     * Keys are the value strings, which must stay distinct: Collectors.toMap throws
     * IllegalStateException on a duplicate, which fails class initialization.
     */
    private static final Map<String, OprCategory> cache = Arrays.stream(OprCategory.values())
            .collect(Collectors.toMap(OprCategory::getValue, Function.identity()));

    public static String pageFieldKey() {
        return "oprcategory";
    }

    /**
     * Exact match on the map key, so "UPDATEANDNEW" fails the HRAssert.notNull check even though
     * isUpdateAndNew would accept it.
     */
    public static OprCategory tranEnum(String type) {
        OprCategory oprCategory =cache.get(type);
        HRAssert.notNull(oprCategory,
                   String.format("type[%s] is err, please check!for details, please see kd.hr.impt.common.enu.OprCategory", type));
        return oprCategory;
    }

    /**
     * Case-insensitive and null-tolerant, like the checks below: "NEW" returns true and null
     * returns false.
     */
    public static boolean isNew(String oprCategory) {
        return NEW.getValue().equalsIgnoreCase(oprCategory);
    }

    public static boolean isUpdate(String oprCategory) {
        return UPDATE.getValue().equalsIgnoreCase(oprCategory);
    }

    public static boolean isDelete(String oprCategory) {
        return DELETE.getValue().equalsIgnoreCase(oprCategory);
    }

    public static boolean isUpdateAndNew(String oprCategory) {
        return UPDATE_AND_NEW.getValue().equalsIgnoreCase(oprCategory);
    }

    public static boolean isExportByExptpl(String oprCategory){
        return EXPORT_FROM_EXPTTPL.getValue().equalsIgnoreCase(oprCategory);
    }

    public static boolean isExportByImptpl(String oprCategory){
        return EXPORT_FROM_IMPTTPL.getValue().equalsIgnoreCase(oprCategory);
    }

    public static boolean isExportByList(String oprCategory){
        return EXPORT_FROM_LIST.getValue().equalsIgnoreCase(oprCategory);
    }
}
