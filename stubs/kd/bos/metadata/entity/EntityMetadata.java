/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Design metadata of an entity: id, number (key), model type (e.g. "BaseFormModel",
 * "BillFormModel", "QueryListModel"), parent entity id (an inherited template) and a flat list of
 * items: entity items (BaseEntity, QueryEntity) and fields (Field subclasses).
 */
public class EntityMetadata {

    private String id;
    private String key;
    private String modelType;
    private String parentId;
    private List<EntityItem<?>> items = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The entity number; when not set, the key of the first item (the root entity). */
    public String getKey() {
        if (key == null && !items.isEmpty()) {
            return items.get(0).getKey();
        }
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getModelType() {
        return modelType;
    }

    public String getParentId() {
        return parentId;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public void setItems(List<EntityItem<?>> items) {
        this.items = items;
    }
}
