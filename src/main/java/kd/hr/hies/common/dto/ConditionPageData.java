/*
 * Plain holder for a condition page setup: the template scope, the custom factor page key chosen
 * for that scope, and a map from the selected entity's fields to their aliases.
 */
package kd.hr.hies.common.dto;

import java.util.Map;

public class ConditionPageData {
    private String tplScope;// 模板范围
    private String customPageVal;// 不同模板下自定义 因子页key
    private Map<String, String> condFieldMap;// 选中的实体的字段和别名

    public ConditionPageData() {

    }

    /**
     * Keeps the caller's map reference, so changes made to it afterwards are visible through
     * getCondFieldMap.
     */
    public ConditionPageData(String tplScope, String customPageVal, Map<String, String> condFieldMap) {
        this.tplScope = tplScope;
        this.customPageVal = customPageVal;
        this.condFieldMap = condFieldMap;
    }

    public String getTplScope() {
        return tplScope;
    }

    public void setTplScope(String tplScope) {
        this.tplScope = tplScope;
    }

    public Map<String, String> getCondFieldMap() {
        return condFieldMap;
    }

    public void setCondFieldMap(Map<String, String> condFieldMap) {
        this.condFieldMap = condFieldMap;
    }

    public String getCustomPageVal() {
        return customPageVal;
    }

    public void setCustomPageVal(String customPageVal) {
        this.customPageVal = customPageVal;
    }
}
