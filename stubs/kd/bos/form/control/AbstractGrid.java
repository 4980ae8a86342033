/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.EntryState;

/**
 * Base of grid controls: the selection state (shared with IClientViewProxy.getEntryState), the
 * focused cell, per-row hidden operation items and the cell
 * styles the code sets.
 */
public class AbstractGrid extends Control {

    private final EntryState entryState = new EntryState();
    private int focusRow = -1;
    private String focusFieldKey;
    private List<CellStyle> cellStyles = new ArrayList<>();
    /** operation column key -> row -> hidden item keys */
    private final Map<String, Map<Integer, List<String>>> hiddenOperateItems = new HashMap<>();

    public AbstractGrid() {
    }

    public AbstractGrid(String key) {
        super(key);
    }

    public EntryState getEntryState() {
        return entryState;
    }

    /** Focuses the cell of column {@code fieldKey} in row {@code row}. */
    public void focusCell(int row, String fieldKey) {
        this.focusRow = row;
        this.focusFieldKey = fieldKey;
    }

    protected void setFocusRow(int row) {
        this.focusRow = row;
    }

    /** Hides the given items of operation column {@code operationColumnKey} in row {@code row}. */
    public void hideOperateItems(String operationColumnKey, int row, List<String> itemKeys) {
        Map<Integer, List<String>> byRow = hiddenOperateItems.get(operationColumnKey);
        if (byRow == null) {
            byRow = new HashMap<>();
            hiddenOperateItems.put(operationColumnKey, byRow);
        }
        byRow.put(row, itemKeys == null ? new ArrayList<>() : new ArrayList<>(itemKeys));
    }

    /** Replaces the cell styles of the grid with this list. */
    public void setCellStyle(List<CellStyle> styles) {
        // In this stub the styles stay on the grid object; the platform also sends them to the
        // client.
        this.cellStyles = styles == null ? new ArrayList<>() : new ArrayList<>(styles);
    }
}
