/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;
import java.util.List;

/**
 * A node of the field chooser tree: an entity or entry node (field = false) with children, or a
 * field node with its alias, value type and complex type.
 */
public class SelectFieldTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String longName;
    private String number;
    private String entityAlias;
    private String fieldAlias;
    private String valueType;
    private String complexType;
    private boolean field;
    private List<SelectFieldTreeNode> children;

    public SelectFieldTreeNode() {
    }

    public SelectFieldTreeNode(String name, String longName, String number, String entityAlias, String fieldAlias,
                               boolean field, List<SelectFieldTreeNode> children) {
        this.name = name;
        this.longName = longName;
        this.number = number;
        this.entityAlias = entityAlias;
        this.fieldAlias = fieldAlias;
        this.field = field;
        this.children = children;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLongName() { return longName; }
    public void setLongName(String longName) { this.longName = longName; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getEntityAlias() { return entityAlias; }
    public void setEntityAlias(String entityAlias) { this.entityAlias = entityAlias; }
    public String getFieldAlias() { return fieldAlias; }
    public void setFieldAlias(String fieldAlias) { this.fieldAlias = fieldAlias; }
    public String getValueType() { return valueType; }
    public void setValueType(String valueType) { this.valueType = valueType; }
    public String getComplexType() { return complexType; }
    public void setComplexType(String complexType) { this.complexType = complexType; }
    public boolean getField() { return field; }
    public void setField(boolean field) { this.field = field; }
    public List<SelectFieldTreeNode> getChildren() { return children; }
    public void setChildren(List<SelectFieldTreeNode> children) { this.children = children; }
}
