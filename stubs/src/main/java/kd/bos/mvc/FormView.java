/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertService;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.Operations;

/**
 * The host of one open form. Opening reads the form's metadata, builds model, controls and plug-ins
 * and runs the life cycle; the public methods below are what a user does (the console and tests call
 * them). What the form shows (notifications, confirmation waiting, child forms, visible/enabled
 * states) is recorded and can be read.
 */
public class FormView implements IFormView {
    /** One notification or message: kind is tip, error, success, message or confirm. */
    public record Notice(String kind, String text) {
        @Override
        public String toString() { return kind + ": " + text; }
    }

    /** A confirmation waiting for the user's answer. */
    public record PendingConfirm(String message, String detail, MessageBoxOptions options, ConfirmCallBackListener listener) {
    }

    private static final String[] PLAIN_OPERATIONS = {"save", "submit", "unsubmit", "audit", "unaudit", "delete", "enable", "disable"};

    protected final FormShowParameter showParameter;
    protected final JSONObject meta;
    protected final FormView parent;
    protected FormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    private final PageCache pageCache = new PageCache();
    private final List<Notice> notices = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, String> items = new HashMap<>();
    private PendingConfirm pendingConfirm;
    private OperationResult lastOperationResult;
    private Object returnData;
    private boolean closed;
    private DynamicObject copySource;
    /** For a look-up (F7) list: the field of the parent it fills, and the row. */
    private String f7Field;
    private int f7Row = -1;
    /** How deep the host is in plug-in events (a request arriving from inside one is not new). */
    private int eventDepth;

    protected FormView(FormShowParameter showParameter, JSONObject meta, FormView parent) {
        this.showParameter = showParameter;
        this.meta = meta;
        this.parent = parent;
    }

    /** Opens a form (a list form when the parameter is a ListShowParameter) with no parent. */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    /** Opens a bill/base/dynamic form by id: new when pk is null, else the stored record. */
    public static FormView open(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        return open(p, null);
    }

    static FormView open(FormShowParameter parameter, FormView parent) {
        if (parameter instanceof ListShowParameter) {
            return ListView.open((ListShowParameter) parameter, parent);
        }
        FormView view = new FormView(parameter, EntityMetadataCache.getFormMeta(parameter.getFormId()), parent);
        try {
            view.start();
        } catch (RuntimeException e) {
            SessionManager.remove(view); // a form that failed to open (e.g. no such record) is not left open
            throw e;
        }
        return view;
    }

    /** Registers the form and runs its life cycle. A form without metadata opens bare (a dialog to close). */
    protected void start() {
        SessionManager.add(this);
        if (meta == null) {
            return;
        }
        model = new FormDataModel(this, EntityMetadataCache.getDataEntityType(getFormId()));
        buildControls(meta.getJSONObject("controls"));
        createPlugins(meta.getJSONArray("plugins"));
        EventObject e = new EventObject(this);
        Object pk = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        if (copySource != null) {
            model.setData(copySource);
            defaultStatus(OperationStatus.ADDNEW);
            each(p -> p.afterCopyData(e));
        } else if (isEmptyPk(pk)) {
            defaultStatus(OperationStatus.ADDNEW);
            model.createNewData();
            each(p -> p.afterCreateNewData(e));
        } else {
            defaultStatus(OperationStatus.EDIT);
            model.load(pk);
            each(p -> p.loadData(new LoadDataEventArgs(this)));
        }
        bindData();
        model.setDataChanged(false);
    }

    protected void bindData() {
        EventObject e = new EventObject(this);
        each(p -> p.beforeBindData(e));
        each(p -> p.afterBindData(e));
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof BillList) {
                ((BillList) c).refresh();
            }
        }
    }

    private void defaultStatus(OperationStatus status) {
        if (showParameter.getStatus() == null) {
            showParameter.setStatus(status);
        }
    }

    protected static boolean isEmptyPk(Object pk) {
        return pk == null || pk.toString().trim().isEmpty() || "0".equals(pk.toString().trim());
    }

    /** Creates the plug-ins of these classes, then runs initialize and registerListener. */
    protected void createPlugins(JSONArray classNames) {
        if (classNames == null) {
            return;
        }
        for (Object name : classNames) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name.toString()).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException ex) {
                throw new KDBizException("Cannot create plug-in " + name + ": " + ex);
            }
        }
        EventObject e = new EventObject(this);
        each(AbstractFormPlugin::initialize);
        each(p -> p.registerListener(e));
    }

    /** Controls named in the metadata, "key": "type[:detail]" (see README of the stand-in). */
    protected void buildControls(JSONObject specs) {
        if (specs == null) {
            return;
        }
        for (String key : specs.keySet()) {
            String[] spec = specs.getString(key).split(":");
            Control c;
            switch (spec[0]) {
                case "toolbar": c = new Toolbar(); break;
                case "label": c = new Label(); break;
                case "tab":
                    Tab tab = new Tab();
                    if (spec.length > 1) {
                        for (String page : spec[1].split(",")) {
                            tab.addPage(page);
                        }
                    }
                    c = tab;
                    break;
                case "container":
                case "panel": c = new Container(); break;
                case "item":
                    items.put(key, spec.length > 1 ? spec[1] : null);
                    continue;
                case "splitcontainer": c = new SplitContainer(); break;
                case "entrygrid": c = new EntryGrid(); break;
                case "cardentry":
                    CardEntry card = new CardEntry();
                    card.setEntryKey(spec.length > 1 ? spec[1] : key);
                    c = card;
                    break;
                case "progressbar": c = new ProgressBar(); break;
                case "filtergrid": c = new FilterGrid(); break;
                case "billlist":
                    BillList list = new BillList();
                    list.setEntityId(spec.length > 1 ? spec[1] : null);
                    list.setEntryKey(spec.length > 2 ? spec[2] : null);
                    c = list;
                    break;
                case "text": c = new TextEdit(); break;
                case "basedata": c = new BasedataEdit(); break;
                case "combo": c = new ComboEdit(); break;
                case "amount":
                case "decimal": c = new AmountEdit(); break;
                case "field": c = new FieldEdit(); break;
                default: c = new Control();
            }
            addControl(key, c);
        }
    }

    protected void addControl(String key, Control c) {
        c.setKey(key);
        c.setView(this);
        controls.put(key, c);
    }

    /** Fields and entries of the model have their edit controls without being named in the metadata. */
    private Control fieldControl(String key) {
        if (model == null) {
            return null;
        }
        IDataEntityProperty p = model.getProperty(key);
        if (p == null) {
            return null;
        }
        Control c;
        if (p instanceof EntryProp) {
            c = new EntryGrid();
        } else if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
            c = new BasedataEdit();
        } else {
            String type = p instanceof DynamicProperty ? String.valueOf(((DynamicProperty) p).getFieldType()) : "";
            c = "combo".equals(type) ? new ComboEdit() : "decimal".equals(type) ? new AmountEdit()
                    : "text".equals(type) ? new TextEdit() : new FieldEdit();
        }
        addControl(key, c);
        return c;
    }

    protected void each(Consumer<AbstractFormPlugin> event) {
        eventDepth++;
        try {
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                event.accept(p);
            }
        } finally {
            eventDepth--;
        }
    }

    /**
     * A new request of the user (typing, a click, a look-up, an answer, a closed child form): as the
     * platform creates the plug-ins anew for each request, the controls' listeners are dropped and
     * initialize and registerListener run again, so what they read from the model is current.
     */
    protected void newRequest() {
        if (eventDepth > 0 || plugins.isEmpty()) {
            return;
        }
        for (Control c : new ArrayList<>(controls.values())) {
            c.clearListeners();
        }
        // each request gets new plug-in instances, as the host re-creates them per request
        List<AbstractFormPlugin> old = new ArrayList<>(plugins);
        plugins.clear();
        JSONArray names = new JSONArray();
        old.forEach(p -> names.add(p.getClass().getName()));
        createPlugins(names);
    }

    void firePropertyChanged(PropertyChangedArgs args) { each(p -> p.propertyChanged(args)); }

    void fireAfterAddRow(AfterAddRowEventArgs args) { each(p -> p.afterAddRow(args)); }

    void fireAfterDeleteRow(AfterDeleteRowEventArgs args) { each(p -> p.afterDeleteRow(args)); }

    // ---- IFormView ----

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        return (T) (c != null ? c : fieldControl(key));
    }

    @Override
    public FormShowParameter getFormShowParameter() { return showParameter; }

    @Override
    public IDataModel getModel() { return model; }

    @Override
    public IPageCache getPageCache() { return pageCache; }

    public String getEntityId() { return model == null ? getFormId() : model.getDataEntityType().getName(); }

    public String getFormId() { return showParameter.getFormId(); }

    @Override
    public void showTipNotification(String message) { notices.add(new Notice("tip", message)); }

    /**
     * The millis argument is ignored and the tip is recorded just like the one-argument form,
     * whereas the platform uses it as how long the tip stays on screen.
     */
    @Override
    public void showTipNotification(String message, Integer millis) { showTipNotification(message); }

    @Override
    public void showErrorNotification(String message) { notices.add(new Notice("error", message)); }

    public void showSuccessNotification(String message) { notices.add(new Notice("success", message)); }

    /**
     * The millis argument is ignored here as well; the success notice is recorded without any
     * display time, unlike the platform, which shows it for that many milliseconds.
     */
    @Override
    public void showSuccessNotification(String message, Integer millis) { showSuccessNotification(message); }

    /**
     * The MessageTypes argument is not used; only the text is recorded, joined to the detail with
     * " - " when a detail is given, while the platform uses the type to choose the kind of message
     * box it shows.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        notices.add(new Notice("message", detail == null ? message : message + " - " + detail));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener);
    }

    /**
     * The ConfirmTypes argument is not used, unlike the platform, where it sets the style of the
     * confirmation box; here only the message, detail, options and listener are kept for
     * answerConfirm.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        pendingConfirm = new PendingConfirm(message, detail, options, listener);
        notices.add(new Notice("confirm", detail == null ? message : message + " - " + detail));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        open(parameter, this);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    /** The stand-in shows the model as it is, so there is nothing to push. */
    @Override
    public void updateView() {
    }

    /**
     * An empty body, like updateView(): the platform sends the current value of this field to the
     * client, while this stub pushes nothing.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * An empty body as well: the platform refreshes this field in the given entry row on the
     * client, while this stub does nothing with the key or the row.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        newRequest();
        return doOperation(operateKey, option);
    }

    @Override
    public void returnDataToParent(Object data) { returnData = data; }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        each(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        closed = true;
        SessionManager.remove(this);
        if (parent != null) {
            parent.childClosed(this, returnData);
        }
    }

    // ---- what the user does ----

    /** Closes the form handing this data to the parent's callback. */
    public void close(Object data) {
        returnDataToParent(data);
        close();
    }

    /** Sets a field (entry field: row, or -1 for the current row) as the user types it. */
    public void setFieldValue(String key, Object value, int row) {
        if (row < 0) {
            newRequest();
            model.setValue(key, value);
        } else {
            EntryProp entry = model.getEntryOf(key);
            if (entry != null) {
                model.setEntryCurrentRowIndex(entry.getName(), row);
            }
            newRequest();
            model.setValue(key, value, row);
        }
    }

    /** The platform's data import: rows (entry defaults, then field → value or pk) are added to the entry without change events, then afterImportData. */
    public void importRows(String entryKey, List<Map<String, Object>> rows) {
        DynamicObjectCollection entry = model.getEntryEntity(entryKey);
        for (Map<String, Object> values : rows) {
            DynamicObject row = entry.addNew();
            FormDataModel.applyDefaults(row, FormDataModel.entryDefaults(meta, entryKey));
            values.forEach((k, v) -> row.set(k, FormDataModel.convert(row.getDynamicObjectType().getProperty(k), v, row, k)));
        }
        each(p -> p.afterImportData(new kd.bos.entity.datamodel.events.ImportDataEventArgs(this)));
    }

    /** Selects rows of an entry grid or list control (like clicking them). */
    public void select(String controlKey, int... rows) {
        newRequest();
        Control c = getControl(controlKey);
        if (c instanceof BillList) {
            ((BillList) c).clickRows(rows);
        } else if (c instanceof EntryGrid) {
            EntryGrid grid = (EntryGrid) c;
            grid.selectRows(rows);
            if (rows.length > 0) {
                model.setEntryCurrentRowIndex(grid.getEntryKey(), rows[rows.length - 1]);
                grid.clickRow(rows[rows.length - 1]);
            }
        } else {
            throw new KDBizException("No grid or list " + controlKey);
        }
    }

    /** Clicks a hyperlink cell of a list or entry grid. */
    public void clickHyperLink(String controlKey, String field, int row) {
        newRequest();
        Control c = getControl(controlKey);
        if (c instanceof BillList) {
            ((BillList) c).clickHyperLink(field, row);
        } else if (c instanceof EntryGrid) {
            EntryGrid grid = (EntryGrid) c;
            model.setEntryCurrentRowIndex(grid.getEntryKey(), row);
            grid.clickHyperLink(field, row);
        } else {
            throw new KDBizException("No grid or list " + controlKey);
        }
    }

    /** Clicks a control: a button/label (its listeners, then its operation), a tab page, a progress tick. */
    public void click(String key) {
        newRequest();
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof Tab && ((Tab) c).getPages().contains(key)) {
                ((Tab) c).selectTab(key);
                return;
            }
        }
        if (items.containsKey(key) && !controls.containsKey(key)) {
            clickItem(items.get(key), key);
            return;
        }
        Control c = getControl(key);
        if (c instanceof ProgressBar) {
            ((ProgressBar) c).tick();
            return;
        }
        boolean heard = c != null && c.click();
        if (isBound(key)) {
            doOperation(key, OperateOption.create());
        } else if (!heard && c == null) {
            throw new KDBizException("No control " + key);
        }
    }

    /** Clicks an item of a toolbar: beforeItemClick (cancel stops), itemClick, then its operation if bound. */
    public void clickItem(String toolbarKey, String itemKey) {
        newRequest();
        Control toolbar = getControl(toolbarKey);
        Object source = toolbar == null ? this : toolbar;
        String opKey = isBound(itemKey) ? operationKey(itemKey) : null;
        List<ItemClickListener> listeners = new ArrayList<>(plugins);
        if (toolbar instanceof Toolbar) {
            for (ItemClickListener l : ((Toolbar) toolbar).getItemClickListeners()) {
                if (!listeners.contains(l)) {
                    listeners.add(l);
                }
            }
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, itemKey, opKey);
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent click = new ItemClickEvent(source, itemKey, opKey);
        for (ItemClickListener l : listeners) {
            l.itemClick(click);
        }
        if (opKey != null) {
            doOperation(itemKey, OperateOption.create());
        }
    }

    /** Opens the look-up of a base-data field (row -1: header or current row); returns the look-up list or null. */
    public FormView f7(String field, int row) {
        IDataEntityProperty p = model.getProperty(field);
        String baseEntity = baseEntityOf(p);
        if (baseEntity == null) {
            throw new KDBizException(field + " is not a base-data field");
        }
        EntryProp entry = model.getEntryOf(field);
        if (entry != null) {
            if (row < 0) {
                row = model.getEntryCurrentRowIndex(entry.getName());
            } else {
                model.setEntryCurrentRowIndex(entry.getName(), row);
            }
        }
        newRequest();
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_listf7");
        lp.setBillFormId(baseEntity);
        lp.setMultiSelect(p instanceof MulBasedataProp);
        lp.getOpenStyle().setShowType(ShowType.Modal);
        BasedataEdit edit = getControl(field);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, row, lp);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        shownForms.add(lp);
        return ListView.openLookup(lp, this, field, row);
    }

    /** The entity a base-data or multi-select base-data field refers to; null for other fields. */
    protected static String baseEntityOf(IDataEntityProperty p) {
        return p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId()
                : p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
    }

    /** Answers the waiting confirmation. */
    public void answerConfirm(boolean yes) {
        PendingConfirm pc = pendingConfirm;
        if (pc == null) {
            throw new KDBizException("No confirmation is waiting");
        }
        newRequest();
        pendingConfirm = null;
        ConfirmCallBackListener l = pc.listener();
        if (l != null && l.getPlugin() != null) {
            current(l.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(this, l.getCallBackId(), yes ? MessageBoxResult.Yes : MessageBoxResult.No));
        }
    }

    /** This request's instance of the plug-in class that registered a callback. */
    private AbstractFormPlugin current(Object plugin) {
        for (AbstractFormPlugin p : plugins) {
            if (p.getClass() == plugin.getClass()) {
                return p;
            }
        }
        return (AbstractFormPlugin) plugin;
    }

    // ---- child forms ----

    /** A child closed: a look-up sets its field (unless it has a callback); a callback tells its plug-in. */
    protected void childClosed(FormView child, Object data) {
        newRequest();
        CloseCallBack callBack = child.showParameter.getCloseCallBack();
        if (child.f7Field != null && callBack == null) {
            if (data instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) data).isEmpty()) {
                fillLookup(child.f7Field, child.f7Row, (ListSelectedRowCollection) data);
            }
            return;
        }
        if (callBack != null && callBack.getPlugin() != null) {
            current(callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), data));
        }
    }

    protected void fillLookup(String field, int row, ListSelectedRowCollection rows) {
        boolean mul = model.getProperty(field) instanceof MulBasedataProp;
        Object value = mul ? rows.getPrimaryKeyValues() : rows.get(0).getPrimaryKeyValue();
        setFieldValue(field, value, row);
        BasedataEdit edit = getControl(field);
        AfterF7SelectEvent e = new AfterF7SelectEvent(edit, rows.get(0).getPrimaryKeyValue(), row);
        for (AfterF7SelectListener l : new ArrayList<>(edit.getAfterF7SelectListeners())) {
            l.afterF7Select(e);
        }
    }

    public void setLookupTarget(String field, int row) {
        this.f7Field = field;
        this.f7Row = row;
    }

    public String getLookupField() { return f7Field; }

    // ---- operations ----

    /** "operations": control/item key (or operation key) → operation key. */
    protected JSONObject operations() {
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        return ops == null ? new JSONObject() : ops;
    }

    protected boolean isBound(String key) { return operations().containsKey(key); }

    private String operationKey(String key) {
        String v = operations().getString(key);
        return v == null ? key : v;
    }

    /**
     * The operation a control/item key or operation key stands for; "opTypes":{"<opKey>":{"type":..,
     * "parameter":{..},"entry":..}} gives its type (default: the key) and parameters.
     */
    protected FormOperate createOperate(String key, OperateOption option) {
        String opKey = operationKey(key);
        JSONObject types = meta == null ? null : meta.getJSONObject("opTypes");
        JSONObject def = types == null ? null : types.getJSONObject(opKey);
        String type = def != null && def.getString("type") != null ? def.getString("type") : opKey;
        FormOperate op = "donothing".equals(type) ? new Donothing() : new FormOperate();
        op.setOperateKey(opKey);
        op.setType(type);
        op.setEntityId(getEntityId());
        op.setView(this);
        op.setOption(option == null ? OperateOption.create() : option);
        if (def != null && def.getJSONObject("parameter") != null) {
            op.getParameter().putAll(def.getJSONObject("parameter"));
        }
        if (def != null && def.getString("entry") != null) {
            op.getParameter().put("entry", def.getString("entry"));
        }
        return op;
    }

    /** beforeDoOperation (cancel stops), run, afterDoOperation with the result. */
    protected OperationResult doOperation(String key, OperateOption option) {
        FormOperate op = createOperate(key, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        each(p -> p.beforeDoOperation(before));
        if (before.isCancel() || before.cancel) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = runOperation(op);
        lastOperationResult = result;
        if (result != null && !result.isSuccess()) {
            showErrorNotification(describe(result));
        }
        each(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, op.getOperateKey(), result)));
        return result;
    }

    /** The message and error lines of a result. */
    public static String describe(OperationResult result) {
        StringBuilder sb = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        if (result.getAllErrorOrValidateInfo() != null) {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                sb.append(sb.length() == 0 ? "" : "; ").append(info.getMessage());
            }
        }
        return sb.length() == 0 ? "operation failed" : sb.toString();
    }

    protected static OperationResult success(String message) {
        OperationResult r = new OperationResult();
        r.setSuccess(true);
        r.setMessage(message);
        return r;
    }

    /** Runs the operation on this form's data. */
    protected OperationResult runOperation(FormOperate op) {
        String type = op.getType();
        Object pk = model == null ? null : model.getDataEntity().getPkValue();
        switch (type) {
            case "refresh":
                // a record not stored yet (even with a pk given early) keeps its data
                if (!isEmptyPk(pk) && DataStore.record(getEntityId(), pk) != null) {
                    model.load(pk);
                }
                bindData();
                return success(null);
            case "newentry":
            case "addentry":
            case "insertentry":
                model.createNewEntryRow(entryOf(op));
                return success(null);
            case "deleteentry": {
                String entry = entryOf(op);
                EntryGrid grid = getControl(entry);
                int[] rows = grid.getSelectRows();
                if (rows.length == 0) {
                    int current = model.getEntryCurrentRowIndex(entry);
                    rows = current < 0 ? new int[0] : new int[]{current};
                }
                java.util.Arrays.sort(rows);
                for (int i = rows.length - 1; i >= 0; i--) {
                    model.deleteEntryRow(entry, rows[i]);
                }
                grid.selectRows();
                return success(null);
            }
            case "copyentry": {
                String entry = entryOf(op);
                EntryGrid grid = getControl(entry);
                int[] rows = grid.getSelectRows();
                int from = rows.length > 0 ? rows[0] : model.getEntryCurrentRowIndex(entry);
                DynamicObject source = model.getEntryRowEntity(entry, from);
                if (source == null) {
                    throw new KDBizException("Select a row of " + entry + " first");
                }
                int to = model.createNewEntryRow(entry);
                DynamicObject target = model.getEntryRowEntity(entry, to);
                for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
                    if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                        target.set(p.getName(), source.get(p.getName()));
                    }
                }
                return success(null);
            }
            case "new":
            case "addnew":
                model.createNewData();
                each(p -> p.afterCreateNewData(new EventObject(this)));
                bindData();
                model.setDataChanged(false);
                return success(null);
            case "copy":
                openCopy();
                return success(null);
            case "close":
                close();
                return success(null);
            case "donothing":
                return success(null);
            case "push":
                return push(getEntityId(), op, new Object[]{pk});
            default:
                return runOnData(op, pk);
        }
    }

    private String entryOf(FormOperate op) {
        Object entry = op.getParameter().get("entry");
        if (entry != null) {
            return entry.toString();
        }
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                return p.getName();
            }
        }
        throw new KDBizException(getFormId() + " has no entry");
    }

    /** save, submit, audit ... on the form's record; afterwards the stored record is shown again (no new binding). */
    private OperationResult runOnData(FormOperate op, Object pk) {
        OperationResult result = Operations.run(op.getType(), new DynamicObject[]{model.getDataEntity()}, op.getOption());
        boolean plain = java.util.Arrays.asList(PLAIN_OPERATIONS).contains(op.getType());
        Object newPk = model.getDataEntity().getPkValue();
        if (plain && result.isSuccess() && !isEmptyPk(newPk) && DataStore.find(getEntityId(), newPk) != null) {
            model.load(newPk);
            model.setDataChanged(false);
        }
        return result;
    }

    protected OperationResult push(String source, FormOperate op, Object[] pks) {
        Object target = op.getParameter().get("targetbill");
        if (target == null) {
            throw new KDBizException("Operation " + op.getOperateKey() + " names no targetbill");
        }
        List<DynamicObject> saved = ConvertService.push(source, target.toString(), pks);
        OperationResult r = success(saved.size() + " " + target + " saved");
        for (DynamicObject d : saved) {
            r.getSuccessPkIds().add(d.getPkValue());
        }
        return r;
    }

    /** Opens a new form holding a copy of this record (pks cleared, status back to new). */
    private void openCopy() {
        DynamicObject copy = model.getDataEntity().copy();
        copy.set("id", 0L);
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : (DynamicObjectCollection) copy.get(p.getName())) {
                    row.set("id", 0L);
                }
            }
        }
        if (model.getDataEntityType().getProperty("billstatus") != null) {
            copy.set("billstatus", "A");
        }
        if (model.getDataEntityType().getProperty("billno") != null) {
            copy.set("billno", null);
        }
        BillShowParameter p = new BillShowParameter();
        p.setFormId(getFormId());
        p.setStatus(OperationStatus.ADDNEW);
        FormView v = new FormView(p, meta, this);
        v.copySource = copy;
        shownForms.add(p);
        v.start();
    }

    // ---- what the form shows ----

    public List<Notice> getNotices() { return notices; }

    public PendingConfirm getPendingConfirm() { return pendingConfirm; }

    /** Parameters of the forms this form has shown, in order. */
    public List<FormShowParameter> getShownForms() { return shownForms; }

    /** The open child forms of this form. */
    public List<FormView> getChildren() {
        List<FormView> children = new ArrayList<>();
        for (FormView v : SessionManager.getViews()) {
            if (v.parent == this) {
                children.add(v);
            }
        }
        return children;
    }

    public FormView getParent() { return parent; }

    public List<AbstractFormPlugin> getPlugins() { return plugins; }

    public Map<String, Control> getControls() { return controls; }

    public FormDataModel getFormModel() { return model; }

    public OperationResult getLastOperationResult() { return lastOperationResult; }

    public Object getReturnData() { return returnData; }

    public boolean isClosed() { return closed; }

    public boolean isVisible(String key) { return !Boolean.FALSE.equals(visible.get(key)); }

    public boolean isEnabled(String key) { return !Boolean.FALSE.equals(enabled.get(key)); }

    /** Enabled state of a field in an entry row (a row setting wins over the column setting). */
    public boolean isEnabled(String key, int row) {
        Boolean v = enabled.get(key + "#" + row);
        return v != null ? v : isEnabled(key);
    }

    public Map<String, Boolean> getVisibleStates() { return visible; }

    public Map<String, Boolean> getEnabledStates() { return enabled; }
}
