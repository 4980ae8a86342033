/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Values of many new entry rows at once: a list of field keys and, per row, one value per field
 * (in field order). Used with AbstractFormDataModel.batchCreateNewEntryRow.
 */
public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        if (fields != null) {
            this.fields.addAll(Arrays.asList(fields));
        }
    }

    /** Adds a field; values (if any) are its values in the rows 0..n-1 (rows are created as needed). */
    public void addField(String field, Object... values) {
        fields.add(field);
        int col = fields.size() - 1;
        for (int i = 0; i < rows.size(); i++) {
            rows.set(i, Arrays.copyOf(rows.get(i), fields.size()));
        }
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                while (rows.size() <= i) {
                    rows.add(new Object[fields.size()]);
                }
                rows.get(i)[col] = values[i];
            }
        }
    }

    /** Adds a row: one value per field, in field order. */
    public void addRow(Object... values) {
        Object[] row = new Object[Math.max(fields.size(), values == null ? 0 : values.length)];
        if (values != null) {
            System.arraycopy(values, 0, row, 0, values.length);
        }
        rows.add(row);
    }

    public List<String> getFields() {
        return Collections.unmodifiableList(fields);
    }

    public int getCount() {
        return rows.size();
    }

    /** Value of a field in a row (null if not given). */
    public Object getValue(String field, int row) {
        int col = fields.indexOf(field);
        if (col < 0 || row < 0 || row >= rows.size()) {
            return null;
        }
        Object[] values = rows.get(row);
        return col < values.length ? values[col] : null;
    }
}
