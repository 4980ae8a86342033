/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;

/**
 * One join condition of an entity relation: left property, comparison, and either a right
 * property (rightPropType "field") or a literal right value, joined to the next condition by
 * logicType.
 */
public class JoinConditionBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String leftProp;
    private String compareType;
    private String rightProp;
    private String rightPropType;
    private String rightPropVal;
    private String logicType;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getLeftProp() { return leftProp; }
    public void setLeftProp(String leftProp) { this.leftProp = leftProp; }
    public String getCompareType() { return compareType; }
    public void setCompareType(String compareType) { this.compareType = compareType; }
    public String getRightProp() { return rightProp; }
    public void setRightProp(String rightProp) { this.rightProp = rightProp; }
    public String getRightPropType() { return rightPropType; }
    public void setRightPropType(String rightPropType) { this.rightPropType = rightPropType; }
    public String getRightPropVal() { return rightPropVal; }
    public void setRightPropVal(String rightPropVal) { this.rightPropVal = rightPropVal; }
    public String getLogicType() { return logicType; }
    public void setLogicType(String logicType) { this.logicType = logicType; }

    @Override
    public String toString() {
        return "JoinConditionBo{id='" + id + "', leftProp='" + leftProp + "', compareType='" + compareType
                + "', rightProp='" + rightProp + "', rightPropType='" + rightPropType + "', rightPropVal='"
                + rightPropVal + "', logicType='" + logicType + "'}";
    }
}
