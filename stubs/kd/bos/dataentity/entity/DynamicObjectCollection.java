/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Rows of one DynamicObjectType (an entry, or the result of a query); addNew() creates, adds
 * and returns a row of that type. Rows added get the collection's parent as their parent.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType dynamicObjectType;
    private Object parent;

    public DynamicObjectCollection() {
        super();
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        super();
        this.dynamicObjectType = dynamicObjectType;
        this.parent = parent;
    }

    /** The rows' type; for a collection made without one, the type of its first row. */
    public DynamicObjectType getDynamicObjectType() {
        if (dynamicObjectType == null && !isEmpty() && get(0) != null) {
            return get(0).getDynamicObjectType();
        }
        return dynamicObjectType;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** Creates a row of the collection's type (default values), adds it and returns it. */
    public DynamicObject addNew() {
        DynamicObjectType type = getDynamicObjectType();
        if (type == null) {
            throw new IllegalStateException("the collection has no row type, cannot add a new row");
        }
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row);
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            adopt(row);
        }
        return super.addAll(rows);
    }

    private void adopt(DynamicObject row) {
        if (row != null && parent != null && row.getParent() == null) {
            row.setParent(parent);
        }
    }
}
