/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Builds the filter columns of an entity from its fields: {"fieldName": path, "caption": path, "type": field type,
 * ["entity": referenced entity]}. A simple field gives one column; a reference gives its number and name
 * columns (or id when the referenced entity has neither); entry fields are prefixed with the entry key.
 */
public class FormTreeBuilder {

    public static List<Map<String, Object>> buildFilterColumns(MainEntityType entityType, FilterFieldBuildOption option) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(columns, entityType, "");
        return columns;
    }

    private static void addColumns(List<Map<String, Object>> columns, DynamicObjectType type, String prefix) {
        for (IDataEntityProperty prop : type.getProperties()) {
            String path = prefix + prop.getName();
            if (prop instanceof EntryProp entry) {
                if (prefix.isEmpty()) {
                    addColumns(columns, entry.getItemType(), path + ".");
                }
            } else if (prop instanceof MulBasedataProp mul) {
                addRefColumns(columns, path + ".fbasedataid", mul.getBaseEntityId());
            } else if (prop instanceof BasedataProp ref) {
                addRefColumns(columns, path, ref.getBaseEntityId());
            } else {
                String fieldType = prop instanceof DynamicProperty dp ? dp.getFieldType() : "text";
                columns.add(column(path, fieldType, null));
            }
        }
    }

    private static void addRefColumns(List<Map<String, Object>> columns, String path, String entityId) {
        DynamicObjectType refType = null;
        try {
            refType = EntityMetadataCache.getDataEntityType(entityId);
        } catch (RuntimeException e) {
            // no metadata for the referenced entity: offer its id only
        }
        boolean named = false;
        for (String key : new String[] {"number", "name"}) {
            if (refType != null && refType.getProperty(key) != null) {
                columns.add(column(path + "." + key, "text", entityId));
                named = true;
            }
        }
        if (!named) {
            columns.add(column(path + ".id", "long", entityId));
        }
    }

    private static Map<String, Object> column(String fieldName, String type, String entityId) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("caption", fieldName);
        column.put("type", type);
        if (entityId != null) {
            column.put("entity", entityId);
        }
        return column;
    }
}
