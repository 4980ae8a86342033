/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One item of an entity's design metadata: an entity (main entity, entry) or a field. Items form a
 * flat list in EntityMetadata; parentId names the item that contains this one.
 *
 * @param <T> the runtime element this design item stands for (a property or an entity type)
 */
public abstract class EntityItem<T> {

    private String id;
    private String key;
    private LocaleString name;
    private String parentId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + key + "]";
    }
}
