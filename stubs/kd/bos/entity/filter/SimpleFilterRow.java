/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored filter row: field name, compare type id, brackets, values (and resolved base-data ids), the logic
 * joining it to the next row ("0"/"AND" or "1"/"OR") and, optionally, the entity the field belongs to.
 */
public class SimpleFilterRow {

    private String fieldName;
    private String compareType;
    private String leftBracket = "";
    private String rightBracket = "";
    private List<FilterValue> value = new ArrayList<>();
    private List<FilterValue> baseDataIds = new ArrayList<>();
    private String logic = "0";
    private String entityNumber;

    public String getFieldName() {
        return fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public List<FilterValue> getBaseDataIds() {
        return baseDataIds;
    }

    public String getLogic() {
        return logic;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
