/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

/**
 * The type field of a multi-class base data field: it holds which base entity (of getBaseEntityIds()) a value refers to.
 */
public class ItemClassTypeProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private List<String> baseEntityIds = new ArrayList<>();

    public List<String> getBaseEntityIds() {
        return baseEntityIds;
    }
}
