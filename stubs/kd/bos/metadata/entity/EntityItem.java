/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.entity;

/**
 * One item of an entity's design metadata: an entity (main entity, entry) or a field. Items form a
 * flat list in EntityMetadata.
 *
 * @param <T> the runtime element this design item stands for (a property or an entity type)
 */
public abstract class EntityItem<T> {

    private String id;
    private String key;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + key + "]";
    }
}
