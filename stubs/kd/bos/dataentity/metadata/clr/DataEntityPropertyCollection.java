/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The properties of an entity type, in declaration order, found by name with get(String).
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    public DataEntityPropertyCollection() {
        super();
    }

    public DataEntityPropertyCollection(Collection<? extends IDataEntityProperty> props) {
        super(props);
    }

    /**
     * The property with this name (exact match first, then ignoring case), or null.
     */
    public IDataEntityProperty get(String name) {
        if (name == null) {
            return null;
        }
        for (IDataEntityProperty p : this) {
            if (name.equals(p.getName())) {
                return p;
            }
        }
        for (IDataEntityProperty p : this) {
            if (name.equalsIgnoreCase(p.getName())) {
                return p;
            }
        }
        return null;
    }
}
