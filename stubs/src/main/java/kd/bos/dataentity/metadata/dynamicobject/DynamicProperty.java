/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A simple field of a DynamicObjectType. The field type is the metadata's type string
 * ("text", "long", "integer", "decimal", "boolean", "date", "combo"; null for run-time row types);
 * values set through the property are converted to its Java type.
 */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final Class<?> propertyType;
    private final String fieldType;
    private String alias;
    private Object defaultValue;
    private String displayName;

    public DynamicProperty(String name, Class<?> propertyType) {
        this(name, propertyType, null);
    }

    public DynamicProperty(String name, Class<?> propertyType, String fieldType) {
        this.name = name;
        this.propertyType = propertyType == null ? Object.class : propertyType;
        this.fieldType = fieldType;
    }

    /** A field of a metadata type string: text, combo, long, integer, decimal, boolean, date. */
    public static DynamicProperty ofFieldType(String name, String fieldType) {
        DynamicProperty p = new DynamicProperty(name, javaType(fieldType), fieldType);
        p.defaultValue = switch (fieldType) {
            case "text", "combo" -> "";
            case "long" -> 0L;
            case "integer" -> 0;
            case "decimal" -> BigDecimal.ZERO;
            case "boolean" -> Boolean.FALSE;
            default -> null;
        };
        return p;
    }

    static Class<?> javaType(String fieldType) {
        return switch (fieldType) {
            case "text", "combo" -> String.class;
            case "long" -> Long.class;
            case "integer" -> Integer.class;
            case "decimal" -> BigDecimal.class;
            case "boolean" -> Boolean.class;
            case "date" -> Date.class;
            default -> throw new IllegalArgumentException("Unknown field type " + fieldType);
        };
    }

    @Override
    public String getName() {
        return name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    /** The caption from the metadata's "captions" (stand-in: the key when none is given). */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The value a new object starts with. */
    public Object newDefaultValue(DynamicObject owner) {
        return defaultValue;
    }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    /** The value converted to the property's Java type (null stays null; blank numbers and dates become null). */
    public Object convert(Object value) {
        if (value == null || propertyType.isInstance(value)) {
            return value;
        }
        String text = value instanceof LocaleString ? value.toString() : String.valueOf(value).trim();
        if (propertyType == String.class) {
            return value instanceof LocaleString ? text : String.valueOf(value);
        }
        if (propertyType == Boolean.class) {
            return value instanceof Number n ? n.intValue() != 0 : "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        if (text.isEmpty() && (Number.class.isAssignableFrom(propertyType) || propertyType == Date.class)) {
            return null;
        }
        if (propertyType == Long.class) {
            return value instanceof Number n ? n.longValue() : Long.valueOf(text);
        }
        if (propertyType == Integer.class) {
            return value instanceof Number n ? n.intValue() : Integer.valueOf(text);
        }
        if (propertyType == BigDecimal.class) {
            return new BigDecimal(text);
        }
        if (propertyType == Date.class) {
            return value instanceof Number n ? new Date(n.longValue()) : parseDate(text);
        }
        return value;
    }

    private static Date parseDate(String text) {
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
