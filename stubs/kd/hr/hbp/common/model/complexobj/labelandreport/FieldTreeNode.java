/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A node of an entity's field tree in the complex-object designer: an entity, entry or subentry
 * node (field = false) with its field nodes as children, or a field node (field = true).
 */
public class FieldTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Field number (property name, "x.id" for base data) or, for an entity/entry node, its alias. */
    private String number;
    private String title;
    private LocaleString name;
    private String originalName;
    private String entityName;
    private String entityNumber;
    private String fieldAlias;
    private String fieldPath;
    private String valueType;
    private String complexType;
    private String baseDataNum;
    private String baseDataIdType;
    private String enumEntityNum;
    private String controlProp;
    private String entryAlias;
    private boolean field;
    private Boolean selected = Boolean.FALSE;
    private Boolean disabled = Boolean.FALSE;
    private Boolean labelIgnore = Boolean.FALSE;
    private Boolean entryField = Boolean.FALSE;
    private Boolean subEntryField = Boolean.FALSE;
    private List<FieldTreeNode> children = new ArrayList<>();

    public FieldTreeNode() {
    }

    /**
     * An entity, entry or subentry node: its title is the display name followed by the suffix,
     * its number the given alias.
     */
    public FieldTreeNode(LocaleString displayName, String suffix, String number, boolean entryField,
                         boolean subEntryField) {
        String text = displayName == null ? "" : String.valueOf(displayName.getLocaleValue());
        this.name = displayName;
        this.originalName = text;
        this.title = suffix == null ? text : text + suffix;
        this.number = number;
        this.field = false;
        this.entryField = entryField;
        this.subEntryField = subEntryField;
    }

    /** A field node. */
    public FieldTreeNode(String entityName, String entityNumber, LocaleString displayName, String number,
                         String fieldAlias, String fieldPath, String valueType, Boolean entryField,
                         Boolean subEntryField, String entryAlias) {
        this.entityName = entityName;
        this.entityNumber = entityNumber;
        this.name = displayName;
        this.originalName = displayName == null ? null : displayName.getLocaleValue();
        this.title = this.originalName;
        this.number = number;
        this.fieldAlias = fieldAlias;
        this.fieldPath = fieldPath;
        this.valueType = valueType;
        this.entryField = entryField;
        this.subEntryField = subEntryField;
        this.entryAlias = entryAlias;
        this.field = true;
    }

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getOriginalName() { return originalName; }
    public void setOriginalName(String originalName) { this.originalName = originalName; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getFieldAlias() { return fieldAlias; }
    public void setFieldAlias(String fieldAlias) { this.fieldAlias = fieldAlias; }
    public String getFieldPath() { return fieldPath; }
    public void setFieldPath(String fieldPath) { this.fieldPath = fieldPath; }
    public String getValueType() { return valueType; }
    public void setValueType(String valueType) { this.valueType = valueType; }
    public String getComplexType() { return complexType; }
    public void setComplexType(String complexType) { this.complexType = complexType; }
    public String getBaseDataNum() { return baseDataNum; }
    public void setBaseDataNum(String baseDataNum) { this.baseDataNum = baseDataNum; }
    public String getBaseDataIdType() { return baseDataIdType; }
    public void setBaseDataIdType(String baseDataIdType) { this.baseDataIdType = baseDataIdType; }
    public String getEnumEntityNum() { return enumEntityNum; }
    public void setEnumEntityNum(String enumEntityNum) { this.enumEntityNum = enumEntityNum; }
    public String getControlProp() { return controlProp; }
    public void setControlProp(String controlProp) { this.controlProp = controlProp; }
    public String getEntryAlias() { return entryAlias; }
    public void setEntryAlias(String entryAlias) { this.entryAlias = entryAlias; }
    public boolean getField() { return field; }
    public void setField(boolean field) { this.field = field; }
    public Boolean getSelected() { return selected; }
    public void setSelected(Boolean selected) { this.selected = selected; }
    public Boolean getDisabled() { return disabled; }
    public void setDisabled(Boolean disabled) { this.disabled = disabled; }
    public Boolean getLabelIgnore() { return labelIgnore; }
    public void setLabelIgnore(Boolean labelIgnore) { this.labelIgnore = labelIgnore; }
    public Boolean getEntryField() { return entryField; }
    public void setEntryField(Boolean entryField) { this.entryField = entryField; }
    public Boolean getSubEntryField() { return subEntryField; }
    public void setSubEntryField(Boolean subEntryField) { this.subEntryField = subEntryField; }
    public List<FieldTreeNode> getChildren() { return children; }
    public void setChildren(List<FieldTreeNode> children) { this.children = children; }
}
