/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form;

import java.util.Arrays;

/**
 * Client-side state of an entry grid: its selected rows. The project only reads it through
 * IClientViewProxy.getEntryState(key) and grid.getEntryState() and never names the type.
 */
public class EntryState {
    private int[] selectedRows = new int[0];
    private int focusRow = -1;

    public int[] getSelectedRows() {
        return Arrays.copyOf(selectedRows, selectedRows.length);
    }

    public void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows == null ? new int[0] : Arrays.copyOf(selectedRows, selectedRows.length);
        this.focusRow = this.selectedRows.length > 0 ? this.selectedRows[0] : -1;
    }

    /** Selects one row (and focuses it). */
    public void selectRow(int row) {
        this.selectedRows = new int[] {row};
        this.focusRow = row;
    }
}
