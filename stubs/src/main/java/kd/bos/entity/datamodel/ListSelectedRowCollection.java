/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;

/** Rows of a list (selected, or all). */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
    }

    public int[] getRowKeys() {
        return stream().mapToInt(ListSelectedRow::getRowKey).toArray();
    }
}
