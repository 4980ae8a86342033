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

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(String fieldName, String compareType, List<FilterValue> value) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        this.value = value == null ? new ArrayList<>() : value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value == null ? new ArrayList<>() : value;
    }

    public List<FilterValue> getBaseDataIds() {
        return baseDataIds;
    }

    public void setBaseDataIds(List<FilterValue> baseDataIds) {
        this.baseDataIds = baseDataIds == null ? new ArrayList<>() : baseDataIds;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
