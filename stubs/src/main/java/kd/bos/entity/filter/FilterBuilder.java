/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.formula.excel.FormulaException;
import kd.bos.orm.query.QFilter;

/**
 * Turns the rows of a filter grid into a filter on an entity: a script, a readable text and a QFilter.
 * Field paths are checked against the entity (entries, references and multi-select rows are followed)
 * and values are converted to the field's type; a bad row throws FormulaException.
 */
public class FilterBuilder {

    private static final Map<String, String> OP_TEXT = Map.ofEntries(
            Map.entry("=", "等于"), Map.entry("!=", "不等于"), Map.entry("<>", "不等于"),
            Map.entry(">", "大于"), Map.entry(">=", "大于或等于"), Map.entry("<", "小于"),
            Map.entry("<=", "小于或等于"), Map.entry("like", "包含"), Map.entry("in", "属于"),
            Map.entry("not in", "不属于"), Map.entry("is null", "为空"), Map.entry("is not null", "不为空"));

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** [0] the filter as a script (AND/OR, quoted values), [1] the readable text (且/或). Also builds getQFilter(). */
    public String[] buildFilterScript() {
        StringBuilder script = new StringBuilder();
        StringBuilder text = new StringBuilder();
        qFilter = null;
        List<SimpleFilterRow> rows = condition == null ? List.of() : condition.getFilterRow();
        for (SimpleFilterRow row : rows) {
            String field = row.getFieldName();
            if (field == null || field.isBlank()) {
                throw new FormulaException("过滤条件缺少字段");
            }
            String op = operator(row.getCompareType());
            IDataEntityProperty prop = resolve(entityType, field, field);
            List<Object> values = new ArrayList<>();
            for (FilterValue v : row.getValue()) {
                if (v != null && v.getValue() != null && !"".equals(v.getValue())) {
                    values.add(v.getValue());
                }
            }
            boolean noValue = op.startsWith("is ");
            if (!noValue && values.isEmpty()) {
                throw new FormulaException("字段 " + field + " 缺少比较值");
            }
            List<Object> typed = new ArrayList<>();
            for (Object v : values) {
                typed.add(convert(prop, field, v));
            }
            QFilter rowFilter;
            if (noValue) {
                rowFilter = new QFilter(field, op, null);
            } else if (op.endsWith("in")) {
                rowFilter = new QFilter(field, op, typed);
            } else if (op.equals("like")) {
                String s = String.valueOf(typed.get(0));
                rowFilter = new QFilter(field, op, s.contains("%") ? s : "%" + s + "%");
            } else {
                rowFilter = new QFilter(field, op, typed.get(0));
            }
            boolean or = "1".equals(row.getLogic());
            if (qFilter == null) {
                qFilter = rowFilter;
            } else {
                script.append(or ? " OR " : " AND ");
                text.append(or ? " 或 " : " 且 ");
                if (or) {
                    qFilter.or(rowFilter);
                } else {
                    qFilter.and(rowFilter);
                }
            }
            script.append(field).append(' ').append(op.toUpperCase(Locale.ROOT));
            text.append(field).append(' ').append(OP_TEXT.get(op));
            if (!noValue) {
                script.append(' ').append(scriptValues(typed, op.endsWith("in")));
                text.append(' ').append(String.join(",", values.stream().map(String::valueOf).toList()));
            }
        }
        return new String[] {script.toString(), text.toString()};
    }

    /** Builds only the QFilter (see getQFilter()). */
    public void buildFilter() {
        buildFilterScript();
    }

    /** The QFilter of the last build, or null when there were no rows. */
    public QFilter getQFilter() {
        return qFilter;
    }

    private static String operator(String compareType) {
        if (compareType == null) {
            throw new FormulaException("过滤条件缺少比较符");
        }
        String op = "67".equals(compareType) ? "=" : compareType.trim().toLowerCase(Locale.ROOT);
        if (!OP_TEXT.containsKey(op)) {
            throw new FormulaException("不支持的比较符：" + compareType);
        }
        return op;
    }

    private static IDataEntityProperty resolve(DynamicObjectType type, String path, String fullPath) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        IDataEntityProperty prop = type.getProperty(head);
        if (prop == null) {
            throw new FormulaException("字段不存在：" + fullPath);
        }
        if (rest == null) {
            return prop;
        }
        if (prop instanceof EntryProp entry) {
            return resolve(entry.getItemType(), rest, fullPath);
        }
        if (prop instanceof MulBasedataProp mul) {
            if (rest.equals("fbasedataid")) {
                return prop;
            }
            String sub = rest.startsWith("fbasedataid.") ? rest.substring("fbasedataid.".length()) : rest;
            return resolve(baseType(mul.getBaseEntityId(), fullPath), sub, fullPath);
        }
        if (prop instanceof BasedataProp ref) {
            return resolve(baseType(ref.getBaseEntityId(), fullPath), rest, fullPath);
        }
        throw new FormulaException("字段不存在：" + fullPath);
    }

    private static DynamicObjectType baseType(String entityId, String fullPath) {
        try {
            return EntityMetadataCache.getDataEntityType(entityId);
        } catch (RuntimeException e) {
            throw new FormulaException("字段不存在：" + fullPath, e);
        }
    }

    private static Object convert(IDataEntityProperty prop, String field, Object value) {
        if (value instanceof java.util.Date || value instanceof Boolean) {
            return value;
        }
        String s = String.valueOf(value).trim();
        String type = prop instanceof BasedataProp || prop instanceof MulBasedataProp ? "ref"
                : prop instanceof DynamicProperty dp ? dp.getFieldType() : "text";
        try {
            switch (type == null ? "text" : type) {
                case "ref":
                    return s.matches("-?\\d+") ? (Object) Long.valueOf(s) : s;
                case "long":
                    return Long.valueOf(s);
                case "integer":
                    return Integer.valueOf(s);
                case "decimal":
                    return new BigDecimal(s);
                case "boolean":
                    return "1".equals(s) || "true".equalsIgnoreCase(s);
                case "date":
                    return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
                default:
                    return s;
            }
        } catch (NumberFormatException | ParseException e) {
            throw new FormulaException("字段 " + field + " 的值无效：" + s, e);
        }
    }

    private static String scriptValues(List<Object> values, boolean list) {
        List<String> parts = new ArrayList<>();
        for (Object v : values) {
            parts.add(v instanceof String ? "'" + v + "'" : String.valueOf(v));
        }
        return list ? "(" + String.join(", ", parts) + ")" : parts.get(0);
    }
}
