/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A relation between an entity and a joined entity of a complex object: join type and the join
 * conditions.
 */
public class EntityRelationCommonBo implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String id;
    protected String entityId;
    protected String entityNumber;
    protected String entityAlias;
    protected String joinType;
    protected String joinEntityId;
    protected String joinEntityNumber;
    protected String joinEntityAlias;
    protected List<JoinConditionBo> conditions;
    protected String relationType;
    protected LocaleString displayName;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getEntityAlias() { return entityAlias; }
    public void setEntityAlias(String entityAlias) { this.entityAlias = entityAlias; }
    public String getJoinType() { return joinType; }
    public void setJoinType(String joinType) { this.joinType = joinType; }
    public String getJoinEntityId() { return joinEntityId; }
    public void setJoinEntityId(String joinEntityId) { this.joinEntityId = joinEntityId; }
    public String getJoinEntityNumber() { return joinEntityNumber; }
    public void setJoinEntityNumber(String joinEntityNumber) { this.joinEntityNumber = joinEntityNumber; }
    public String getJoinEntityAlias() { return joinEntityAlias; }
    public void setJoinEntityAlias(String joinEntityAlias) { this.joinEntityAlias = joinEntityAlias; }
    public List<JoinConditionBo> getConditions() { return conditions; }
    public void setConditions(List<JoinConditionBo> conditions) { this.conditions = conditions; }
    public String getRelationType() { return relationType; }
    public LocaleString getDisplayName() { return displayName; }
}
