/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/**
 * Rows of a query with named columns. As on the platform, it is read once: a second {@link #iterator()}, or a
 * group-by's finish on a read set, fails; {@link #copy()} gives another data set over the same rows to read again.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<String> columns;
    private final List<Object[]> rows;
    private boolean consumed;

    /** Stand-in internal: a data set over the given columns and rows. */
    public DataSet(List<String> columns, List<Object[]> rows) {
        this.columns = List.copyOf(columns);
        this.rows = rows;
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public DataSet copy() {
        return new DataSet(columns, rows);
    }

    @Override
    public Iterator<Row> iterator() {
        if (consumed) {
            throw new IllegalStateException("DataSet has been consumed; copy() it to read it again");
        }
        consumed = true;
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new Row(columns, it.next());
            }
        };
    }

    @Override
    public void close() {
    }
}
