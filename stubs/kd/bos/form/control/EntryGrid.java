/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.control;

/** The grid of an entry: row selection (kept in its EntryState). */
public class EntryGrid extends AbstractGrid {

    public EntryGrid() {
    }

    public EntryGrid(String key) {
        super(key);
    }

    /** The selected row indexes (an empty array when none). */
    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    /** Selects only this row and focuses it. */
    public void selectRows(int row) {
        getEntryState().selectRow(row);
        setFocusRow(row);
    }

    /** Selects these rows and focuses {@code focusRow}. */
    public void selectRows(int[] rows, int focusRow) {
        getEntryState().setSelectedRows(rows);
        setFocusRow(focusRow);
    }
}
