/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity;

/**
 * An entry of an entity: rows of this type belong to a row of the parent type.
 */
public class EntryType extends EntityType {

    private static final long serialVersionUID = 1L;

    public EntryType() {
        super();
    }

    public EntryType(String name) {
        super(name);
    }
}
