/*
 * Import and export template types; each code equals its constant name, e.g. IMPT has code "IMPT".
 */
package kd.hr.hies.common.enu;

/**
 * @ClassName TemplateTypeEnum
 * @Description  模板类型枚举
 **/
public enum TemplateTypeEnum {

    IMPT("IMPT"),
    EXPT("EXPT");

    private final String code;
    public String getCode() {
        return code;
    }

    TemplateTypeEnum(String code) {
        this.code = code;
    }
}
