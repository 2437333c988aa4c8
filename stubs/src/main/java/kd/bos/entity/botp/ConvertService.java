/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.entity.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.FormDataModel;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * Stand-in conversion runtime ("push"): builds target bills from source bills by the first enabled rule,
 * runs the rule's convert plug-ins and saves the targets in the store, then writes the rule's write-back to the
 * source bills. Nothing is saved if a plug-in throws.
 */
public class ConvertService {

    private static final String CONVERT_SOURCE = "ConvertSource";

    /** Pushes the source bills with these pks to the target entity; returns the saved target bills (as reloaded). */
    public static List<DynamicObject> push(String sourceEntity, String targetEntity, Object[] pks) {
        return push(sourceEntity, targetEntity, null, pks);
    }

    /** The same by the enabled rule the user picked (ruleId), or by the first enabled rule when ruleId is null. */
    public static List<DynamicObject> push(String sourceEntity, String targetEntity, String ruleId, Object[] pks) {
        ConvertRuleElement rule = ConvertMetaServiceHelper.loadRules(sourceEntity, targetEntity).stream()
                .filter(r -> r.isEnabled() && (ruleId == null || ruleId.equals(r.getId()))).findFirst()
                .orElseThrow(() -> new KDBizException("没有从 " + sourceEntity + " 到 " + targetEntity + " 的可用转换规则"
                        + (ruleId == null ? "" : " " + ruleId) + "。"));
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(sourceEntity);
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(targetEntity);

        ExtendedDataEntitySet targetSet = new ExtendedDataEntitySet();
        List<DynamicObject> targets = new ArrayList<>();
        List<DynamicObject> sources = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = DataStore.find(sourceEntity, pk);
            if (bill == null) {
                throw new KDBizException("源单不存在：" + sourceEntity + " " + pk);
            }
            sources.add(bill);
            List<DynamicObject> splitRows = new ArrayList<>();
            if (rule.getSplitEntry() == null) {
                splitRows.add(null);
            } else {
                splitRows.addAll(bill.getDynamicObjectCollection(rule.getSplitEntry()));
            }
            for (DynamicObject splitRow : splitRows) {
                DynamicObject target = build(rule, tgtType, bill, splitRow);
                ExtendedDataEntity ext = new ExtendedDataEntity(target);
                ext.setValue(CONVERT_SOURCE, new ArrayList<>(List.of(bill)));
                targetSet.add(targetEntity, ext);
                targets.add(target);
            }
        }

        Map<String, IDataEntityProperty> fldProperties = sourceProperties(srcType);
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String className : rule.getPlugins()) {
            AbstractConvertPlugIn plugin = newPlugin(className);
            plugin.setContext(srcType, tgtType);
            plugins.add(plugin);
        }
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterFieldMapping(new AfterFieldMappingEventArgs(targetSet));
        }
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterConvert(new AfterConvertEventArgs(targetSet, fldProperties));
        }

        List<DynamicObject> saved = new ArrayList<>();
        for (DynamicObject target : targets) {
            Object pk = DataStore.save(target);
            saved.add(DataStore.find(targetEntity, pk));
        }
        for (DynamicObject bill : sources) {
            rule.getWriteBack().forEach((path, value) -> {
                int dot = path.indexOf('.');
                if (dot > 0 && srcType.getProperty(path.substring(0, dot)) instanceof EntryProp entry) {
                    for (DynamicObject row : bill.getDynamicObjectCollection(entry.getName())) {
                        assign(row, entry.getItemType(), path.substring(dot + 1), value);
                    }
                } else {
                    assign(bill, srcType, path, value);
                }
            });
            DataStore.save(bill);
        }
        return saved;
    }

    private static DynamicObject build(ConvertRuleElement rule, MainEntityType tgtType, DynamicObject bill, DynamicObject splitRow) {
        DynamicObject target = new DynamicObject(tgtType);
        JSONObject meta = EntityMetadataCache.getFormMeta(tgtType.getName());
        FormDataModel.applyDefaults(target, meta.getJSONObject("defaults"));
        String split = rule.getSplitEntry();
        rule.getFieldMap().forEach((field, path) ->
                assign(target, tgtType, field, read(bill, split, splitRow, path)));
        rule.getEntryMap().forEach((entryKey, spec) -> {
            IDataEntityProperty prop = tgtType.getProperty(entryKey);
            if (!(prop instanceof EntryProp entryProp)) {
                throw new IllegalStateException("rule " + rule.getId() + ": " + entryKey + " is not an entry of " + tgtType.getName());
            }
            List<DynamicObject> sourceRows = new ArrayList<>();
            if (spec.sourceEntry() == null) {
                sourceRows.add(null);
            } else if (spec.sourceEntry().equals(split)) {
                sourceRows.add(splitRow);
            } else {
                sourceRows.addAll(bill.getDynamicObjectCollection(spec.sourceEntry()));
            }
            DynamicObjectCollection rows = target.getDynamicObjectCollection(entryKey);
            for (DynamicObject sourceRow : sourceRows) {
                DynamicObject row = rows.addNew();
                FormDataModel.applyDefaults(row, FormDataModel.entryDefaults(meta, entryKey));
                spec.fields().forEach((field, path) ->
                        assign(row, entryProp.getItemType(), field, read(bill, spec.sourceEntry(), sourceRow, path)));
            }
        });
        return target;
    }

    /**
     * "=text" is a literal; "<entry>.x" reads x of the current source entry row (outside that entry's rows: of its first row);
     * anything else reads the source bill (dotted paths allowed).
     */
    private static Object read(DynamicObject bill, String entryKey, DynamicObject row, String path) {
        if (path.startsWith("=")) {
            return path.substring(1);
        }
        if (entryKey != null && row != null && path.startsWith(entryKey + ".")) {
            return row.get(path.substring(entryKey.length() + 1));
        }
        int dot = path.indexOf('.');
        if (dot > 0 && bill.getDynamicObjectType().getProperty(path.substring(0, dot)) instanceof EntryProp) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(path.substring(0, dot));
            return rows.isEmpty() ? null : rows.get(0).get(path.substring(dot + 1));
        }
        return bill.get(path);
    }

    private static void assign(DynamicObject obj, DynamicObjectType type, String field, Object value) {
        IDataEntityProperty prop = type.getProperty(field);
        if (prop == null) {
            throw new IllegalStateException("conversion rule: no field " + field + " in " + type.getName());
        }
        if (prop instanceof MulBasedataProp mul) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(field);
            if (value instanceof Collection<?> items) {
                for (Object item : items) {
                    Object pk = item instanceof DynamicObject d && d.getDynamicObjectType().getProperty("fbasedataid") != null
                            ? d.get("fbasedataid_id") : pkOf(item);
                    if (pk != null) {
                        DynamicObject ref = DataStore.find(mul.getBaseEntityId(), pk);
                        DynamicObject row = rows.addNew();
                        if (ref != null) {
                            row.set("fbasedataid", ref);
                        } else {
                            row.set("fbasedataid_id", pk);
                        }
                    }
                }
            }
        } else if (prop instanceof BasedataProp ref) {
            Object pk = pkOf(value);
            DynamicObject referenced = pk == null ? null : DataStore.find(ref.getBaseEntityId(), pk);
            if (pk != null && referenced == null) {
                obj.set(field + "_id", pk);
            } else {
                obj.set(field, referenced);
            }
        } else if (prop instanceof EntryProp) {
            throw new IllegalStateException("conversion rule: entry " + field + " belongs in entryMap");
        } else {
            Object v = value instanceof DynamicObject d ? d.getPkValue() : value;
            obj.set(field, prop instanceof DynamicProperty dp ? coerce(v, dp.getFieldType()) : v);
        }
    }

    /** The pk a value stands for (a record's pk or a bare pk), or null for null, "" and 0. */
    private static Object pkOf(Object value) {
        Object pk = value instanceof DynamicObject d ? d.getPkValue() : value;
        if (pk == null || "".equals(pk) || (pk instanceof Number n && n.longValue() == 0L)) {
            return null;
        }
        return pk;
    }

    private static Object coerce(Object v, String fieldType) {
        if (v == null || fieldType == null) {
            return v;
        }
        boolean textual = fieldType.equals("text") || fieldType.equals("combo");
        if (!textual && v instanceof String s && s.isBlank()) {
            return null;
        }
        switch (fieldType) {
            case "text":
            case "combo":
                return v instanceof String ? v : String.valueOf(v);
            case "long":
                return v instanceof Number n ? n.longValue() : Long.valueOf(String.valueOf(v).trim());
            case "integer":
                return v instanceof Number n ? n.intValue() : Integer.valueOf(String.valueOf(v).trim());
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(String.valueOf(v).trim());
            case "boolean":
                return v instanceof Boolean ? v : "1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v));
            default:
                return v;
        }
    }

    private static Map<String, IDataEntityProperty> sourceProperties(MainEntityType srcType) {
        Map<String, IDataEntityProperty> props = new LinkedHashMap<>();
        for (IDataEntityProperty prop : srcType.getProperties()) {
            props.put(prop.getName(), prop);
            if (prop instanceof EntryProp entry) {
                for (IDataEntityProperty entryField : entry.getItemType().getProperties()) {
                    props.put(prop.getName() + "." + entryField.getName(), entryField);
                }
            }
        }
        return props;
    }

    private static AbstractConvertPlugIn newPlugin(String className) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> type = Class.forName(className, true, loader != null ? loader : ConvertService.class.getClassLoader());
            return (AbstractConvertPlugIn) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create convert plug-in " + className, e);
        }
    }
}
