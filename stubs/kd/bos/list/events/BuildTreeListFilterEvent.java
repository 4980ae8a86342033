/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * A node of a tree list was chosen: plug-ins build the list filter for it with addQFilter. Cancel means the
 * default node filter is not applied (only the added filters are).
 */
public class BuildTreeListFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object nodeId;
    private final List<QFilter> qFilters = new ArrayList<>();
    private boolean cancel;

    public BuildTreeListFilterEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    /** Adds a filter; a null filter is ignored. */
    public void addQFilter(QFilter filter) {
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
