/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One control of a form's design metadata (the "Ap" of a control): id, key, caption (name), the
 * id of the container it sits in (parentId), its position there (index), and its visibility: the
 * comma list of states it is shown in (visible, e.g. "new,edit,view") and an invisible flag.
 * FormMetadata keeps all controls of a form as one flat list linked by parentId.
 *
 * @param <T> the runtime control class the design control stands for
 */
public abstract class ControlAp<T> {

    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private int index;
    private String visible;
    private boolean invisible;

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

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    /**
     * The control's metadata as the client form receives it: a map with "id", "key", "type"
     * (the design class's simple name), "name", "parentId", "index", "visible", "invisible"; a
     * container adds "items" (its children's maps).
     */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", id);
        control.put("key", key);
        control.put("type", getClass().getSimpleName());
        control.put("name", name == null ? null : name.getLocaleValue());
        control.put("parentId", parentId);
        control.put("index", index);
        control.put("visible", visible);
        control.put("invisible", invisible);
        return control;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + key + "]";
    }
}
