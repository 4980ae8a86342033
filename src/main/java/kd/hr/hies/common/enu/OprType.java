/*
 * The two operation types, import and export, each keyed by a lowercase value used as page and
 * stored text.
 */
package kd.hr.hies.common.enu;

import kd.hr.hies.common.constant.PageFieldKey;

public enum OprType implements PageFieldKey {
    IMPORT("import"),
    EXPORT("export");

    OprType(String value) {
        this.value = value;
    }

    private final String value;

    public String getValue() {
        return value;
    }

    public static String pageFieldKey() {
        return "oprtype";
    }

    /**
     * Unlike TaskResult.tranEnum, unknown or null text throws IllegalArgumentException instead of
     * returning null. Matching is case-sensitive, so "IMPORT" is rejected.
     */
    public static OprType tranEnum(String oprType) {
        if (IMPORT.getValue().equals(oprType)) {
            return IMPORT;
        } else if (EXPORT.getValue().equals(oprType)) {
            return EXPORT;
        }
        throw new IllegalArgumentException(
                String.format("oprType[%s] is err, please check!for details, please see kd.hr.impt.common.enu.OprType", oprType));
    }

    /**
     * Case-sensitive, and false for null.
     */
    public static boolean isExport(String opeType) {
        return EXPORT.getValue().equals(opeType);
    }
}
