/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.List;

/** One row of a {@link DataSet}; columns are read by name (as selected, e.g. "currency.id", or an alias). */
public class Row {

    private final List<String> columns;
    private final Object[] values;

    Row(List<String> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    public Object get(String column) {
        return values[index(column)];
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : v instanceof BigDecimal n ? n.toPlainString() : v.toString();
    }

    public Long getLong(String column) {
        Object v = get(column);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean b) {
            return b ? 1L : 0L;
        }
        return v instanceof Number n ? n.longValue() : Long.valueOf(v.toString().trim());
    }

    public Integer getInteger(String column) {
        Long v = getLong(column);
        return v == null ? null : v.intValue();
    }

    public Boolean getBoolean(String column) {
        Object v = get(column);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number n) {
            return n.doubleValue() != 0;
        }
        return v.toString().equals("1") || v.toString().equalsIgnoreCase("true");
    }

    public BigDecimal getBigDecimal(String column) {
        Object v = get(column);
        return v == null ? null : v instanceof BigDecimal n ? n : new BigDecimal(v.toString());
    }

    private int index(String column) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(column)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no column '" + column + "' in " + columns);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            text.append(i == 0 ? "" : ", ").append(columns.get(i)).append('=').append(values[i]);
        }
        return text.append('}').toString();
    }
}
