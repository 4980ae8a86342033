/*
 * Mutable bean collecting a template's settings: identifying strings, string-typed options, a
 * nested entity-field map, sub-entity links, and the user ids, role ids, organizations and
 * role-organization entries it applies to. There is no declared constructor, so every field starts
 * null and is filled only through setters. Getters hand back the stored lists and maps themselves,
 * so whoever fills or reads this object shares them. It does not implement Serializable, unlike
 * AbstractEventArgs, CustomTabPage and FieldStyle.
 */
package kd.hr.hies.common.dto;

import java.util.List;
import java.util.Map;

public class DiaeTemplateInfo {
    private String number;
    private String name;
    private String tmpltype;
    private String entitytype;
    private String entity;
    private String instruction;
    private String importtype;
    /**
     * Options such as importtype and enabledowncond are kept as raw strings with no parsing or
     * validation here, so their allowed values depend on the code that fills this object.
     */
    private String enabledowncond;
    private String baseinfoformat;
    private String mainentityuniqueval;
    private String plugin;
    private String allocationpolicy;
    private String applyscope;
    /**
     * Three levels of String-keyed maps that end in untyped Object values; nothing guarantees a
     * key exists at any level, so readers should check each lookup before going deeper.
     */
    private Map<String, Map<String, Map<String, Object>>> entityFieldMap;
    /**
     * Each SubEntityInfo holds rentity, entityuniqueval and a relationleftprop/relationrightprop
     * pair.
     */
    private List<SubEntityInfo> subEntityInfoList;
    /**
     * User ids are held as Long while roleIds holds String ids, so the two lists are read and
     * built separately.
     */
    private List<Long> userIds;
    private List<String> roleIds;
    /**
     * Each OrgInfo pairs an org id with a boxed flag for including sub-organizations.
     */
    private List<OrgInfo> orgInfoList;
    private List<RoleOrgInfo> roleOrgInfoList;
    private String source;
    private String tplGenMode;// 模板生成来源
    private String metaVersion;

    public String getTplGenMode() {
        return tplGenMode;
    }

    public void setTplGenMode(String tplGenMode) {
        this.tplGenMode = tplGenMode;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTmpltype() {
        return tmpltype;
    }

    public void setTmpltype(String tmpltype) {
        this.tmpltype = tmpltype;
    }

    public String getEntitytype() {
        return entitytype;
    }

    public void setEntitytype(String entitytype) {
        this.entitytype = entitytype;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public String getImporttype() {
        return importtype;
    }

    public void setImporttype(String importtype) {
        this.importtype = importtype;
    }

    public String getEnabledowncond() {
        return enabledowncond;
    }

    public void setEnabledowncond(String enabledowncond) {
        this.enabledowncond = enabledowncond;
    }

    public String getBaseinfoformat() {
        return baseinfoformat;
    }

    public void setBaseinfoformat(String baseinfoformat) {
        this.baseinfoformat = baseinfoformat;
    }

    public String getMainentityuniqueval() {
        return mainentityuniqueval;
    }

    public void setMainentityuniqueval(String mainentityuniqueval) {
        this.mainentityuniqueval = mainentityuniqueval;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getAllocationpolicy() {
        return allocationpolicy;
    }

    public void setAllocationpolicy(String allocationpolicy) {
        this.allocationpolicy = allocationpolicy;
    }

    public String getApplyscope() {
        return applyscope;
    }

    public void setApplyscope(String applyscope) {
        this.applyscope = applyscope;
    }

    /**
     * Returns the stored map itself, so changes the caller makes to it alter this object's state.
     */
    public Map<String, Map<String, Map<String, Object>>> getEntityFieldMap() {
        return entityFieldMap;
    }

    public void setEntityFieldMap(Map<String, Map<String, Map<String, Object>>> entityFieldMap) {
        this.entityFieldMap = entityFieldMap;
    }

    public List<SubEntityInfo> getSubEntityInfoList() {
        return subEntityInfoList;
    }

    /**
     * Collection setters keep the caller's reference without copying or null checks; a null list
     * stays null rather than becoming empty.
     */
    public void setSubEntityInfoList(List<SubEntityInfo> subEntityInfoList) {
        this.subEntityInfoList = subEntityInfoList;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public List<String> getRoleIds() {
        return roleIds;
    }

    public void setRoleIds(List<String> roleIds) {
        this.roleIds = roleIds;
    }

    public List<OrgInfo> getOrgInfoList() {
        return orgInfoList;
    }

    public void setOrgInfoList(List<OrgInfo> orgInfoList) {
        this.orgInfoList = orgInfoList;
    }

    public List<RoleOrgInfo> getRoleOrgInfoList() {
        return roleOrgInfoList;
    }

    public void setRoleOrgInfoList(List<RoleOrgInfo> roleOrgInfoList) {
        this.roleOrgInfoList = roleOrgInfoList;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getMetaVersion() {
        return metaVersion;
    }

    public void setMetaVersion(String metaVersion) {
        this.metaVersion = metaVersion;
    }
}
