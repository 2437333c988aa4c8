/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.DataStore;

/**
 * A condition "property cp value" on a record, with further conditions joined by {@link #and} / {@link #or}.
 * and/or change this filter and return it; the conditions are combined from left to right, so
 * {@code a.or(b).and(c)} means (a or b) and c. A property is a field name or a dotted path through references
 * ({@code company.id}), multi-select base data ({@code currency.fbasedataid.id}) and entries
 * ({@code entrys.bankacct.company}); a path through an entry or a multi-select field holds when any row holds.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Nest> nests = new ArrayList<>();

    private record Nest(boolean and, QFilter filter) {
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? QCP.equals : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Nest(true, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Nest(false, filter));
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    /**
     * Stand-in internal: evaluates on a stored (flat) record; {@code entryRows} fixes the row of each entry
     * named there (a joined row, as a SQL join would), other entries match on any row.
     */
    public boolean test(DynamicObjectType type, Map<String, Object> rec, Map<String, Map<String, Object>> entryRows) {
        // a number on the left is a constant: the "1 = 1" seed that callers "and" their filters onto
        boolean result = compareAny(constant() ? List.of(property) : DataStore.values(type, rec, property, entryRows));
        for (Nest nest : nests) {
            if (nest.and()) {
                result = result && nest.filter().test(type, rec, entryRows);
            } else {
                result = result || nest.filter().test(type, rec, entryRows);
            }
        }
        return result;
    }

    /** Stand-in internal: the property paths of this filter and of the ones joined to it. */
    public void collectProperties(Collection<String> out) {
        if (!constant()) {
            out.add(property);
        }
        for (Nest nest : nests) {
            nest.filter().collectProperties(out);
        }
    }

    private boolean constant() {
        return property.matches("\\d+");
    }

    private boolean compareAny(List<Object> fieldValues) {
        for (Object v : fieldValues) {
            if (compare(norm(v))) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(Object field) {
        Object v = norm(value);
        switch (cp) {
            case "=":
                return same(field, v);
            case "!=":
            case "<>":
                return v == null ? field != null : field == null || !same(field, v);
            case "in":
                return field != null && list(value).stream().anyMatch(x -> same(field, norm(x)));
            case "not in":
                return field == null || list(value).stream().noneMatch(x -> same(field, norm(x)));
            case ">":
                return order(field, v) > 0;
            case ">=":
                return order(field, v) >= 0 && field != null && v != null;
            case "<":
                return order(field, v) < 0 && field != null && v != null;
            case "<=":
                return order(field, v) <= 0 && field != null && v != null;
            case "like":
                return field != null && v != null && like(field.toString(), v.toString());
            case "is null":
                return field == null || field instanceof String s && s.isBlank();
            case "is not null":
                return !(field == null || field instanceof String s && s.isBlank());
            default:
                throw new IllegalArgumentException("QFilter: unsupported compare operator '" + cp + "'");
        }
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject d) {
            return norm(DataStore.key(d.getPkValue()));
        }
        if (v instanceof Character c) {
            return c.toString();
        }
        if (v instanceof Number n) {
            return new BigDecimal(n.toString());
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            Boolean y = bool(b);
            if (x != null && y != null) {
                return x.equals(y);
            }
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        if (a instanceof Date da && b instanceof Date db) {
            return da.getTime() == db.getTime();
        }
        return a.toString().equals(b.toString());
    }

    /** Sign of a compared with b; 0 when either is missing (callers check that). */
    private static int order(Object a, Object b) {
        if (a == null || b == null) {
            return 0;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date da && b instanceof Date db) {
            return da.compareTo(db);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Boolean bool(Object v) {
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof BigDecimal n) {
            return n.signum() != 0;
        }
        String s = v.toString().trim();
        if (s.equals("1") || s.equalsIgnoreCase("true")) {
            return true;
        }
        if (s.isEmpty() || s.equals("0") || s.equalsIgnoreCase("false")) {
            return false;
        }
        return null;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal n) {
            return n;
        }
        if (v instanceof String s && s.trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(s.trim());
        }
        return null;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
    }

    private static List<Object> list(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection<?> c) {
            out.addAll(c);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
        } else if (v != null) {
            out.add(v);
        }
        return out;
    }

    /** The filter as a JSON text (used to pass a filter to another form as a parameter). */
    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("property", property);
        json.put("cp", cp);
        Object v = value;
        if (v instanceof Collection<?> || v != null && v.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (Object x : list(v)) {
                array.add(plain(x));
            }
            v = array;
        }
        json.put("value", plain(v));
        JSONArray nested = new JSONArray();
        for (Nest nest : nests) {
            JSONObject n = new JSONObject();
            n.put("and", nest.and());
            n.put("filter", nest.filter().toJson());
            nested.add(n);
        }
        json.put("nests", nested);
        return json;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject d) {
            return d.getPkValue();
        }
        if (v instanceof Date d) {
            return d.getTime();
        }
        if (v instanceof Character c) {
            return c.toString();
        }
        return v;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + (value != null && value.getClass().isArray()
                ? list(value).toString() : String.valueOf(value)));
        for (Nest nest : nests) {
            text.append(nest.and() ? " and (" : " or (").append(nest.filter()).append(')');
        }
        return nests.isEmpty() ? text.toString() : "(" + text + ")";
    }
}
