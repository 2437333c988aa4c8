/* Stand-in of the shared treasury helpers (kd.tmc.fbp) for running the fca plug-ins; not the real API. */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Loads and queries of the treasury plug-ins, on top of the platform's data services. */
public class TmcDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectFields, filters);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entity, selectFields, filters, orderBy);
    }

    /** The first {@code top} objects in the given order. */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] all = load(entity, selectFields, filters, orderBy);
        return all.length <= top ? all : Arrays.copyOf(all, top);
    }

    /** Matching objects keyed by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, selectFields, filters)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    /** The whole object with this primary key, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /** The object with this primary key, with the given fields, or null. */
    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        if (pk == null) {
            return null;
        }
        return loadSingle(entity, selectFields, new QFilter[]{new QFilter("id", "=", pk)});
    }

    /** The first object passing the filters, or null. */
    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] objs = load(entity, selectFields, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !QueryServiceHelper.query(entity, "id", filters).isEmpty();
    }

    /** Number of records (not entry rows) passing the filters. */
    public static int count(String entity, QFilter[] filters) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters)) {
            ids.add(row.get("id"));
        }
        return ids.size();
    }

    /** A new, unsaved object of the entity. */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
