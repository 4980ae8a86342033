/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.list;

/** An entity joined into a query entity: its entity number (entityName) and its alias in the query. */
public class JoinEntity {

    private String entityName;
    private String alias;

    public JoinEntity() {
    }

    public JoinEntity(String entityName, String alias) {
        this.entityName = entityName;
        this.alias = alias;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
