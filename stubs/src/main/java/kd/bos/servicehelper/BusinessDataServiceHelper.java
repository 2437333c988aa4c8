/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Loads full copies of stored records (all fields and entry rows, references as objects) whatever the select
 * fields name. Filters on entry fields pass a record when one of its rows passes; "cache" variants read the store
 * the same way.
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return load(entity, selectFields, filters, orderBy, -1);
    }

    /** At most {@code top} records (all when top &lt; 0), in the order of {@code orderBy}. */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = DataStore.type(entity);
        List<DataStore.Hit> hits = DataStore.hits(entity, filters, DataStore.orderPaths(orderBy));
        DataStore.sort(hits, type, orderBy);
        List<DynamicObject> out = new ArrayList<>();
        for (Map<String, Object> rec : DataStore.distinct(hits)) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            out.add(DataStore.build(entity, rec));
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = DataStore.find(type.getName(), pk);
            if (obj != null) {
                out.add(obj);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.find(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectFields, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, "", filters);
    }
}
