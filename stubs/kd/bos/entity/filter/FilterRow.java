/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;

/** A parsed filter row: field, compare type, values, brackets and the logic joining it to the next row. */
public class FilterRow {

    private final MainEntityType mainType;
    private final FilterObject filterObject;
    private final FilterField filterField;
    private final String leftBracket;
    private final CompareType compareType;
    private final List<String> value;
    private final String rightBracket;
    private final LogicOperate logic;
    private boolean needParse = true;

    public FilterRow(MainEntityType mainType, FilterObject filterObject, FilterField filterField, String leftBracket,
            CompareType compareType, List<String> value, String rightBracket, LogicOperate logic) {
        this.mainType = mainType;
        this.filterObject = filterObject;
        this.filterField = filterField;
        this.leftBracket = leftBracket == null ? "" : leftBracket;
        this.compareType = compareType;
        this.value = value == null ? new ArrayList<>() : value;
        this.rightBracket = rightBracket == null ? "" : rightBracket;
        this.logic = logic == null ? LogicOperate.AND : logic;
    }

    public FilterField getFilterField() {
        return filterField;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public CompareType getCompareType() {
        return compareType;
    }

    public List<String> getValue() {
        return value;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public LogicOperate getLogic() {
        return logic;
    }

    public void setNeedParse(boolean needParse) {
        this.needParse = needParse;
    }
}
