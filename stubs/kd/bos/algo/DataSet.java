/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Rows of a query read once from the front: hasNext()/next(), or a for-each loop. The rows are
 * held in memory; copy() gives an independent reader of the rows not yet read.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final String[] fieldNames;
    private final List<Object[]> rows;
    private int position;

    public DataSet(String[] fieldNames, List<Object[]> rows) {
        this.fieldNames = fieldNames == null ? new String[0] : fieldNames;
        this.rows = rows == null ? new ArrayList<Object[]>() : rows;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(fieldNames, rows.get(position++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** A new data set over the rows not yet read; reading it does not advance this one. */
    public DataSet copy() {
        return new DataSet(fieldNames, new ArrayList<>(rows.subList(position, rows.size())));
    }

    /** The unread rows of this data set followed by those of the other (column names of this one). */
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows.subList(position, rows.size()));
        if (other != null) {
            all.addAll(other.rows.subList(other.position, other.rows.size()));
        }
        position = rows.size();
        if (other != null) {
            other.position = other.rows.size();
        }
        return new DataSet(fieldNames, all);
    }

    @Override
    public void close() {
        position = rows.size();
    }
}
