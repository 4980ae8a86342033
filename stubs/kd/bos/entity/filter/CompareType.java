/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.filter;

/**
 * A compare type of the filter: id, name, the SQL-like operator (=, <>, >, >=, <, <=, IN, Not IN, LIKE,
 * BETWEEN), a value keyword (e.g. ISNULL / ISNOTNULL for the input-free null tests), whether it needs input
 * values, and an optional class name of a special handler.
 */
public class CompareType {

    private String id;
    private String name;
    private String operate;
    private String value;
    private boolean needInput = true;
    private String className;

    public CompareType(String id, String name, String operate, String value, boolean needInput) {
        this.id = id;
        this.name = name;
        this.operate = operate;
        this.value = value;
        this.needInput = needInput;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOperate() {
        return operate;
    }

    public String getValue() {
        return value;
    }

    public boolean isNeedInput() {
        return needInput;
    }

    /** A range test taking two values. */
    public boolean isBetween() {
        return "BETWEEN".equalsIgnoreCase(operate);
    }

    public String getClassName() {
        return className;
    }

    @Override
    public String toString() {
        return "CompareType{id=" + id + ", operate=" + operate + ", value=" + value + "}";
    }
}
