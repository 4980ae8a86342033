/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.ext.hr.metadata.prop;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * An HR multi-select query reference property: a multi base-data property (its rows of type
 * itemType each hold one reference) over an HR query entity.
 */
public class MulQueryProp extends kd.bos.entity.property.MulBasedataProp implements IQueryProp {

    public MulQueryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    private String editSearchProp;

    /**
     * The property the F7 edit searches by; when none is set, the number property beside the
     * display property (getNumberKey(getDisplayProp())).
     */
    public String getEditSearchProp() {
        return editSearchProp != null ? editSearchProp : getNumberKey(getDisplayProp());
    }

    /**
     * The key of the number property that sits beside the given display property: the display
     * property's reference path with "number" as the last part, e.g. "person.name" gives
     * "person.number" and "name" gives "number".
     */
    public String getNumberKey(String displayProp) {
        if (displayProp == null || displayProp.isEmpty()) {
            return "number";
        }
        int dot = displayProp.lastIndexOf('.');
        return dot < 0 ? "number" : displayProp.substring(0, dot + 1) + "number";
    }
}
