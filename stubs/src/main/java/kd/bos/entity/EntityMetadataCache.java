/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

/**
 * Metadata of forms and entities, read from the classpath file metadata/<id>.json (see the project's
 * metadata format; keys keep their file order), and the entity types built from it. Both are cached.
 */
public class EntityMetadataCache {
    private static final Map<String, JSONObject> FORM_METAS = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private EntityMetadataCache() {
    }

    /** The metadata JSON of a form or entity, or null when there is none. */
    public static synchronized JSONObject getFormMeta(String id) {
        if (!FORM_METAS.containsKey(id)) {
            FORM_METAS.put(id, read(id));
        }
        return FORM_METAS.get(id);
    }

    /** The entity type of a form or entity; KDBizException when it has no metadata. */
    public static synchronized MainEntityType getDataEntityType(String id) {
        MainEntityType type = TYPES.get(id);
        if (type == null) {
            JSONObject meta = getFormMeta(id);
            if (meta == null) {
                throw new KDBizException("No metadata for entity " + id);
            }
            type = build(id, meta);
            TYPES.put(id, type);
        }
        return type;
    }

    private static JSONObject read(String id) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = EntityMetadataCache.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream("metadata/" + id + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new KDBizException("Cannot read metadata of " + id + ": " + e.getMessage());
        }
    }

    /**
     * id (long pk, text with "pk":"text"); bill: billno, billstatus (new: "A"); base: number, name,
     * status (new: "A"), enable (new: "1"); then "fields"; then "entries" (rows: id, seq, fields).
     */
    private static MainEntityType build(String id, JSONObject meta) {
        String kind = meta.getString("kind");
        MainEntityType type = new MainEntityType(id, kind);
        type.setAlias(meta.getString("table"));
        JSONObject columns = meta.getJSONObject("columns");
        DynamicProperty pk = DynamicProperty.ofFieldType("id", "text".equals(meta.getString("pk")) ? "text" : "long");
        pk.setAlias("fid");
        type.registerSimpleProperty(pk);
        if ("bill".equals(kind)) {
            addField(type, "billno", "text", columns);
            addField(type, "billstatus", "combo", columns).setDefaultValue("A");
        } else if ("base".equals(kind)) {
            addField(type, "number", "text", columns);
            addField(type, "name", "text", columns);
            addField(type, "status", "combo", columns).setDefaultValue("A");
            addField(type, "enable", "combo", columns).setDefaultValue("1");
        }
        addFields(type, meta.getJSONObject("fields"), columns);
        JSONObject captions = meta.getJSONObject("captions");
        if (captions != null) {
            captions.forEach((field, caption) -> ((DynamicProperty) type.getProperty(field)).setDisplayName(caption.toString()));
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String entryKey : entries.keySet()) {
                JSONObject entryMeta = entries.getJSONObject(entryKey);
                DynamicObjectType rowType = new DynamicObjectType(entryKey);
                rowType.setAlias(entryMeta.getString("table"));
                JSONObject entryColumns = entryMeta.getJSONObject("columns");
                DynamicProperty rowId = DynamicProperty.ofFieldType("id", "long");
                rowId.setAlias("fentryid");
                rowType.registerSimpleProperty(rowId);
                addField(rowType, "seq", "integer", entryColumns);
                addFields(rowType, entryMeta.getJSONObject("fields"), entryColumns);
                EntryProp entry = new EntryProp(entryKey, rowType);
                entry.setAlias(rowType.getAlias());
                type.registerSimpleProperty(entry);
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, JSONObject columns) {
        if (fields != null) {
            for (String name : fields.keySet()) {
                addField(type, name, fields.getString(name), columns);
            }
        }
    }

    /**
     * A field of a metadata type string; its column is f<name> (f<name>id for references) unless "columns" names one.
     * A field declared again (e.g. an implied billstatus) replaces the first one, keeping its default when the type is the same.
     */
    private static DynamicProperty addField(DynamicObjectType type, String name, String fieldType, JSONObject columns) {
        DynamicProperty p;
        String column = "f" + name;
        if (fieldType.startsWith("mul:")) {
            p = new MulBasedataProp(name, fieldType.substring(4));
            column = null;
        } else if (isSimple(fieldType)) {
            p = DynamicProperty.ofFieldType(name, fieldType);
        } else {
            p = new BasedataProp(name, fieldType);
            column = "f" + name + "id";
        }
        if (columns != null && columns.containsKey(name)) {
            column = columns.getString(name);
        }
        p.setAlias(column);
        if (type.getProperty(name) instanceof DynamicProperty implied && fieldType.equals(implied.getFieldType())) {
            p.setDefaultValue(implied.newDefaultValue(null));
        }
        type.registerSimpleProperty(p);
        return p;
    }

    private static boolean isSimple(String fieldType) {
        return switch (fieldType) {
            case "text", "combo", "long", "integer", "decimal", "boolean", "date" -> true;
            default -> false;
        };
    }
}
