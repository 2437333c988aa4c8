/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Flat queries on the store. Select fields are comma separated paths ("id", "company", "bebank.country.id",
 * "entrys.isgeneratebill"), each optionally followed by an alias ("bebank.id beBankId"). A row has one column per
 * field, named by the alias or the path; base-data references give the referenced pk. When a selected field or a
 * the filters name an entry field, there is one row per entry row that passes them; an entry field named only in a
 * filter gives each record once.
 */
public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = run(entity, selectFields, filters, orderBy, names);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (int i = 0; i < names.size(); i++) {
            Class<?> type = Object.class;
            for (Object[] row : rows) {
                if (row[i] != null) {
                    type = row[i].getClass();
                    break;
                }
            }
            rowType.registerSimpleProperty(new DynamicProperty(names.get(i), type));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (Object[] row : rows) {
            DynamicObject obj = new DynamicObject(rowType);
            for (int i = 0; i < names.size(); i++) {
                obj.set(names.get(i), row[i]);
            }
            out.add(obj);
        }
        return out;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, Object pk) {
        return DataStore.record(entity, pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = run(entity, selectFields, filters, orderBy, names);
        return new DataSet(names, rows);
    }

    /** The rows of a query (one value per select field); fills {@code names} with the column names. */
    private static List<Object[]> run(String entity, String selectFields, QFilter[] filters, String orderBy,
            List<String> names) {
        List<String> paths = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                paths.add(parts[0]);
                names.add(parts[parts.length - 1]);
            }
        }
        List<String> used = new ArrayList<>(paths);
        used.addAll(DataStore.orderPaths(orderBy));
        MainEntityType type = DataStore.type(entity);
        List<DataStore.Hit> hits = DataStore.hits(entity, filters, used);
        if (DataStore.entryNames(type, used).isEmpty()) {
            // no entry field selected: each record once, whatever its entry rows that pass the filter
            Set<Map<String, Object>> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            hits.removeIf(hit -> !seen.add(hit.rec()));
        }
        DataStore.sort(hits, type, orderBy);
        List<Object[]> rows = new ArrayList<>();
        for (DataStore.Hit hit : hits) {
            Object[] row = new Object[paths.size()];
            for (int i = 0; i < row.length; i++) {
                Object v = DataStore.first(type, hit, paths.get(i));
                row[i] = v instanceof Date d ? new Date(d.getTime()) : v;
            }
            rows.add(row);
        }
        return rows;
    }
}
