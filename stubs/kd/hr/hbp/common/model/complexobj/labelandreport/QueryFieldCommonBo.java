/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A field selected into a complex object: where it comes from (entity, alias, path), its value,
 * complex and control types, and for base data the referenced entity and its id type.
 */
public class QueryFieldCommonBo implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String id;
    protected String entityNumber;
    protected String entityName;
    protected LocaleString fieldName;
    protected String fieldAlias;
    protected String fieldPath;
    protected String valueType;
    protected String complexType;
    protected String controlType;
    protected String baseDataNum;
    protected String baseDataIdType;
    protected String data;
    protected boolean isVirtualEntityField;
    protected Boolean selectedField;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public LocaleString getFieldName() { return fieldName; }
    public void setFieldName(LocaleString fieldName) { this.fieldName = fieldName; }
    public String getFieldAlias() { return fieldAlias; }
    public void setFieldAlias(String fieldAlias) { this.fieldAlias = fieldAlias; }
    public String getFieldPath() { return fieldPath; }
    public void setFieldPath(String fieldPath) { this.fieldPath = fieldPath; }
    public String getValueType() { return valueType; }
    public void setValueType(String valueType) { this.valueType = valueType; }
    public String getComplexType() { return complexType; }
    public void setComplexType(String complexType) { this.complexType = complexType; }
    public String getControlType() { return controlType; }
    public void setControlType(String controlType) { this.controlType = controlType; }
    public String getBaseDataNum() { return baseDataNum; }
    public void setBaseDataNum(String baseDataNum) { this.baseDataNum = baseDataNum; }
    public String getBaseDataIdType() { return baseDataIdType; }
    public void setBaseDataIdType(String baseDataIdType) { this.baseDataIdType = baseDataIdType; }
    public String getData() { return data; }
    public boolean isVirtualEntityField() { return isVirtualEntityField; }
    public void setVirtualEntityField(boolean virtualEntityField) { this.isVirtualEntityField = virtualEntityField; }
    public Boolean getSelectedField() { return selectedField; }

    /** The key of this field in HR filter parameters: its alias. */
    public String getHRFilterParam() {
        return fieldAlias;
    }
}
