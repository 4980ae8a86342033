/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.model.complexobj;

/**
 * Value types of fields in the complex-object (label and report) model. The key is the short,
 * lower-case name that field trees and query fields store as their valueType.
 */
public enum DataTypeEnum {

    STRING("string"),
    LOCALESTRING("localestring"),
    LONG("long"),
    INTEGER("integer"),
    BIGDECIMAL("bigdecimal"),
    BOOLEAN("boolean"),
    DATETIME("datetime");

    private final String dataTypeKey;

    DataTypeEnum(String dataTypeKey) {
        this.dataTypeKey = dataTypeKey;
    }

    public String getDataTypeKey() {
        return dataTypeKey;
    }

    /** The type whose key (or name) equals the text, ignoring case; null when none does. */
    public static DataTypeEnum of(String key) {
        if (key == null) {
            return null;
        }
        for (DataTypeEnum value : values()) {
            if (value.dataTypeKey.equalsIgnoreCase(key) || value.name().equalsIgnoreCase(key)) {
                return value;
            }
        }
        return null;
    }
}
