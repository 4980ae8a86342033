/*
 * Organization entry for a template's applicable scope: an org id and a Boolean flag for including
 * sub-organizations, both boxed so either can be null until set.
 */
package kd.hr.hies.common.dto;

/**
 * 导入模板：适用组织
 */
public class OrgInfo {
    private Long orgId;
    private Boolean isincludesuborg;
    public Long getOrgId() {
        return orgId;
    }
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
    public Boolean getIsincludesuborg() {
        return isincludesuborg;
    }
    public void setIsincludesuborg(Boolean isincludesuborg) {
        this.isincludesuborg = isincludesuborg;
    }
}
