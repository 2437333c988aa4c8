/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The host of a list form over a bill/base entity (ListShowParameter.billFormId). Its plug-ins are the
 * entity's "listPlugins" (or those of a "kind":"list" form). Opening runs initialize, registerListener,
 * filterContainerInit, beforeCreateListColumns, bind events, then reads the main list "billlistap".
 * Opened as a look-up (F7), it has no plug-ins and closing it returns the selected rows.
 */
public class ListView extends FormView implements IListView {
    private final String billFormId;
    private BillList mainList;
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterColumn> fastFilterColumns = new ArrayList<>();
    private final Map<String, List<Object>> filterValues = new LinkedHashMap<>();
    private List<IListColumn> columns = new ArrayList<>();
    private boolean binding;

    private ListView(ListShowParameter parameter, JSONObject meta, FormView parent, String billFormId) {
        super(parameter, meta, parent);
        this.billFormId = billFormId;
    }

    /** Opens a list; form id "bos_listf7" opens it as a picker (no plug-ins, closing returns the selection). */
    public static ListView open(ListShowParameter parameter, FormView parent) {
        ListView view = create(parameter, parent, "bos_listf7".equals(parameter.getFormId()));
        view.start();
        return view;
    }

    /** Opens a look-up list whose selected rows (on close) fill a field of the parent. */
    public static ListView openLookup(ListShowParameter parameter, FormView parent, String field, int row) {
        ListView view = create(parameter, parent, true);
        view.setLookupTarget(field, row);
        view.start();
        return view;
    }

    /** Opens the list of an entity (or a "kind":"list" form) as a main form. */
    public static ListView open(String formId) {
        ListShowParameter p = new ListShowParameter();
        JSONObject meta = EntityMetadataCache.getFormMeta(formId);
        if (meta != null && "list".equals(meta.getString("kind"))) {
            p.setFormId(formId);
        } else {
            p.setFormId("bos_list");
            p.setBillFormId(formId);
        }
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return open(p, null);
    }

    private static ListView create(ListShowParameter p, FormView parent, boolean lookup) {
        JSONObject formMeta = p.getFormId() == null ? null : EntityMetadataCache.getFormMeta(p.getFormId());
        boolean listForm = formMeta != null && "list".equals(formMeta.getString("kind"));
        String billFormId = p.getBillFormId() != null ? p.getBillFormId() : listForm ? formMeta.getString("entity") : p.getFormId();
        p.setBillFormId(billFormId);
        JSONObject entityMeta = EntityMetadataCache.getFormMeta(billFormId);
        JSONObject m = new JSONObject();
        if (listForm) {
            m.put("plugins", formMeta.containsKey("plugins") ? formMeta.get("plugins") : formMeta.get("listPlugins"));
            m.put("controls", formMeta.get("controls"));
            m.put("operations", formMeta.get("operations"));
            m.put("opTypes", formMeta.get("opTypes"));
        } else if (entityMeta != null) {
            m.put("plugins", entityMeta.get("listPlugins"));
            m.put("controls", entityMeta.containsKey("listControls") ? entityMeta.get("listControls") : entityMeta.get("controls"));
            m.put("operations", entityMeta.containsKey("listOperations") ? entityMeta.get("listOperations") : entityMeta.get("operations"));
            m.put("opTypes", entityMeta.get("opTypes"));
        }
        for (String key : new String[]{"filterColumns", "listColumns", "listEntry"}) {
            Object v = listForm && formMeta.containsKey(key) ? formMeta.get(key) : entityMeta == null ? null : entityMeta.get(key);
            m.put(key, v);
        }
        if (lookup) {
            m.remove("plugins");
            m.remove("controls");
            m.remove("operations");
            m.remove("opTypes");
            m.remove("filterColumns");
        }
        return new ListView(p, m, parent, billFormId);
    }

    @Override
    protected void start() {
        SessionManager.add(this);
        buildControls(meta.getJSONObject("controls"));
        Control main = controls.get("billlistap");
        mainList = main instanceof BillList ? (BillList) main : new BillList();
        if (main == null) {
            addControl("billlistap", mainList);
        }
        mainList.setEntityId(billFormId);
        if (mainList.getEntryKey() == null) {
            mainList.setEntryKey(meta.getString("listEntry"));
        }
        if (!controls.containsKey("toolbarap")) {
            addControl("toolbarap", new Toolbar());
        }
        createPlugins(meta.getJSONArray("plugins"));
        initFilterContainer();
        columns = defaultColumns();
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, columns);
        eachList(p -> p.beforeCreateListColumns(columnArgs));
        columns = columnArgs.getListColumns();
        bindData();
    }

    /** Binds the page: beforeBindData and afterBindData, then the lists are read afresh with no rows selected, the main list first. */
    @Override
    protected void bindData() {
        EventObject e = new EventObject(this);
        binding = true;
        try {
            each(p -> p.beforeBindData(e));
            each(p -> p.afterBindData(e));
        } finally {
            binding = false;
        }
        controls.values().stream().filter(BillList.class::isInstance).forEach(c -> ((BillList) c).clearSelection());
        mainList.refresh();
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof BillList && c != mainList) {
                ((BillList) c).refresh();
            }
        }
    }

    private void eachList(Consumer<AbstractListPlugin> event) {
        each(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    private void initFilterContainer() {
        JSONArray fields = meta.getJSONArray("filterColumns");
        if (fields != null) {
            for (Object field : fields) {
                commonFilterColumns.add(new CommonFilterColumn(field.toString()));
            }
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(commonFilterColumns, fastFilterColumns));
        eachList(p -> p.filterContainerInit(args));
        for (FilterColumn c : commonFilterColumns) {
            if (!(c instanceof CommonFilterColumn)) {
                continue;
            }
            CommonFilterColumn column = (CommonFilterColumn) c;
            List<Object> values = new ArrayList<>();
            for (Object v : column.getDefaultValues()) {
                if (v != null && !v.toString().trim().isEmpty()) {
                    values.add(v);
                }
            }
            filterValues.put(column.getFieldName(), values);
        }
    }

    private List<IListColumn> defaultColumns() {
        List<String> keys = new ArrayList<>();
        JSONArray listed = meta.getJSONArray("listColumns");
        if (listed != null) {
            listed.forEach(k -> keys.add(k.toString()));
        } else {
            MainEntityType type = EntityMetadataCache.getDataEntityType(billFormId);
            String entry = mainList.getEntryKey();
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    if (p.getName().equals(entry)) {
                        for (IDataEntityProperty ep : ((EntryProp) p).getItemType().getProperties()) {
                            if (!"id".equals(ep.getName())) {
                                keys.add(ep.getName());
                            }
                        }
                    }
                } else if (!"id".equals(p.getName())) {
                    keys.add(p.getName());
                }
            }
        }
        List<IListColumn> result = new ArrayList<>();
        for (String key : keys) {
            result.add(new ListColumn(key, new LocaleString(key)));
        }
        return result;
    }

    // ---- called by the main list ----

    public BillList getMainList() { return mainList; }

    /** Filters of the filter container's values and of the show parameter. */
    public List<QFilter> getListFilters() {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : filterValues.entrySet()) {
            if (!e.getValue().isEmpty()) {
                IDataEntityProperty p = EntityMetadataCache.getDataEntityType(billFormId).getProperty(e.getKey().split("\\.")[0]);
                boolean ref = p instanceof BasedataProp || p instanceof MulBasedataProp;
                List<Object> values = new ArrayList<>();
                boolean pks = ref;
                for (Object v : e.getValue()) {
                    boolean pk = ref && (v instanceof Number || v instanceof String && ((String) v).matches("-?\\d+"));
                    pks &= pk;
                    values.add(pk ? Long.valueOf(v.toString()) : v);
                }
                // pks chosen for a base-data column (e.g. "parentorg.name") filter its record's id
                filters.add(new QFilter(pks ? p.getName() + ".id" : e.getKey(), "in", values));
            }
        }
        ListFilterParameter lfp = ((ListShowParameter) showParameter).getListFilterParameter();
        if (lfp != null) {
            if (lfp.getQFilters() != null) {
                filters.addAll(lfp.getQFilters());
            }
            if (lfp.getFilter() != null) {
                filters.add(lfp.getFilter());
            }
        }
        if ("bos_org".equals(billFormId) && showParameter.getCustomParam("range") != null) {
            filters.add(new QFilter("id", "in", showParameter.getCustomParam("range"))); // the org look-up keeps its "range"
        }
        return filters;
    }

    public void fireSetFilter(SetFilterEvent e) { eachList(p -> p.setFilter(e)); }

    public void fireBeforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        eachList(p -> p.beforeCreateListDataProvider(args));
    }

    /** A list control of this form was read: afterBindData with it as source (not while already binding). */
    public void afterListBind(BillList list) {
        if (binding) {
            return;
        }
        binding = true;
        try {
            EventObject e = new EventObject(list);
            each(p -> p.afterBindData(e));
        } finally {
            binding = false;
        }
    }

    /** A hyperlink of the main list: billListHyperLinkClick, then (unless cancelled) the record opens. */
    public void listHyperLinkClicked(HyperLinkClickEvent e) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(e);
        eachList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel() && getLookupField() == null) {
            openBill(mainList.getFocusRowPkId(), OperationStatus.EDIT);
        }
    }

    // ---- IListView ----

    @Override
    public String getEntityId() { return billFormId; }

    @Override
    public ListSelectedRowCollection getSelectedRows() { return mainList.getSelectedRows(); }

    /** Visible list columns, in order. */
    public List<String> getColumnKeys() {
        List<String> keys = new ArrayList<>();
        for (IListColumn c : columns) {
            if (c.getVisible() != 0) {
                keys.add(c.getListFieldKey());
            }
        }
        return keys;
    }

    public Map<String, List<Object>> getFilterValues() { return filterValues; }

    // ---- what the user does ----

    /** Sets a filter column's values and searches (filterContainerSearchClick, then the list is read again). */
    public void setFilterValue(String field, List<Object> values) {
        newRequest();
        CommonFilterColumn column = findColumn(field);
        filterValues.put(column == null ? field : column.getFieldName(), values);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(filterValues);
        eachList(p -> p.filterContainerSearchClick(args));
        mainList.refresh();
    }

    /** Opens the look-up of a filter column: filterColumnSetFilter, filterContainerBeforeF7Select, then the look-up list. */
    public FormView filterLookup(String field) {
        newRequest();
        CommonFilterColumn column = findColumn(field);
        if (column == null) {
            throw new KDBizException("No filter column " + field);
        }
        FilterColumnSetFilterEvent e = new FilterColumnSetFilterEvent(column, new ArrayList<>(), filterValues);
        eachList(p -> p.filterColumnSetFilter(e));
        List<QFilter> filters = e.getAllFilters();
        BeforeFilterF7SelectEvent before = new BeforeFilterF7SelectEvent(this, column.getFieldName(), filters);
        eachList(p -> p.filterContainerBeforeF7Select(before));
        if (before.isCancel()) {
            return null;
        }
        String first = column.getFieldName().split("\\.")[0];
        IDataEntityProperty p = EntityMetadataCache.getDataEntityType(billFormId).getProperty(first);
        String refEntity = baseEntityOf(p);
        if (refEntity == null) {
            throw new KDBizException(field + " is not a base-data filter");
        }
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_listf7");
        lp.setBillFormId(refEntity);
        lp.setMultiSelect(true);
        lp.getListFilterParameter().getQFilters().addAll(before.getQfilters());
        getShownForms().add(lp);
        return openLookup(lp, this, "filter:" + column.getFieldName(), -1);
    }

    private CommonFilterColumn findColumn(String field) {
        for (FilterColumn c : commonFilterColumns) {
            if (c instanceof CommonFilterColumn) {
                String name = ((CommonFilterColumn) c).getFieldName();
                if (name.equals(field) || name.startsWith(field + ".")) {
                    return (CommonFilterColumn) c;
                }
            }
        }
        return null;
    }

    @Override
    protected void childClosed(FormView child, Object data) {
        String field = child.getLookupField();
        if (field != null && field.startsWith("filter:") && child.getFormShowParameter().getCloseCallBack() == null) {
            if (data instanceof ListSelectedRowCollection) {
                setFilterValue(field.substring(7), new ArrayList<>(List.of(((ListSelectedRowCollection) data).getPrimaryKeyValues())));
            }
            return;
        }
        super.childClosed(child, data);
    }

    /** Closing a list opened by another form hands back the selected rows (unless other data was set). */
    @Override
    public void close() {
        if (getReturnData() == null && getParent() != null && !getSelectedRows().isEmpty()) {
            returnDataToParent(getSelectedRows());
        }
        super.close();
    }

    // ---- operations ----

    @Override
    protected FormOperate createOperate(String key, kd.bos.dataentity.OperateOption option) {
        FormOperate op = super.createOperate(key, option);
        op.setEntityId(billFormId);
        op.setListSelectedData(getSelectedRows());
        return op;
    }

    @Override
    protected OperationResult runOperation(FormOperate op) {
        Object[] pks = op.getListSelectedData().getPrimaryKeyValues();
        switch (op.getType()) {
            case "refresh":
                bindData();
                return success(null);
            case "new":
            case "addnew":
                openBill(null, OperationStatus.ADDNEW);
                return success(null);
            case "modify":
            case "edit":
            case "view":
                if (mainList.getFocusRowPkId() == null) {
                    throw new KDBizException("Select a row first");
                }
                openBill(mainList.getFocusRowPkId(), "view".equals(op.getType()) ? OperationStatus.VIEW : OperationStatus.EDIT);
                return success(null);
            case "close":
                close();
                return success(null);
            case "donothing":
                return success(null);
            case "push":
                return push(billFormId, op, pks);
            default:
                OperationResult r = OperationServiceHelper.executeOperate(op.getType(), billFormId, pks, op.getOption());
                mainList.refresh();
                return r;
        }
    }

    private void openBill(Object pk, OperationStatus status) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(billFormId);
        p.setPkId(pk);
        p.setStatus(status);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showForm(p);
    }
}
