/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.list;

/** An entity joined into a query entity: its entity number (entityName). */
public class JoinEntity {

    private final String entityName;

    public JoinEntity(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
