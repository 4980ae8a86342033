/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.business.service.formula.entity.item;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the function list: a group (with its functions as children) or a function, with
 * its description and the full text inserted into an expression (e.g. "IF( , , )").
 */
public class FunctionItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String funcDescription;
    private String funcFullName;
    private List<FunctionItem> children = new ArrayList<>();

    public FunctionItem() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getFuncDescription() { return funcDescription; }
    public void setFuncDescription(String funcDescription) { this.funcDescription = funcDescription; }
    public String getFuncFullName() { return funcFullName; }
    public void setFuncFullName(String funcFullName) { this.funcFullName = funcFullName; }
    public List<FunctionItem> getChildren() { return children; }
    public void setChildren(List<FunctionItem> children) { this.children = children; }
}
