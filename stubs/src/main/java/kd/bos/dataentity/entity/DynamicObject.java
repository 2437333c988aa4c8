/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

/**
 * A record typed by its DynamicObjectType. Names may be a property of the type, `<ref>_id` (the pk of a
 * base-data reference, also when only a bare pk is known) or a dotted path through references
 * (`company.id`, `accountbank.bank.name`); a property literally named with dots (query rows) wins.
 * An object made with `new DynamicObject()` has no type and takes any name.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** Bare pks of references whose record is not held. */
    private final Map<String, Object> refIds = new HashMap<>();

    public DynamicObject() {
        this.type = null;
    }

    /** A new object with the defaults of its type (empty entries, 0 pk, bill/base status defaults). */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof DynamicProperty dp) {
                    values.put(p.getName(), dp.newDefaultValue(this));
                }
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        if (type == null) {
            return values.get("id");
        }
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? null : values.get(pk.getName());
    }

    public boolean containsProperty(String name) {
        return type == null ? values.containsKey(name) : type.getProperty(name) != null;
    }

    public Object get(String name) {
        IDataEntityProperty p = type == null ? null : type.getProperty(name);
        if (type == null ? values.containsKey(name) : p != null) {
            return values.get(name);
        }
        String refName = refOfIdName(name);
        if (refName != null) {
            return refId(refName);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object value = get(head);
            if (value instanceof DynamicObject ref) {
                return ref.get(rest);
            }
            if (value == null && "id".equals(rest)) {
                return refId(head);
            }
            return null;
        }
        if (type == null) {
            return null;
        }
        throw new KDBizException(type.getName() + " has no property " + name);
    }

    /**
     * Sets a value. On a base-data field a DynamicObject is the referenced record; a pk (number or text)
     * keeps a bare pk (answered by `<name>_id` and `<name>.id`); null, "" and 0 clear it.
     */
    public void set(String name, Object value) {
        IDataEntityProperty p = type == null ? null : type.getProperty(name);
        if (type == null && (values.containsKey(name) || name.indexOf('.') < 0)) {
            values.put(name, value);
        } else if (p instanceof MulBasedataProp || p instanceof EntryProp) {
            values.put(name, toCollection(p, value));
        } else if (p instanceof BasedataProp) {
            setRef(name, value);
        } else if (p instanceof DynamicProperty dp) {
            values.put(name, dp.convert(value));
        } else if (p != null) {
            values.put(name, value);
        } else if (refOfIdName(name) != null) {
            String refName = refOfIdName(name);
            Object current = values.get(refName);
            if (!(current instanceof DynamicObject ref && value != null
                    && String.valueOf(ref.getPkValue()).equals(String.valueOf(value)))) {
                setRef(refName, value);
            }
        } else if (name.indexOf('.') > 0 && get(name.substring(0, name.indexOf('.'))) instanceof DynamicObject ref) {
            ref.set(name.substring(name.indexOf('.') + 1), value);
        } else {
            throw new KDBizException((type == null ? "object" : type.getName()) + " has no property " + name);
        }
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof DynamicObject ref ? String.valueOf(ref.getPkValue()) : v.toString();
    }

    /** The value as a long: 0 for null or blank. */
    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject ref) {
            v = ref.getPkValue();
        }
        if (v instanceof Number n) {
            return n.longValue();
        }
        return v == null || v.toString().isBlank() ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    /** The value as a BigDecimal; null stays null. */
    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return v.toString().isBlank() ? null : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof Number n) {
            return n.intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    /** A deep copy: values, entry rows and multi-select rows are copied; referenced records are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection rows) {
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    rowsCopy.add(row.copy());
                }
                v = rowsCopy;
            } else if (v instanceof Date d) {
                v = new Date(d.getTime());
            }
            copy.values.put(e.getKey(), v);
        }
        copy.refIds.putAll(refIds);
        return copy;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + "[" + getPkValue() + "]";
    }

    /** For `x_id` where x is a base-data field of the type: x; else null. */
    private String refOfIdName(String name) {
        if (type == null || !name.endsWith("_id")) {
            return null;
        }
        String refName = name.substring(0, name.length() - 3);
        IDataEntityProperty p = type.getProperty(refName);
        return p instanceof BasedataProp ? refName : null;
    }

    private Object refId(String refName) {
        Object ref = values.get(refName);
        return ref instanceof DynamicObject d ? d.getPkValue() : refIds.get(refName);
    }

    private void setRef(String name, Object value) {
        refIds.remove(name);
        values.put(name, null);
        if (value instanceof DynamicObject) {
            values.put(name, value);
        } else if (value != null && !value.toString().isBlank() && !"0".equals(value.toString().trim())) {
            String text = value.toString().trim();
            refIds.put(name, value instanceof Number n ? (Object) n.longValue()
                    : text.matches("-?\\d{1,18}") ? (Object) Long.valueOf(text) : text);
        }
    }

    /** An entry or multi-select value: a DynamicObjectCollection as is; null clears; other collections give rows. */
    private DynamicObjectCollection toCollection(IDataEntityProperty p, Object value) {
        if (value instanceof DynamicObjectCollection rows) {
            return rows;
        }
        DynamicObjectCollection rows = (DynamicObjectCollection) ((DynamicProperty) p).newDefaultValue(this);
        if (value instanceof Collection<?> items) {
            for (Object item : items) {
                if (p instanceof EntryProp) {
                    rows.add((DynamicObject) item);
                } else {
                    rows.addNew().set("fbasedataid", item);
                }
            }
        } else if (value != null) {
            throw new KDBizException(p.getName() + " takes a collection, not " + value);
        }
        return rows;
    }
}
