/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/**
 * Rows of a query with named columns. It can be read more than once: every {@link #iterator()} starts from the
 * first row.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<String> columns;
    private final List<Object[]> rows;

    /** Stand-in internal: a data set over the given columns and rows. */
    public DataSet(List<String> columns, List<Object[]> rows) {
        this.columns = List.copyOf(columns);
        this.rows = rows;
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    @Override
    public Iterator<Row> iterator() {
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
