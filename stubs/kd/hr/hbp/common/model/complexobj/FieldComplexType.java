/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.model.complexobj;

/**
 * Complex type of a field: a normal value, or a reference to base data.
 */
public enum FieldComplexType {

    NORMAL("normal"),
    BASE_DATA("basedata");

    private final String value;

    FieldComplexType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
