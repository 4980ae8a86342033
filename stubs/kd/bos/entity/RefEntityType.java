/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity;

/**
 * A reference type standing for another entity (named by its entity type id) in a reference
 * property, carrying only the referenced properties.
 */
public class RefEntityType extends EntityType {

    private static final long serialVersionUID = 1L;

    private String entityTypeId;

    public RefEntityType() {
        super();
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }
}
