/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.db;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Stand-in internal: the SQL tables of the entities whose metadata names a "table". Header table: fid (pk),
 * f&lt;field&gt;, f&lt;field&gt;id for base-data references; entry tables (entries.&lt;e&gt;.table): fentryid, fid (parent), fseq,
 * fields as in the header. A "columns" map (top level for header fields, entries.&lt;e&gt;.columns for entry fields)
 * names other columns. Multi-select fields have no column; booleans are written as '0'/'1'.
 */
public final class EntityTables {

    private record Col(String field, String column, String sqlType) {
    }

    private record Table(String name, String pkColumn, String entry, List<Col> cols) {
    }

    /** entity → its header table then its entry tables; empty when the entity has no table. */
    private static final Map<String, List<Table>> SPECS = new HashMap<>();
    private static boolean scanned;

    private EntityTables() {
    }

    /** Creates the tables of every metadata file on the class path that names a table (once). */
    static synchronized void ensureAll() {
        if (scanned) {
            return;
        }
        scanned = true;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> dirs = (loader != null ? loader : EntityTables.class.getClassLoader()).getResources("metadata");
            for (URL dir : Collections.list(dirs)) {
                if (!dir.getProtocol().equals("file")) {
                    continue;
                }
                try (Stream<Path> files = Files.list(Path.of(dir.toURI()))) {
                    for (Path file : files.toList()) {
                        String name = file.getFileName().toString();
                        if (name.endsWith(".json") && Files.readString(file).contains("\"table\"")) {
                            specs(name.substring(0, name.length() - 5));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot list the metadata files", e);
        }
    }

    /** Replaces the rows of a stored record (flat form, see DataStore) in its tables. */
    @SuppressWarnings("unchecked")
    public static synchronized void write(String entity, Map<String, Object> rec) {
        List<Table> tables = specs(entity);
        if (tables.isEmpty()) {
            return;
        }
        Object pk = rec.get("id");
        remove(entity, pk);
        for (Table table : tables) {
            if (table.entry() == null) {
                insert(table, pk, null, rec);
            } else {
                for (Map<String, Object> row : (List<Map<String, Object>>) rec.getOrDefault(table.entry(), List.of())) {
                    insert(table, row.get("id"), pk, row);
                }
            }
        }
    }

    public static synchronized void remove(String entity, Object pk) {
        for (Table table : specs(entity)) {
            DB.update("delete from " + table.name() + " where fid = ?", value(pk, pkType(pk)));
        }
    }

    public static synchronized void clear() {
        for (List<Table> tables : SPECS.values()) {
            for (Table table : tables) {
                DB.update("delete from " + table.name());
            }
        }
    }

    private static void insert(Table table, Object pk, Object parent, Map<String, Object> rec) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        columns.add(table.pkColumn());
        values.add(value(pk, pkType(pk)));
        if (parent != null) {
            columns.add("fid");
            values.add(value(parent, pkType(parent)));
        }
        for (Col col : table.cols()) {
            columns.add(col.column());
            values.add(value(rec.get(col.field()), col.sqlType()));
        }
        String marks = String.join(",", Collections.nCopies(columns.size(), "?"));
        DB.update("insert into " + table.name() + " (" + String.join(",", columns) + ") values (" + marks + ")",
                values.toArray());
    }

    private static synchronized List<Table> specs(String entity) {
        List<Table> known = SPECS.get(entity);
        if (known != null) {
            return known;
        }
        List<Table> tables = new ArrayList<>();
        JSONObject meta = EntityMetadataCache.getFormMeta(entity);
        if (meta != null && meta.getString("table") != null) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            tables.add(table(meta.getString("table"), "fid", null, type, meta.getJSONObject("columns")));
            JSONObject entries = meta.getJSONObject("entries");
            for (IDataEntityProperty p : type.getProperties()) {
                JSONObject entryMeta = entries == null ? null : entries.getJSONObject(p.getName());
                if (p instanceof EntryProp ep && entryMeta != null && entryMeta.getString("table") != null) {
                    tables.add(table(entryMeta.getString("table"), "fentryid", p.getName(), ep.getItemType(),
                            entryMeta.getJSONObject("columns")));
                }
            }
            for (Table table : tables) {
                create(table);
            }
        }
        SPECS.put(entity, tables);
        return tables;
    }

    private static Table table(String name, String pkColumn, String entry, DynamicObjectType type, JSONObject columns) {
        List<Col> cols = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            String field = p.getName();
            if (field.equals("id") || p instanceof EntryProp || p instanceof MulBasedataProp) {
                continue;
            }
            boolean ref = p instanceof BasedataProp;
            String column = columns != null && columns.getString(field) != null
                    ? columns.getString(field) : "f" + field + (ref ? "id" : "");
            cols.add(new Col(field, column, ref ? "BIGINT" : sqlType(p)));
        }
        return new Table(name, pkColumn, entry, cols);
    }

    private static String sqlType(IDataEntityProperty p) {
        String fieldType = p instanceof DynamicProperty dp ? dp.getFieldType() : null;
        if (fieldType == null) {
            return p.getName().equals("seq") ? "INT" : "VARCHAR";
        }
        switch (fieldType) {
            case "long":
                return "BIGINT";
            case "integer":
                return "INT";
            case "decimal":
                return "DECIMAL(38,10)";
            case "boolean":
                return "CHAR(1)";
            case "date":
            case "datetime":
                return "TIMESTAMP";
            default:
                return "VARCHAR";
        }
    }

    private static void create(Table table) {
        DB.update("create table if not exists " + table.name() + " (" + table.pkColumn() + " BIGINT)");
        if (table.entry() != null) {
            DB.update("alter table " + table.name() + " add column if not exists fid BIGINT");
        }
        for (Col col : table.cols()) {
            DB.update("alter table " + table.name() + " add column if not exists " + col.column() + " " + col.sqlType());
        }
    }

    private static String pkType(Object pk) {
        return pk instanceof Number ? "BIGINT" : "VARCHAR";
    }

    private static Object value(Object v, String sqlType) {
        if (v == null) {
            return null;
        }
        switch (sqlType) {
            case "BIGINT":
                return v instanceof Number n ? (Object) n.longValue() : v.toString().matches("-?\\d{1,18}") ? Long.valueOf(v.toString()) : null;
            case "INT":
                return v instanceof Number n ? n.intValue() : Integer.valueOf(v.toString());
            case "CHAR(1)":
                String flag = v.toString().trim();
                return flag.equals("1") || flag.equalsIgnoreCase("true") ? "1" : "0";
            case "TIMESTAMP":
                return v instanceof Date d ? new Timestamp(d.getTime()) : v;
            case "DECIMAL(38,10)":
                BigDecimal n = new BigDecimal(v.toString());
                return n.scale() > 10 ? n.setScale(10, RoundingMode.HALF_UP) : n;
            default:
                return v.toString();
        }
    }
}
