/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity;

import java.io.Serializable;

/**
 * How an entity's data permission is controlled: the data dimension field and whether
 * function permission is checked.
 */
public class PermissionControlType implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dataDimensionField;
    private boolean controlFunction;

    public String getDataDimensionField() {
        return dataDimensionField;
    }

    public boolean isControlFunction() {
        return controlFunction;
    }
}
