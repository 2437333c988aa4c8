/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.CreateListDataProviderListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

/**
 * A list of an entity's records (one row per entry row when it lists an entry). Refreshing builds
 * the filter (its own, then the set-filter listeners; in a list form also the list plug-ins and the
 * filter container), lets listeners hand over a data provider, and reads the rows from the store.
 */
public class BillList extends Control {
    private String entityId;
    private String entryKey;
    private QFilter filter;
    private final ListModel listModel = new ListModel();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final List<DynamicObject> records = new ArrayList<>();
    private final List<DynamicObject> entryRows = new ArrayList<>();
    private final ListSelectedRowCollection allRows = new ListSelectedRowCollection();
    private final List<Integer> selected = new ArrayList<>();
    private int focus = -1;

    public String getEntityId() { return entityId; }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
        listModel.setEntityId(entityId);
    }

    public String getBillFormId() { return entityId; }

    public String getEntryKey() { return entryKey; }

    public void setEntryKey(String entryKey) { this.entryKey = entryKey; }

    public void setFilter(QFilter filter) { this.filter = filter; }

    public IListModel getListModel() { return listModel; }

    public void addSetFilterListener(SetFilterListener listener) { setFilterListeners.add(listener); }

    public void addHyperClickListener(HyperLinkClickListener listener) { hyperLinkListeners.add(listener); }

    public void addListRowClickListener(ListRowClickListener listener) { rowClickListeners.add(listener); }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) { providerListeners.add(listener); }

    /** A new request: listeners, and the filter a plug-in set for its own request's refreshes, are dropped. */
    @Override
    public void clearListeners() {
        super.clearListeners();
        filter = null;
        setFilterListeners.clear();
        hyperLinkListeners.clear();
        rowClickListeners.clear();
        providerListeners.clear();
    }

    private ListView listForm() {
        return getView() instanceof ListView && ((ListView) getView()).getMainList() == this ? (ListView) getView() : null;
    }

    /** Reads the rows again; rows still present stay selected. */
    public void refresh() {
        ListView form = listForm();
        List<QFilter> qFilters = new ArrayList<>();
        if (filter != null) {
            qFilters.add(filter);
        }
        if (form != null) {
            qFilters.addAll(form.getListFilters());
        }
        SetFilterEvent e = new SetFilterEvent(this, qFilters);
        if (form != null) {
            form.fireSetFilter(e);
        }
        for (SetFilterListener l : new ArrayList<>(setFilterListeners)) {
            l.setFilter(e);
        }
        List<QFilter> all = e.getAllFilters();
        all.removeIf(Objects::isNull);
        FilterParameter parameter = new FilterParameter();
        parameter.setQFilters(all);
        listModel.setFilterParameter(parameter);

        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        if (form != null) {
            form.fireBeforeCreateListDataProvider(args);
        }
        for (CreateListDataProviderListener l : new ArrayList<>(providerListeners)) {
            l.beforeCreateListDataProvider(args);
        }
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setEntityId(entityId);
        provider.setQFilters(all);
        provider.setOrderBy(e.getOrderBy());
        load(provider.getData(0, -1), all);
        if (getView() instanceof ListView) {
            ((ListView) getView()).afterListBind(this);
        }
    }

    public void refreshData() { refresh(); }

    private void load(DynamicObjectCollection data, List<QFilter> filters) {
        List<ListSelectedRow> oldSelected = getSelectedRows();
        ListSelectedRow oldFocus = getCurrentSelectedRowInfo();
        records.clear();
        entryRows.clear();
        allRows.clear();
        for (DynamicObject record : data) {
            DynamicObjectCollection entries = entryKey == null ? null : record.getDynamicObjectCollection(entryKey);
            if (entries == null || entries.isEmpty()) {
                addRow(record, null);
            } else {
                for (DynamicObject entryRow : entries) {
                    if (rowPasses(record, entryRow, filters)) {
                        addRow(record, entryRow);
                    }
                }
            }
        }
        selected.clear();
        focus = -1;
        for (ListSelectedRow row : allRows) {
            for (ListSelectedRow old : oldSelected) {
                if (sameRow(row, old)) {
                    selected.add(row.getRowKey());
                }
            }
            if (oldFocus != null && sameRow(row, oldFocus)) {
                focus = row.getRowKey();
            }
        }
    }

    /** An entry list shows the entry rows that pass the filters joined with their record (as a SQL join). */
    private boolean rowPasses(DynamicObject record, DynamicObject entryRow, List<QFilter> filters) {
        DynamicObject one = record.copy();
        DynamicObjectCollection rows = one.getDynamicObjectCollection(entryKey);
        rows.clear();
        rows.add(entryRow);
        return DataStore.matches(one, filters.toArray(new QFilter[0]));
    }

    private void addRow(DynamicObject record, DynamicObject entryRow) {
        ListSelectedRow row = new ListSelectedRow(record.getPkValue());
        row.setEntryPrimaryKeyValue(entryRow == null ? null : entryRow.getPkValue());
        row.setRowKey(allRows.size());
        row.setName(text(record, "name"));
        row.setNumber(text(record, record.getDynamicObjectType().getProperty("billno") != null ? "billno" : "number"));
        records.add(record);
        entryRows.add(entryRow);
        allRows.add(row);
    }

    private static String text(DynamicObject record, String field) {
        if (record.getDynamicObjectType().getProperty(field) == null) {
            return null;
        }
        Object v = record.get(field);
        return v == null ? null : v.toString();
    }

    private static boolean sameRow(ListSelectedRow a, ListSelectedRow b) {
        return Objects.equals(String.valueOf(a.getPrimaryKeyValue()), String.valueOf(b.getPrimaryKeyValue()))
                && Objects.equals(String.valueOf(a.getEntryPrimaryKeyValue()), String.valueOf(b.getEntryPrimaryKeyValue()));
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return new ListSelectedRowCollection(allRows);
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (int i : selected) {
            rows.add(allRows.get(i));
        }
        return rows;
    }

    /** Selects these rows (the last one gets the focus). */
    public void selectRows(int... rows) {
        selected.clear();
        for (int r : rows) {
            if (r >= 0 && r < allRows.size() && !selected.contains(r)) {
                selected.add(r);
                focus = r;
            }
        }
    }

    public void clearSelection() {
        selected.clear();
        focus = -1;
    }

    public Object getFocusRowPkId() {
        return focus < 0 ? null : allRows.get(focus).getPrimaryKeyValue();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focus < 0 || focus >= allRows.size() ? null : allRows.get(focus);
    }

    /** The record shown in a row, and the entry row of entry lists (else null). */
    public DynamicObject getRecord(int row) { return records.get(row); }

    /** The value of a list column in a row: entry fields from the entry row, others from the record. */
    public Object getCellValue(int row, String key) {
        DynamicObject entryRow = entryRows.get(row);
        String first = key.split("\\.")[0];
        try {
            if (entryRow != null && "fseq".equals(key)) {
                return entryRow.get("seq");
            }
            if (entryRow != null && entryRow.getDynamicObjectType().getProperty(first) != null) {
                return entryRow.get(key);
            }
            return records.get(row).get(key);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- what the user does ----

    /** The user clicks rows: they become the selection, the last gets the focus, row-click listeners are told. */
    public void clickRows(int... rows) {
        selectRows(rows);
        if (focus < 0) {
            return;
        }
        ListRowClickEvent e = new ListRowClickEvent(this, focus, getCurrentSelectedRowInfo());
        for (ListRowClickListener l : new ArrayList<>(rowClickListeners)) {
            l.listRowClick(e);
        }
    }

    /** The user clicks a hyperlink cell; the row gets the focus. */
    public void clickHyperLink(String fieldName, int row) {
        selectRows(row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(e);
        }
        ListView form = listForm();
        if (form != null) {
            form.listHyperLinkClicked(e);
        }
    }
}
