/*
 * Carries one join relation between two entities, adding a custom entity configuration id to the
 * fields inherited from the common relation type. toString prints that id first, then the
 * inherited id, entity, join, condition, relation type and display name fields.
 */
package kd.hr.hies.common.bo;

import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;

public class ObjEntityRelation extends EntityRelationCommonBo {

    private static final long serialVersionUID = -27895854531205229L;


    private String virEntityCfgId;

    public String getVirEntityCfgId() {
        return virEntityCfgId;
    }

    public void setVirEntityCfgId(String virEntityCfgId) {
        this.virEntityCfgId = virEntityCfgId;
    }

    /**
     * The output starts with the literal SchObjEntityRelation. conditions and displayName print
     * without quotes, so their own toString text appears directly.
     */
    @Override
    public String toString() {
        return "SchObjEntityRelation{" +
                "virEntityCfgId='" + virEntityCfgId + '\'' +
                ", id='" + id + '\'' +
                ", entityId='" + entityId + '\'' +
                ", entityNumber='" + entityNumber + '\'' +
                ", entityAlias='" + entityAlias + '\'' +
                ", joinType='" + joinType + '\'' +
                ", joinEntityId='" + joinEntityId + '\'' +
                ", joinEntityNumber='" + joinEntityNumber + '\'' +
                ", joinEntityAlias='" + joinEntityAlias + '\'' +
                ", conditions=" + conditions +
                ", relationType='" + relationType + '\'' +
                ", displayName=" + displayName +
                '}';
    }
}
