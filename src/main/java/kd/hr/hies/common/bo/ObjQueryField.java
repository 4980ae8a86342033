/*
 * Describes one selectable query field, adding a field number, preset flag, custom entity
 * configuration id, original localized name, owning entity id and entry and sub-entry flags to the
 * common query field type. The class only holds state: getters and setters pass values through
 * unchanged. toString prints the added fields first, then the inherited ones.
 */
package kd.hr.hies.common.bo;

import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class ObjQueryField extends QueryFieldCommonBo {

    private static final long serialVersionUID   = 9067032827719339607L;

    /**
     * 字段编码
     */
    private String            fieldNumber;

    /**
     * 是否为系统预设实体 true系统预设实体 false为业务实体
     */
    private Boolean           sysPresetFlag;

    /**
     * 自定义实体配置id
     */
    private String            virEntityCfgId;

    /**
     * 原字段名称
     */
    private LocaleString      oriFieldName;

    /**
     * 所属实体id
     */
    private String            entityId;

    /**
     * 是否为分录字段，false否
     */
    private Boolean           entryFieldFlag           = false;


    /**
     * 是否为子分录字段
     */
    private Boolean            subEntryFieldFlag       = false;

    public String getVirEntityCfgId() {
        return virEntityCfgId;
    }

    public void setVirEntityCfgId(String virEntityCfgId) {
        this.virEntityCfgId = virEntityCfgId;
    }

    /**
     * fieldNumber is kept apart from the inherited fieldAlias and fieldPath, and toString shows
     * all three.
     */
    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public Boolean getSysPresetFlag() {
        return sysPresetFlag;
    }

    /**
     * Unlike the two entry flags, sysPresetFlag has no default, so it stays null until this is
     * called. Unboxing it before then throws a NullPointerException.
     */
    public void setSysPresetFlag(Boolean sysPresetFlag) {
        this.sysPresetFlag = sysPresetFlag;

    }

    public LocaleString getOriFieldName() {
        return oriFieldName;
    }

    public void setOriFieldName(LocaleString oriFieldName) {
        this.oriFieldName = oriFieldName;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Boolean getEntryFieldFlag() {
        return entryFieldFlag;
    }

    /**
     * Both entry flags start as false but accept null here, and setting null removes that default
     * for the getter.
     */
    public void setEntryFieldFlag(Boolean entryFieldFlag) {
        this.entryFieldFlag = entryFieldFlag;
    }

    public Boolean getSubEntryFieldFlag() {
        return subEntryFieldFlag;
    }

    public void setSubEntryFieldFlag(Boolean subEntryFieldFlag) {
        this.subEntryFieldFlag = subEntryFieldFlag;
    }

    /**
     * String fields are quoted, while sysPresetFlag, oriFieldName, the entry flags, fieldName,
     * isVirtualEntityField and selectedField print bare. entityName here is the inherited field
     * and is separate from oriFieldName.
     */
    @Override
    public String toString() {
        return "ObjQueryField{" +
                "fieldNumber='" + fieldNumber + '\'' +
                ", sysPresetFlag=" + sysPresetFlag +
                ", virEntityCfgId='" + virEntityCfgId + '\'' +
                ", oriFieldName=" + oriFieldName +
                ", entityId='" + entityId + '\'' +
                ", entryFieldFlag=" + entryFieldFlag +
                ", subEntryFieldFlag=" + subEntryFieldFlag +
                ", id='" + id + '\'' +
                ", entityNumber='" + entityNumber + '\'' +
                ", entityName='" + entityName + '\'' +
                ", fieldName=" + fieldName +
                ", fieldAlias='" + fieldAlias + '\'' +
                ", fieldPath='" + fieldPath + '\'' +
                ", valueType='" + valueType + '\'' +
                ", complexType='" + complexType + '\'' +
                ", controlType='" + controlType + '\'' +
                ", data='" + data + '\'' +
                ", isVirtualEntityField=" + isVirtualEntityField +
                ", selectedField=" + selectedField +
                '}';
    }
}
