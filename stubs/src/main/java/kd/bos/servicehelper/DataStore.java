/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.servicehelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.EntityTables;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * The stand-in's data store: entity → pk → record. A stored record is a flat map: simple fields by name,
 * base-data references as the referenced pk, multi-select fields as a list of pks, entries as lists of row
 * maps (with "id" and "seq"). Callers get {@link DynamicObject} copies with references resolved three levels
 * deep; deeper references hold the bare pk. Entities whose metadata names a table are also written to the
 * H2 database ({@link EntityTables}) so that raw SQL sees them.
 */
public final class DataStore {

    private static final int DEPTH = 3;
    private static final Map<String, Map<Object, Map<String, Object>>> DATA = new HashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000L);

    /** One match of a query: the record and, for each entry the query names, the joined row (null: no rows). */
    public record Hit(Map<String, Object> rec, Map<String, Map<String, Object>> entryRows) {
    }

    private DataStore() {
    }

    public static long newId() {
        return NEXT_ID.getAndIncrement();
    }

    public static synchronized DynamicObject find(String entity, Object pk) {
        Map<String, Object> rec = record(entity, pk);
        return rec == null ? null : build(type(entity), rec, 0);
    }

    public static synchronized List<DynamicObject> select(String entity, QFilter... filters) {
        MainEntityType type = type(entity);
        List<DynamicObject> out = new ArrayList<>();
        for (Map<String, Object> rec : distinct(hits(entity, filters, List.of()))) {
            out.add(build(type, rec, 0));
        }
        return out;
    }

    /** Stores a copy of the object (assigning its pk and entry row ids when 0) and returns the pk. */
    public static synchronized Object save(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        Object pk = assignId(obj);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignId(row);
                }
            }
        }
        Map<String, Object> rec = flatten(obj);
        DATA.computeIfAbsent(type.getName(), k -> new LinkedHashMap<>()).put(pk, rec);
        EntityTables.write(type.getName(), rec);
        return pk;
    }

    public static synchronized void delete(String entity, Object pk) {
        Map<Object, Map<String, Object>> table = DATA.get(entity);
        if (table != null && table.remove(key(pk)) != null) {
            EntityTables.remove(entity, key(pk));
        }
    }

    public static synchronized void clear() {
        DATA.clear();
        EntityTables.clear();
    }

    /**
     * Loads records from a JSON file {"entity":[{"id":1,"company":100000,"entrys":[{...}],"usecurrency":[1,2]}]}
     * (references by pk) and saves them.
     */
    public static synchronized void loadData(Path file) {
        String text;
        try {
            text = Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read data file " + file, e);
        }
        JSONObject json = JSON.parseObject(text);
        for (String entity : json.keySet()) {
            JSONArray records = json.getJSONArray(entity);
            for (int i = 0; i < records.size(); i++) {
                DynamicObject obj = new DynamicObject(type(entity));
                fill(obj, records.getJSONObject(i));
                save(obj);
            }
        }
    }

    // ---- stand-in internals used by the service helpers and QFilter ----

    public static MainEntityType type(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    /** The stored (flat) record, or null. */
    public static synchronized Map<String, Object> record(String entity, Object pk) {
        Map<Object, Map<String, Object>> table = DATA.get(entity);
        return table == null ? null : table.get(key(pk));
    }

    /** A full copy of a stored record as a DynamicObject. */
    public static synchronized DynamicObject build(String entity, Map<String, Object> rec) {
        return build(type(entity), rec, 0);
    }

    /** The pk as the store keys it: numbers and numeric texts as Long, other texts as String, blank as null. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject d) {
            return key(d.getPkValue());
        }
        if (pk instanceof Number n) {
            return n.longValue();
        }
        if (pk == null || pk.toString().isBlank()) {
            return null;
        }
        String s = pk.toString().trim();
        return s.matches("-?\\d{1,18}") ? Long.valueOf(s) : s;
    }

    /**
     * The matches of the filters among the records of an entity. When a filter or one of {@code paths} names an
     * entry field, a record gives one match per entry row that passes (as a SQL join would).
     */
    public static synchronized List<Hit> hits(String entity, QFilter[] filters, Collection<String> paths) {
        MainEntityType type = type(entity);
        List<String> all = new ArrayList<>(paths);
        if (filters != null) {
            collectPaths(filters, all);
        }
        List<String> entries = entryNames(type, all);
        List<Hit> out = new ArrayList<>();
        for (Map<String, Object> rec : DATA.getOrDefault(entity, Map.of()).values()) {
            for (Map<String, Map<String, Object>> rows : bindings(rec, entries)) {
                if (passes(type, rec, filters, rows)) {
                    out.add(new Hit(rec, rows));
                }
            }
        }
        return out;
    }

    /** The records of the hits, each once, in order. */
    public static List<Map<String, Object>> distinct(List<Hit> hits) {
        Set<Map<String, Object>> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Hit hit : hits) {
            if (seen.add(hit.rec())) {
                out.add(hit.rec());
            }
        }
        return out;
    }

    /** Sorts hits by an order-by text such as "isdefault desc, createtime desc". */
    public static void sort(List<Hit> hits, DynamicObjectType type, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        Comparator<Hit> order = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            Comparator<Hit> c = (a, b) -> compareValues(first(type, a, parts[0]), first(type, b, parts[0]));
            if (parts.length > 1 && parts[1].equalsIgnoreCase("desc")) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null) {
            hits.sort(order);
        }
    }

    /** The paths of an order-by text such as "isdefault desc, createtime desc" (none for null). */
    static List<String> orderPaths(String orderBy) {
        List<String> paths = new ArrayList<>();
        if (orderBy != null) {
            for (String item : orderBy.split(",")) {
                String path = item.trim().split("\\s+")[0];
                if (!path.isEmpty()) {
                    paths.add(path);
                }
            }
        }
        return paths;
    }

    /** The first value of a path on a hit (null when none). */
    public static Object first(DynamicObjectType type, Hit hit, String path) {
        List<Object> values = values(type, hit.rec(), path, hit.entryRows());
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * The values a dotted path reaches from a stored record: one value, or one per row when it passes an entry
     * (unless {@code entryRows} fixes the row) or a multi-select field; null where a row or reference is missing.
     * References answer their pk. A first segment naming a field of an entry stands for that entry's field.
     */
    public static List<Object> values(DynamicObjectType type, Map<String, Object> rec, String path,
            Map<String, Map<String, Object>> entryRows) {
        List<Object> out = new ArrayList<>();
        walk(type, rec, resolvePath(type, path), 0, entryRows, out);
        return out;
    }

    /** Does the object (a form's or a stored one) pass all the filters? */
    public static synchronized boolean matches(DynamicObject obj, QFilter[] filters) {
        DynamicObjectType type = obj.getDynamicObjectType();
        Map<String, Object> rec = flatten(obj);
        List<String> paths = new ArrayList<>();
        collectPaths(filters, paths);
        for (Map<String, Map<String, Object>> rows : bindings(rec, entryNames(type, paths))) {
            if (passes(type, rec, filters, rows)) {
                return true;
            }
        }
        return false;
    }

    /** The flat form of an object (see the class comment). */
    public static Map<String, Object> flatten(DynamicObject obj) {
        Map<String, Object> rec = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if (p instanceof EntryProp) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    rows.add(flatten(row));
                }
                rec.put(name, rows);
            } else if (p instanceof MulBasedataProp) {
                List<Object> pks = new ArrayList<>();
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    Object pk = refKey(row, "fbasedataid");
                    if (pk != null) {
                        pks.add(pk);
                    }
                }
                rec.put(name, pks);
            } else if (p instanceof BasedataProp) {
                rec.put(name, refKey(obj, name));
            } else if (name.equals("id")) {
                rec.put(name, key(obj.get(name)));
            } else {
                rec.put(name, copy(obj.get(name)));
            }
        }
        return rec;
    }

    public static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number x && b instanceof Number y) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
        }
        if (a instanceof Boolean x && b instanceof Boolean y) {
            return x.compareTo(y);
        }
        if (a instanceof Date x && b instanceof Date y) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    // ---- private helpers ----

    private static Object assignId(DynamicObject obj) {
        Object pk = key(obj.getPkValue());
        if (pk == null || pk.equals(0L)) {
            pk = newId();
            setPk(obj, pk);
        } else if (pk instanceof Long n) {
            NEXT_ID.accumulateAndGet(n + 1, Math::max);
        }
        return pk;
    }

    private static void setPk(DynamicObject obj, Object pk) {
        IDataEntityProperty id = obj.getDynamicObjectType().getPrimaryKey();
        boolean text = id instanceof DynamicProperty dp && dp.getPropertyType() == String.class;
        obj.set("id", text && pk != null ? pk.toString() : pk);
    }

    private static Object refKey(DynamicObject obj, String name) {
        Object v = obj.get(name);
        Object pk = v instanceof DynamicObject d ? key(d.getPkValue()) : v != null ? key(v) : key(obj.get(name + "_id"));
        return pk == null || pk.equals(0L) ? null : pk;
    }

    private static Object copy(Object v) {
        return v instanceof Date d ? new Date(d.getTime()) : v;
    }

    private static DynamicObject build(DynamicObjectType type, Map<String, Object> rec, int depth) {
        DynamicObject obj = new DynamicObject(type);
        fillBuilt(obj, type, rec, depth);
        return obj;
    }

    @SuppressWarnings("unchecked")
    private static void fillBuilt(DynamicObject obj, DynamicObjectType type, Map<String, Object> rec, int depth) {
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (!rec.containsKey(name)) {
                continue;
            }
            Object v = rec.get(name);
            if (p instanceof EntryProp ep) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                for (Map<String, Object> row : (List<Map<String, Object>>) v) {
                    fillBuilt(rows.addNew(), ep.getItemType(), row, depth);
                }
            } else if (p instanceof MulBasedataProp mp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                for (Object pk : (List<Object>) v) {
                    setRef(rows.addNew(), "fbasedataid", mp.getBaseEntityId(), pk, depth);
                }
            } else if (p instanceof BasedataProp bp) {
                setRef(obj, name, bp.getBaseEntityId(), v, depth);
            } else if (name.equals("id")) {
                setPk(obj, v);
            } else {
                obj.set(name, copy(v));
            }
        }
    }

    private static void setRef(DynamicObject obj, String name, String entity, Object pk, int depth) {
        if (pk == null) {
            obj.set(name, null);
            return;
        }
        Map<String, Object> target = depth < DEPTH ? record(entity, pk) : null;
        if (target != null) {
            obj.set(name, build(type(entity), target, depth + 1));
        } else {
            obj.set(name + "_id", pk);
        }
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (String name : json.keySet()) {
            Object v = json.get(name);
            IDataEntityProperty p = type.getProperty(name);
            if (name.equals("id")) {
                setPk(obj, key(v));
            } else if (p == null) {
                throw new IllegalArgumentException("data file: " + type.getName() + " has no field '" + name + "'");
            } else if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                JSONArray array = (JSONArray) v;
                for (int i = 0; i < array.size(); i++) {
                    fill(rows.addNew(), array.getJSONObject(i));
                }
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                for (Object pk : (JSONArray) v) {
                    rows.addNew().set("fbasedataid_id", key(pk));
                }
            } else if (p instanceof BasedataProp) {
                obj.set(name + "_id", key(v));
            } else {
                obj.set(name, convert(v, p instanceof DynamicProperty dp ? dp.getFieldType() : null));
            }
        }
    }

    private static Object convert(Object v, String fieldType) {
        if (v == null || fieldType == null) {
            return v;
        }
        switch (fieldType) {
            case "decimal":
                return new BigDecimal(v.toString());
            case "long":
                return Long.valueOf(v.toString());
            case "integer":
                return Integer.valueOf(v.toString());
            case "boolean":
                return v instanceof Boolean b ? b : v.toString().equals("1") || v.toString().equalsIgnoreCase("true");
            case "date":
            case "datetime":
                return date(v);
            case "text":
            case "combo":
                return v.toString();
            default:
                return v;
        }
    }

    private static Date date(Object v) {
        if (v instanceof Number n) {
            return new Date(n.longValue());
        }
        String s = v.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("data file: bad date '" + s + "' (yyyy-MM-dd [HH:mm:ss])", e);
        }
    }

    private static boolean passes(DynamicObjectType type, Map<String, Object> rec, QFilter[] filters,
            Map<String, Map<String, Object>> rows) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(type, rec, rows)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Adds the property paths the filters name. */
    private static void collectPaths(QFilter[] filters, List<String> out) {
        for (QFilter f : filters) {
            if (f != null) {
                f.collectProperties(out);
            }
        }
    }

    static List<String> entryNames(DynamicObjectType type, List<String> paths) {
        List<String> names = new ArrayList<>();
        for (String path : paths) {
            String first = resolvePath(type, path)[0];
            if (type.getProperty(first) instanceof EntryProp && !names.contains(first)) {
                names.add(first);
            }
        }
        return names;
    }

    /** Every combination of one row (or null for an empty entry) of each named entry. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Map<String, Object>>> bindings(Map<String, Object> rec, List<String> entries) {
        List<Map<String, Map<String, Object>>> out = new ArrayList<>();
        out.add(new HashMap<>());
        for (String entry : entries) {
            List<Map<String, Object>> rows = (List<Map<String, Object>>) rec.get(entry);
            List<Map<String, Map<String, Object>>> next = new ArrayList<>();
            for (Map<String, Map<String, Object>> binding : out) {
                for (Map<String, Object> row : rows == null || rows.isEmpty() ? Collections.<Map<String, Object>>singletonList(null) : rows) {
                    Map<String, Map<String, Object>> b = new HashMap<>(binding);
                    b.put(entry, row);
                    next.add(b);
                }
            }
            out = next;
        }
        return out;
    }

    private static String[] resolvePath(DynamicObjectType type, String path) {
        String[] segs = path.trim().split("\\.");
        String first = segs[0];
        String base = first.endsWith("_id") ? first.substring(0, first.length() - 3) : first;
        if (type.getProperty(first) != null || type.getProperty(base) != null) {
            return segs;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp ep && (ep.getItemType().getProperty(first) != null
                    || ep.getItemType().getProperty(base) != null)) {
                String[] longer = new String[segs.length + 1];
                longer[0] = ep.getName();
                System.arraycopy(segs, 0, longer, 1, segs.length);
                return longer;
            }
        }
        return segs;
    }

    @SuppressWarnings("unchecked")
    private static void walk(DynamicObjectType type, Map<String, Object> rec, String[] segs, int i,
            Map<String, Map<String, Object>> entryRows, List<Object> out) {
        if (rec == null) {
            out.add(null);
            return;
        }
        String seg = segs[i];
        boolean last = i == segs.length - 1;
        IDataEntityProperty p = type.getProperty(seg);
        if (p == null && last && seg.endsWith("_id")
                && type.getProperty(seg.substring(0, seg.length() - 3)) instanceof BasedataProp) {
            out.add(rec.get(seg.substring(0, seg.length() - 3)));
            return;
        }
        if (p == null) {
            throw new IllegalArgumentException("no field '" + seg + "' in " + type.getName() + " (path "
                    + String.join(".", segs) + ")");
        }
        Object v = rec.get(seg);
        if (p instanceof EntryProp ep) {
            List<Map<String, Object>> rows = i == 0 && entryRows != null && entryRows.containsKey(seg)
                    ? Collections.singletonList(entryRows.get(seg))
                    : v == null ? List.of() : (List<Map<String, Object>>) v;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (Map<String, Object> row : rows) {
                if (last || row == null) {
                    out.add(row == null ? null : row.get("id"));
                } else {
                    walk(ep.getItemType(), row, segs, i + 1, null, out);
                }
            }
        } else if (p instanceof MulBasedataProp mp) {
            List<Object> pks = v == null ? List.of() : (List<Object>) v;
            int j = i + 1;
            if (j < segs.length && segs[j].equals("fbasedataid")) {
                j++;
            } else if (j == segs.length - 1 && segs[j].equals("fbasedataid_id")) {
                j = segs.length;
            }
            if (pks.isEmpty()) {
                out.add(null);
            }
            for (Object pk : pks) {
                refStep(mp.getBaseEntityId(), pk, segs, j, out);
            }
        } else if (p instanceof BasedataProp bp) {
            refStep(bp.getBaseEntityId(), v, segs, i + 1, out);
        } else if (last) {
            out.add(v);
        } else {
            throw new IllegalArgumentException("field '" + seg + "' of " + type.getName() + " has no sub-field (path "
                    + String.join(".", segs) + ")");
        }
    }

    private static void refStep(String entity, Object pk, String[] segs, int j, List<Object> out) {
        if (j >= segs.length || j == segs.length - 1 && segs[j].equals("id") || pk == null) {
            out.add(pk);
            return;
        }
        walk(type(entity), record(entity, pk), segs, j, null, out);
    }
}
