/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;
import java.util.Objects;

/**
 * An entity taking part in a complex object: its place in the join tree (longNumber, index), its
 * number and alias, its type ("main" or "sub") and the relation that joins it.
 */
public class JoinEntityCommonBo implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String id;
    protected String type;
    protected String longNumber;
    protected String entityNumber;
    protected String entityAlias;
    protected EntityRelationCommonBo entityRelation;
    protected Integer index;
    protected String displayName;
    protected boolean virtualEntity;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getLongNumber() { return longNumber; }
    public void setLongNumber(String longNumber) { this.longNumber = longNumber; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getEntityAlias() { return entityAlias; }
    public void setEntityAlias(String entityAlias) { this.entityAlias = entityAlias; }
    public EntityRelationCommonBo getEntityRelation() { return entityRelation; }
    public void setEntityRelation(EntityRelationCommonBo entityRelation) { this.entityRelation = entityRelation; }
    public Integer getIndex() { return index; }
    public void setIndex(Integer index) { this.index = index; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public boolean getVirtualEntity() { return virtualEntity; }
    public void setVirtualEntity(boolean virtualEntity) { this.virtualEntity = virtualEntity; }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        JoinEntityCommonBo that = (JoinEntityCommonBo) o;
        return virtualEntity == that.virtualEntity && Objects.equals(id, that.id) && Objects.equals(type, that.type)
                && Objects.equals(longNumber, that.longNumber) && Objects.equals(entityNumber, that.entityNumber)
                && Objects.equals(entityAlias, that.entityAlias) && Objects.equals(index, that.index);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type, longNumber, entityNumber, entityAlias, index, virtualEntity);
    }
}
