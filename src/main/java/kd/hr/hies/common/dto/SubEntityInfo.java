/*
 * Describes one sub-entity of an import template with four strings. There is no constructor beyond
 * the default and no validation, so every field is null until its setter runs and any string is
 * accepted.
 */
package kd.hr.hies.common.dto;

/**
 * 导入模板：子实体信息
 */
public class SubEntityInfo {
    private String rentity;
    private String entityuniqueval;
    /**
     * relationleftprop and relationrightprop are set independently; nothing here requires both to
     * be present together.
     */
    private String relationleftprop;
    private String relationrightprop;
    public String getRentity() {
        return rentity;
    }
    public void setRentity(String rentity) {
        this.rentity = rentity;
    }
    public String getEntityuniqueval() {
        return entityuniqueval;
    }
    public void setEntityuniqueval(String entityuniqueval) {
        this.entityuniqueval = entityuniqueval;
    }
    public String getRelationleftprop() {
        return relationleftprop;
    }
    public void setRelationleftprop(String relationleftprop) {
        this.relationleftprop = relationleftprop;
    }
    public String getRelationrightprop() {
        return relationrightprop;
    }
    public void setRelationrightprop(String relationrightprop) {
        this.relationrightprop = relationrightprop;
    }

}
