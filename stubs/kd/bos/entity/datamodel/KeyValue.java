/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.datamodel;

/** A key (field key of a list column). */
public class KeyValue {
    public String key;
}
