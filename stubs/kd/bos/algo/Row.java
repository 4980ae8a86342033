/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Locale;

/** One row of a DataSet: values by column index or by column name (case-insensitive). */
public class Row implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String[] fieldNames;
    private final Object[] values;

    public Row(String[] fieldNames, Object[] values) {
        this.fieldNames = fieldNames;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[indexOf(field)];
    }

    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : String.valueOf(v);
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : String.valueOf(v);
    }

    public Long getLong(String field) {
        return toLong(get(field));
    }

    private static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        return new BigDecimal(s).longValue();
    }

    private int indexOf(String field) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i] != null && fieldNames[i].equalsIgnoreCase(field)) {
                return i;
            }
        }
        // a dotted select such as "entity.number" may come back under its last segment
        String lower = field == null ? null : field.toLowerCase(Locale.ROOT);
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i] != null && lower != null && lower.endsWith("." + fieldNames[i].toLowerCase(Locale.ROOT))) {
                return i;
            }
        }
        throw new IllegalArgumentException("Field " + field + " not in row " + java.util.Arrays.toString(fieldNames));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < fieldNames.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(fieldNames[i]).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
