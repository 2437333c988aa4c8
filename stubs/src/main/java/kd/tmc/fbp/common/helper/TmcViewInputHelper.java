/* Stand-in of the shared treasury helpers (kd.tmc.fbp) for running the fca plug-ins; not the real API. */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/** Input helpers of the treasury edit forms. */
public class TmcViewInputHelper {

    /**
     * When the base-data lookup (F7) of the field opens, the function runs; a filter it returns
     * is added to the lookup list's filters (null adds nothing; the function may cancel the lookup).
     */
    public static void addF7Filter(IFormView view, String fieldKey, Function<BeforeF7SelectEvent, QFilter> filterFn) {
        BasedataEdit edit = view.getControl(fieldKey);
        edit.addBeforeF7SelectListener(evt -> {
            QFilter filter = filterFn.apply(evt);
            if (filter != null) {
                ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
            }
        });
    }

    /**
     * Appends one row per map to the entry; each key is an entry field, each value its value
     * (base data given by primary key). Rows are added in one batch, without change events.
     */
    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        Set<String> fields = new LinkedHashSet<>();
        for (Map<String, Object> row : rows) {
            fields.addAll(row.keySet());
        }
        TableValueSetter setter = new TableValueSetter();
        for (String field : fields) {
            setter.addField(field);
        }
        for (Map<String, Object> row : rows) {
            setter.addRow(fields.stream().map(row::get).toArray());
        }
        model.batchCreateNewEntryRow(entryKey, setter);
    }

    /** The keys are shown only while the status field holds one of the statuses (none: hidden). */
    public static void registerShowingStatus(IFormView view, IDataModel model, String[] keys, String statusField, String[] statuses) {
        view.setVisible(inStatus(model, statusField, statuses), keys);
    }

    /** The keys are locked. */
    public static void registerDisableStatus(IFormView view, String[] keys) {
        view.setEnable(false, keys);
    }

    /** The keys are locked while the status field holds one of the statuses. */
    public static void registerDisableStatus(IFormView view, IDataModel model, String[] keys, String statusField, String[] statuses) {
        view.setEnable(!inStatus(model, statusField, statuses), keys);
    }

    public static void registerVisibleStatus(IFormView view, String[] keys, boolean visible) {
        view.setVisible(visible, keys);
    }

    private static boolean inStatus(IDataModel model, String statusField, String[] statuses) {
        Object status = model.getValue(statusField);
        return status != null && Arrays.asList(statuses).contains(status.toString());
    }
}
