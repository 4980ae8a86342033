/*
 * Role id with an organisation id and a flag for including sub-organisations; the boxed Long and
 * Boolean can be null, meaning not set.
 */
package kd.hr.hies.common.dto;

/**
 * 导入模板：适用角色及其组织
 */
public class RoleOrgInfo {
    private String roleId;
    private Long orgId;
    private Boolean isincludesuborg;
    public String getRoleId() {
        return roleId;
    }
    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }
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
