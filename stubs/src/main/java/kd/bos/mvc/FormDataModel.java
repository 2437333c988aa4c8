/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.mvc;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DataStore;

/**
 * The model of an open form: one record of the form's entity with its entries. Values are converted
 * to the field's type; a pk given for a base-data field is turned into the referenced record.
 */
public class FormDataModel extends AbstractFormDataModel implements IBillModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initLevel;
    private boolean dataChanged;

    public FormDataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    /** Starts a new, unsaved record with the form's "defaults". */
    public void createNewData() {
        setData(new DynamicObject(type));
        applyDefaults(dataEntity, view.meta == null ? null : view.meta.getJSONObject("defaults"));
    }

    /** "defaults":{"field":value} of a new record (an entry's own: entries.<e>.defaults); "@org" and "@now" are the current org and time. */
    public static void applyDefaults(DynamicObject target, JSONObject defaults) {
        if (defaults == null) {
            return;
        }
        for (String key : defaults.keySet()) {
            Object v = defaults.get(key);
            v = "@org".equals(v) ? (Object) RequestContext.get().getOrgId() : "@now".equals(v) ? new Date() : v;
            target.set(key, convert(target.getDynamicObjectType().getProperty(key), v, target, key));
        }
    }

    public static JSONObject entryDefaults(JSONObject meta, String entryKey) {
        JSONObject entries = meta == null ? null : meta.getJSONObject("entries");
        JSONObject entry = entries == null ? null : entries.getJSONObject(entryKey);
        return entry == null ? null : entry.getJSONObject("defaults");
    }

    /** Loads the stored record with this pk. */
    public void load(Object pk) {
        DynamicObject found = findRecord(type.getName(), pk);
        if (found == null) {
            throw new KDBizException("No " + type.getName() + " record with id " + pk);
        }
        setData(found);
    }

    public void setData(DynamicObject data) {
        dataEntity = data;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() { return dataEntity; }

    @Override
    public MainEntityType getDataEntityType() { return type; }

    /** The entry holding this field, or null for a header field (or an entry key itself). */
    public EntryProp getEntryOf(String field) {
        if (type.getProperty(field) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(field) != null) {
                return (EntryProp) p;
            }
        }
        return null;
    }

    public EntryProp getEntryProp(String entryKey) {
        IDataEntityProperty p = type.getProperty(entryKey);
        return p instanceof EntryProp ? (EntryProp) p : null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = type.getProperty(key);
        if (p != null) {
            return p;
        }
        EntryProp entry = getEntryOf(key);
        return entry == null ? null : entry.getItemType().getProperty(key);
    }

    @Override
    public Object getValue(String key) {
        EntryProp entry = getEntryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        return getValue(key, getEntryCurrentRowIndex(entry.getName()));
    }

    @Override
    public Object getValue(String key, int row) {
        EntryProp entry = getEntryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObject rowData = getEntryRowEntity(entry.getName(), row);
        return rowData == null ? null : rowData.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        EntryProp entry = getEntryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry.getName()));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        EntryProp entry = getEntryOf(key);
        DynamicObject target = dataEntity;
        int rowIndex = -1;
        if (entry != null) {
            target = getEntryRowEntity(entry.getName(), row);
            rowIndex = row;
            if (target == null) {
                return;
            }
        }
        IDataEntityProperty prop = target.getDynamicObjectType().getProperty(key);
        if (prop == null) {
            target.set(key, value);
            return;
        }
        Object old = target.get(key);
        Object newValue = convert(prop, value, target, key);
        if (sameValue(old, newValue)) {
            return;
        }
        target.set(key, newValue);
        dataChanged = true;
        if (initLevel == 0) {
            view.firePropertyChanged(new PropertyChangedArgs(prop,
                    new ChangeData[]{new ChangeData(target, rowIndex, old, newValue)}));
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        applyDefaults(row, entryDefaults(view.meta, entryKey));
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        dataChanged = true;
        view.fireAfterAddRow(new AfterAddRowEventArgs(getEntryProp(entryKey), new RowDataEntity[]{new RowDataEntity(index, row)}));
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<RowDataEntity> added = new ArrayList<>();
        for (Object[] values : setter.getRows()) {
            DynamicObject row = rows.addNew();
            applyDefaults(row, entryDefaults(view.meta, entryKey));
            for (int i = 0; i < setter.getFields().size() && i < values.length; i++) {
                String field = setter.getFields().get(i);
                IDataEntityProperty prop = row.getDynamicObjectType().getProperty(field);
                row.set(field, prop == null ? values[i] : convert(prop, values[i], row, field));
            }
            added.add(new RowDataEntity(rows.size() - 1, row));
        }
        if (!added.isEmpty()) {
            currentRows.put(entryKey, rows.size() - 1);
            dataChanged = true;
            view.fireAfterAddRow(new AfterAddRowEventArgs(getEntryProp(entryKey), added.toArray(new RowDataEntity[0])));
        }
        return added.stream().mapToInt(RowDataEntity::getRowIndex).toArray();
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row < 0 || row >= rows.size()) {
            return;
        }
        rows.remove(row);
        renumber(rows);
        int current = getEntryCurrentRowIndex(entryKey);
        currentRows.put(entryKey, Math.min(current, rows.size() - 1));
        dataChanged = true;
        view.fireAfterDeleteRow(new AfterDeleteRowEventArgs(getEntryProp(entryKey), new int[]{row}));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (!rows.isEmpty()) {
            dataChanged = true;
        }
        rows.clear();
        currentRows.put(entryKey, -1);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        int current = currentRows.getOrDefault(entryKey, 0);
        return size == 0 ? -1 : Math.max(0, Math.min(current, size - 1));
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void beginInit() { initLevel++; }

    @Override
    public void endInit() { initLevel = Math.max(0, initLevel - 1); }

    @Override
    public boolean getDataChanged() { return dataChanged; }

    @Override
    public void setDataChanged(boolean changed) { dataChanged = changed; }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDynamicObjectType().getProperty("seq") != null) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    /** Converts a value given by a plug-in or user to what the field holds. */
    static Object convert(IDataEntityProperty prop, Object value, DynamicObject owner, String key) {
        if (prop instanceof MulBasedataProp) {
            return toMulBasedata((MulBasedataProp) prop, value, owner, key);
        }
        if (prop instanceof BasedataProp) {
            return value instanceof DynamicObject ? value : findRecord(((BasedataProp) prop).getBaseEntityId(), value);
        }
        if (value == null || !(prop instanceof DynamicProperty) || prop instanceof EntryProp) {
            return value;
        }
        String fieldType = String.valueOf(((DynamicProperty) prop).getFieldType());
        String text = value.toString().trim();
        switch (fieldType) {
            case "text":
            case "combo":
                return value instanceof String ? value : value.toString();
            case "decimal":
                return text.isEmpty() ? null : value instanceof BigDecimal ? value : new BigDecimal(text);
            case "integer":
                return text.isEmpty() ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
            case "long":
                return text.isEmpty() ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
            case "date":
                if (value instanceof Date) {
                    return value;
                }
                return text.isEmpty() ? null : parseDate(text);
            default:
                return value;
        }
    }

    /** The stored record of a base-data entity by a pk given as a number or text; null when blank or missing. */
    static DynamicObject findRecord(String entity, Object pk) {
        if (pk == null || pk.toString().trim().isEmpty()) {
            return null;
        }
        String text = pk.toString().trim();
        if (pk instanceof Number || text.matches("-?\\d+")) {
            long id = Long.parseLong(text);
            if (id == 0) {
                return null;
            }
            DynamicObject found = DataStore.find(entity, id);
            if (found != null) {
                return found;
            }
        }
        return DataStore.find(entity, pk);
    }

    private static DynamicObjectCollection toMulBasedata(MulBasedataProp prop, Object value, DynamicObject owner, String key) {
        DynamicObjectCollection current = owner.getDynamicObjectCollection(key);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        Collection<?> items;
        if (value == null) {
            items = new ArrayList<>();
        } else if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else {
            items = Arrays.asList(value.toString().split(","));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(current.getDynamicObjectType(), owner);
        for (Object item : items) {
            DynamicObject ref = item instanceof DynamicObject ? (DynamicObject) item : findRecord(prop.getBaseEntityId(), item);
            if (ref != null) {
                result.addNew().set("fbasedataid", ref);
            }
        }
        return result;
    }

    private static Date parseDate(String text) {
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new KDBizException("Not a date: " + text);
        }
    }

    /** Values compared as the user sees them: records by pk, collections by their pks, decimals by value. */
    static boolean sameValue(Object a, Object b) {
        return Objects.equals(plain(a), plain(b));
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                ids.add(row.getDynamicObjectType().getProperty("fbasedataid") != null
                        ? plain(row.get("fbasedataid")) : plain(row));
            }
            return ids;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v;
    }
}
