/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;

/** Description of a list column: its key and the field it shows; renders the column's value as text. */
public class AbstractColumnDesc {

    private String key;
    private String fieldName;
    private String displayProp = "name";

    public AbstractColumnDesc(String key) {
        this.key = key;
        this.fieldName = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * The value as the column shows it (for an export): a referenced row gives its display property (its
     * primary key when it has none); other values are given unchanged.
     */
    public Object getDesensitizeValue(String lang, DynamicObject row, Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            Object shown;
            try {
                shown = ref.get(displayProp);
            } catch (RuntimeException e) {
                shown = null;
            }
            return shown != null ? shown.toString() : ref.getPkValue();
        }
        return value;
    }
}
