/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A group-by being built on a {@link DataSet}: {@link #count()} adds an Integer column "count", {@link #sum(String)}
 * a BigDecimal column named as the summed field; {@link #finish()} gives one row per group (key columns first, in
 * the order the groups first appear).
 */
public class GroupbyDataSet {

    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet count() {
        aggregates.add(new String[] {"count", "count"});
        return this;
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add(new String[] {"sum", field});
        return this;
    }

    public DataSet finish() {
        List<String> columns = new ArrayList<>(Arrays.asList(keys));
        for (String[] aggregate : aggregates) {
            columns.add(aggregate[1]);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Row row : source) {
            List<Object> key = new ArrayList<>();
            for (String k : keys) {
                key.add(row.get(k));
            }
            Object[] out = groups.computeIfAbsent(key, k -> start(k));
            for (int i = 0; i < aggregates.size(); i++) {
                int at = keys.length + i;
                if (aggregates.get(i)[0].equals("count")) {
                    out[at] = (Integer) out[at] + 1;
                } else if (row.get(aggregates.get(i)[1]) != null) {
                    out[at] = ((BigDecimal) out[at]).add(row.getBigDecimal(aggregates.get(i)[1]));
                }
            }
        }
        return new DataSet(columns, new ArrayList<>(groups.values()));
    }

    private Object[] start(List<Object> key) {
        Object[] out = new Object[keys.length + aggregates.size()];
        for (int i = 0; i < key.size(); i++) {
            out[i] = key.get(i);
        }
        for (int i = 0; i < aggregates.size(); i++) {
            out[keys.length + i] = aggregates.get(i)[0].equals("count") ? (Object) 0 : BigDecimal.ZERO;
        }
        return out;
    }
}
