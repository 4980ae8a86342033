/*
 * Names each format a basic-data value can take, with a lowercase code that getByCode looks up.
 */
package kd.hr.hies.common.enu;

/**
 * @ClassName BaseInfoFormatEnum
 * @Description  基础资料格式枚举
 **/
public enum BaseInfoFormatEnum {
    NUMBER("number"),
    NAME("name"),
    NUMBER_NAME("number_name"),
    ID("id");
    private String code;
    public String getCode() {
        return code;
    }

    BaseInfoFormatEnum(String code) {
        this.code = code;
    }


    /**
     * Case-sensitive: "number_name" gives NUMBER_NAME, "NUMBER" gives null, and a null code throws
     * NullPointerException.
     */
    public static BaseInfoFormatEnum getByCode(String code) {
        for (BaseInfoFormatEnum element : BaseInfoFormatEnum.values()) {
            if (code.equals(element.getCode())) {
                return element;
            }
        }
        return null;
    }
}
