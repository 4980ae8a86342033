/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

/**
 * Design metadata of a form: id, number (key), the id of its entity (entityId) and all its
 * controls as one flat list (items; the root FormAp first, the others linked by parentId).
 */
public class FormMetadata {

    private String id;
    private String key;
    private String entityId;
    private List<ControlAp<?>> items = new ArrayList<>();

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

    /** The id of the form's entity; when not set, the form's own id (form and entity share ids). */
    public String getEntityId() {
        return entityId == null ? id : entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setItems(List<ControlAp<?>> items) {
        this.items = items;
    }
}
