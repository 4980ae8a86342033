/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * A simple field of an entity: a value in one column, with the must-input, exportable and
 * system field flags.
 */
public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {

    private static final long serialVersionUID = 1L;

    private boolean mustInput;
    private boolean exportable = true;
    private boolean sysField;

    public FieldProp() {
        super();
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public boolean isExportable() {
        return exportable;
    }

    @Override
    public boolean isSysField() {
        return sysField;
    }
}
