/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.model.complexobj;

/**
 * Kind of edit control that shows a field, derived from its property kind.
 */
public enum FieldControlType {

    TEXT("text"),
    BASE_DATA("basedata"),
    COMBO("combo"),
    DATE("date"),
    NUMBER("number"),
    CHECKBOX("checkbox");

    private final String value;

    FieldControlType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
