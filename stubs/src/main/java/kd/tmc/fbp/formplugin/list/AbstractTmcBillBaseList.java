/* Stand-in of the shared treasury helpers (kd.tmc.fbp) for running the fca plug-ins; not the real API. */
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/** Base of the treasury bill list plug-ins. */
public abstract class AbstractTmcBillBaseList extends AbstractListPlugin {

    private static final String FILTER_CACHE_PREFIX = "filtercolumn_";

    /** The filter-column event being handled, so the hooks can read the filter panel's values. */
    private SetFilterEvent filterColumnEvent;

    /** A filter column builds its filter: the subclass's filters for that column are added. */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = ((CommonFilterColumn) args.getSource()).getFieldName();
        filterColumnEvent = args;
        try {
            List<QFilter> filters = addCustomFilterForFilterCol(fieldName);
            if (filters != null) {
                args.getQFilters().addAll(filters);
            }
        } finally {
            filterColumnEvent = null;
        }
    }

    /** Hook: extra filters for the filter column of this field; null adds none. */
    protected List<QFilter> addCustomFilterForFilterCol(String fieldName) {
        return null;
    }

    /** The toolbar is set up once the list has bound its data. */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initToolButtonStatus();
    }

    /** Hook: show/hide the list's toolbar items. */
    protected void initToolButtonStatus() {
    }

    /**
     * The values (primary keys as text) chosen in the filter panel for the column of this field,
     * as last seen while a filter column built its filter; a new, changeable list.
     */
    protected List<Object> getPageFilterColumnCache(String fieldName) {
        String key = FILTER_CACHE_PREFIX + fieldName;
        List<Object> values = new ArrayList<>();
        if (filterColumnEvent instanceof FilterColumnSetFilterEvent) {
            List<Object> chosen = ((FilterColumnSetFilterEvent) filterColumnEvent).getCommonFilterValue(fieldName);
            if (chosen != null) {
                for (Object value : chosen) {
                    values.add(value == null ? "" : value.toString());
                }
            }
            getPageCache().put(key, JSON.toJSONString(values));
        } else if (getPageCache().get(key) != null) {
            values.addAll(JSON.parseArray(getPageCache().get(key), String.class));
        }
        return values;
    }

    /** Primary keys of the selected bills, each once. */
    protected List<Long> getSelectedIdList() {
        Set<Long> ids = new LinkedHashSet<>();
        for (ListSelectedRow row : ((IListView) getView()).getSelectedRows()) {
            if (row.getPrimaryKeyValue() != null) {
                ids.add(toLong(row.getPrimaryKeyValue()));
            }
        }
        return new ArrayList<>(ids);
    }

    /** Primary keys of the selected entry rows, each once. */
    protected List<Long> getSelectedEntryIdList() {
        Set<Long> ids = new LinkedHashSet<>();
        for (ListSelectedRow row : ((IListView) getView()).getSelectedRows()) {
            if (row.getEntryPrimaryKeyValue() != null) {
                ids.add(toLong(row.getEntryPrimaryKeyValue()));
            }
        }
        return new ArrayList<>(ids);
    }

    /** The entity the list shows. */
    protected String getDataEntityName() {
        return ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
    }

    private static Long toLong(Object pk) {
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString());
    }
}
