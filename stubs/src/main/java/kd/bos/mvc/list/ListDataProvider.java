/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

/**
 * Reads the rows of a list: the stored records of the entity that pass the list's filters, in the
 * list's order. A plug-in may hand a list its own provider (a subclass) to change the rows.
 */
public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public void setEntityId(String entityId) { this.entityId = entityId; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }

    /** Records start..start+limit of the list (limit < 0: all). */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = new ArrayList<>(DataStore.select(entityId, qFilters.toArray(new QFilter[0])));
        Comparator<DynamicObject> order = comparator(orderBy);
        if (order != null) {
            rows.sort(order);
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        int end = limit < 0 ? rows.size() : Math.min(rows.size(), start + limit);
        for (int i = Math.max(0, start); i < end; i++) {
            result.add(rows.get(i));
        }
        return result;
    }

    /** "a desc, b" → compare by a descending, then b ascending (nulls first). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Comparator<DynamicObject> comparator(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return null;
        }
        Comparator<DynamicObject> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> c = (a, b) -> {
                Object x = sortValue(a, field);
                Object y = sortValue(b, field);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return x instanceof Comparable && x.getClass() == y.getClass()
                        ? ((Comparable) x).compareTo(y) : x.toString().compareTo(y.toString());
            };
            c = desc ? c.reversed() : c;
            result = result == null ? c : result.thenComparing(c);
        }
        return result;
    }

    private static Object sortValue(DynamicObject row, String field) {
        try {
            Object v = row.get(field);
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
