/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.control;

import java.util.LinkedHashSet;
import java.util.Set;

/** The grid of a tree entry (rows with id/pid): collapse state and expanded parent rows. */
public class TreeEntryGrid extends EntryGrid {

    private boolean collapse = true;
    private final Set<Integer> expandedRows = new LinkedHashSet<>();
    private int queryChildrenCount;

    public TreeEntryGrid() {
    }

    /** false shows the tree rows expanded. */
    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    /** Expands parent row {@code parentRow} and focuses row {@code row} under it. */
    public void focus(int parentRow, int row) {
        expandedRows.add(parentRow);
        setFocusRow(row);
    }

    /** Asks the client for the children rows of the tree; the stand-in keeps all rows in the model. */
    public void queryTreeNodeChildren() {
        // TODO behaviour: all rows already live in the data model; only the call is counted.
        queryChildrenCount++;
    }
}
