/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.datamodel;

/** A key (field key of a list column) and its value. */
public class KeyValue {
    public String key;
    public Object value;

    public KeyValue() {
    }

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
