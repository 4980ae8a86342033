/*
 * Describes a joined entity node in a tree, adding a localized name, the parent's long number, a
 * level, a custom entity configuration id and a preset flag to the common join entity type.
 * Equality adds only the parent long number and level to the parent's check. Two nodes that differ
 * only in name, configuration id or preset flag therefore compare equal and hash alike.
 */
package kd.hr.hies.common.bo;

import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;

public class ObjJoinEntity extends JoinEntityCommonBo {

    private static final long serialVersionUID = -4839942293896455317L;


    private LocaleString entityName;


    /**
     * 父节点 长编码
     */
    private String parentLongNumber;

    /**
     * 层级
     */
    private Integer level;

    /**
     * 自定义实体配置id
     */
    private String virEntityCfgId;

    /**
     * 是否为系统预设实体 true系统预设实体 false为业务实体
     */
    private Boolean sysPresetFlag = false;

    public String getVirEntityCfgId() {
        return virEntityCfgId;
    }

    public void setVirEntityCfgId(String virEntityCfgId) {
        this.virEntityCfgId = virEntityCfgId;
    }


    public String getParentLongNumber() {
        return parentLongNumber;
    }

    public void setParentLongNumber(String parentLongNumber) {
        this.parentLongNumber = parentLongNumber;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public LocaleString getEntityName() {
        return entityName;
    }

    public void setEntityName(LocaleString entityName) {
        this.entityName = entityName;
    }

    public Boolean getSysPresetFlag() {
        return sysPresetFlag;
    }

    /**
     * Accepts null, which replaces the default false, so callers of getSysPresetFlag must allow
     * for null.
     */
    public void setSysPresetFlag(Boolean sysPresetFlag) {
        this.sysPresetFlag = sysPresetFlag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means a subclass instance is never equal to an ObjJoinEntity, even
        // when all compared values match.
        if (o == null || getClass() != o.getClass()) return false;

        if (!super.equals(o)) {
            return false;
        }

        ObjJoinEntity that = (ObjJoinEntity) o;
        return Objects.equals(parentLongNumber, that.parentLongNumber) &&
                Objects.equals(level, that.level);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), parentLongNumber, level);
    }
}
