/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

/**
 * A field item of an entity's design metadata: key, id, name and parent (from EntityItem), whether
 * input is required, and its features (importable / exportable).
 *
 * @param <T> the runtime property class the field stands for
 */
public abstract class Field<T> extends EntityItem<T> {

    private boolean mustInput;
    private FieldFeatures features = new FieldFeatures();

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public FieldFeatures getFeatures() {
        return features;
    }

    public void setFeatures(FieldFeatures features) {
        this.features = features;
    }
}
