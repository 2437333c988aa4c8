/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.mvc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.botp.ConvertService;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DataStore;
import kd.tmc.fbp.common.param.ParamMap;

/**
 * The host's part as a console: reads commands from stdin, acts on the current form (the most
 * recently opened one still open) and prints what the forms show after each command.
 */
public class HostConsole {
    private final PrintStream out;
    private final Map<FormView, Integer> seenNotices = new IdentityHashMap<>();
    private final Map<FormView, Map<String, String>> values = new IdentityHashMap<>();
    private final Map<FormView, Object> seenConfirms = new IdentityHashMap<>();
    private final Map<FormView, OperationResult> seenResults = new IdentityHashMap<>();
    private List<FormView> knownViews = new ArrayList<>();

    public HostConsole(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        HostConsole console = new HostConsole(System.out);
        for (String file : args) {
            console.execute("data " + file);
        }
        console.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    public void run(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            String command = line.trim();
            if (!command.isEmpty() && !command.startsWith("#")) {
                out.println("> " + command);
                execute(command);
            }
        }
    }

    /** Runs one command and prints what changed. */
    public void execute(String line) {
        try {
            runCommand(line);
        } catch (RuntimeException e) {
            out.println("error: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
        }
        report();
    }

    private FormView current() {
        FormView v = SessionManager.getCurrent();
        if (v == null) {
            throw new KDBizException("No form is open");
        }
        return v;
    }

    private void runCommand(String line) {
        List<String> t = tokens(line);
        String cmd = t.get(0);
        switch (cmd) {
            case "data":
                DataStore.loadData(Path.of(t.get(1)));
                out.println("loaded " + t.get(1));
                break;
            case "open": { // open <formId> [pk [key=value...]]: the values are custom parameters of the form
                BillShowParameter p = new BillShowParameter();
                p.setFormId(t.get(1));
                p.setPkId(t.size() > 2 ? t.get(2) : null);
                t.stream().skip(3).map(kv -> kv.split("=", 2)).forEach(kv -> p.setCustomParam(kv[0], kv[1]));
                FormView.open(p);
                break;
            }
            case "list":
                ListView.open(t.get(1));
                break;
            case "set": {
                FormView v = current();
                Object value = "null".equals(t.get(2)) ? null : t.get(2);
                if (v.getControls().get(t.get(1)) instanceof FilterGrid) {
                    // the user's rows of a filter grid: set <grid> <FilterCondition JSON>
                    String json = line.replaceFirst("^set\\s+\\S+\\s*", "");
                    ((FilterGrid) v.getControls().get(t.get(1))).SetValue(JSON.parseObject(json, FilterCondition.class));
                } else if (v instanceof ListView) {
                    List<Object> filter = value == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(t.get(2).split(",")));
                    ((ListView) v).setFilterValue(t.get(1), filter);
                } else {
                    v.setFieldValue(t.get(1), value, t.size() > 3 ? Integer.parseInt(t.get(3)) : -1);
                }
                break;
            }
            case "addrow":
                current().getModel().createNewEntryRow(t.get(1));
                break;
            case "delrow":
                current().getModel().deleteEntryRow(t.get(1), Integer.parseInt(t.get(2)));
                break;
            case "import": // import <entry> [{"field":value,...},...]
                current().importRows(t.get(1), (List) JSON.parseArray(line.replaceFirst("^import\\s+\\S+\\s*", "")));
                break;
            case "select":
                current().select(t.get(1), t.subList(2, t.size()).stream().mapToInt(Integer::parseInt).toArray());
                break;
            case "click":
                current().click(t.get(1));
                break;
            case "item":
                current().clickItem(t.get(1), t.get(2));
                break;
            case "op": {
                FormView v = current();
                OperationResult r = v.invokeOperation(t.get(1));
                if (r != v.getLastOperationResult()) {
                    out.println("operation " + t.get(1) + " cancelled");
                }
                break;
            }
            case "link":
                current().clickHyperLink(t.get(1), t.get(2), Integer.parseInt(t.get(3)));
                break;
            case "f7": {
                FormView v = current();
                if (v instanceof ListView) {
                    ((ListView) v).filterLookup(t.get(1));
                } else {
                    v.f7(t.get(1), t.size() > 2 ? Integer.parseInt(t.get(2)) : -1);
                }
                FormView lookup = SessionManager.getCurrent();
                if (lookup != v) {
                    show(lookup, new ArrayList<>());
                }
                break;
            }
            case "confirm":
                confirmView().answerConfirm("yes".equalsIgnoreCase(t.get(1)));
                break;
            case "close": {
                String json = line.substring(5).trim();
                current().close(json.isEmpty() ? null : returnData(json));
                break;
            }
            case "push": {
                // push <source> <target> [<rule id>] <pk>...: without a rule id the first enabled rule is used
                String ruleId = t.size() > 3 && !t.get(3).matches("\\d+") ? t.get(3) : null;
                Object[] pks = t.subList(ruleId == null ? 3 : 4, t.size()).stream().map(s -> (Object) Long.valueOf(s)).toArray();
                for (DynamicObject d : ConvertService.push(t.get(1), t.get(2), ruleId, pks)) {
                    out.println("pushed " + t.get(2) + " " + describe(d));
                }
                break;
            }
            case "show":
                show(current(), t.subList(1, t.size()));
                break;
            default:
                throw new KDBizException("Unknown command " + cmd);
        }
    }

    private FormView confirmView() {
        FormView v = SessionManager.getCurrent();
        if (v != null && v.getPendingConfirm() != null) {
            return v;
        }
        List<FormView> views = SessionManager.getViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i).getPendingConfirm() != null) {
                return views.get(i);
            }
        }
        throw new KDBizException("No confirmation is waiting");
    }

    /** Return data of a closing dialog: a map; text values shaped yyyy-MM-dd become dates, {"<entity>":pk} that record. */
    private static Object returnData(String json) {
        Object parsed = JSON.parse(json);
        if (!(parsed instanceof JSONObject)) {
            return parsed;
        }
        Map<String, Object> map = new ParamMap();
        for (Map.Entry<String, Object> e : ((JSONObject) parsed).entrySet()) {
            Object v = e.getValue();
            if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}")) {
                try {
                    v = new SimpleDateFormat("yyyy-MM-dd").parse((String) v);
                } catch (java.text.ParseException ex) {
                    throw new KDBizException("Not a date: " + v);
                }
            } else if (v instanceof JSONObject && ((JSONObject) v).size() == 1) {
                String entity = ((JSONObject) v).keySet().iterator().next();
                v = DataStore.find(entity, ((JSONObject) v).get(entity));
            }
            map.put(e.getKey(), v);
        }
        return map;
    }

    // ---- printing ----

    private void report() {
        List<FormView> views = SessionManager.getViews();
        for (FormView old : knownViews) {
            if (!views.contains(old)) {
                out.println("closed " + old.getFormId() + (old.getReturnData() == null ? "" : " returning " + text(old.getReturnData())));
                values.remove(old);
            }
        }
        for (FormView v : views) {
            if (!knownViews.contains(v)) {
                out.println("opened " + describe(v));
            }
            List<FormView.Notice> notices = v.getNotices();
            for (int i = seenNotices.getOrDefault(v, 0); i < notices.size(); i++) {
                out.println("[" + v.getFormId() + "] " + notices.get(i));
            }
            seenNotices.put(v, notices.size());
            if (v.getPendingConfirm() != null && seenConfirms.get(v) != v.getPendingConfirm()) {
                out.println("[" + v.getFormId() + "] waiting for confirm yes|no: " + v.getPendingConfirm().message());
            }
            seenConfirms.put(v, v.getPendingConfirm());
            OperationResult r = v.getLastOperationResult();
            if (r != null && seenResults.get(v) != r) {
                out.println("[" + v.getFormId() + "] operation " + (r.isSuccess() ? "succeeded" : "failed")
                        + (r.getMessage() == null ? "" : ": " + r.getMessage()));
            }
            seenResults.put(v, r);
            Map<String, String> now = snapshot(v);
            Map<String, String> before = values.get(v);
            if (before != null) {
                for (Map.Entry<String, String> e : now.entrySet()) {
                    String old = before.get(e.getKey());
                    if (!e.getValue().equals(old)) {
                        out.println("[" + v.getFormId() + "] " + e.getKey() + ": " + (old == null ? "" : old) + " -> " + e.getValue());
                    }
                }
            }
            values.put(v, now);
        }
        knownViews = views;
    }

    private static String describe(FormView v) {
        FormShowParameter p = v.getFormShowParameter();
        StringBuilder sb = new StringBuilder(String.valueOf(p.getFormId()));
        if (p instanceof ListShowParameter) {
            sb.append(" list of ").append(((ListShowParameter) p).getBillFormId());
        }
        if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
            sb.append(" pk=").append(((BillShowParameter) p).getPkId());
        }
        sb.append(" status=").append(p.getStatus()).append(" show=").append(p.getOpenStyle().getShowType());
        if (p.getCaption() != null) {
            sb.append(" caption=").append(p.getCaption());
        }
        if (!p.getCustomParams().isEmpty()) {
            sb.append(" params=").append(text(p.getCustomParams()));
        }
        if (p.getCloseCallBack() != null) {
            sb.append(" callback=").append(p.getCloseCallBack().getActionId());
        }
        if (v.getParent() != null) {
            sb.append(" from ").append(v.getParent().getFormId());
        }
        if (v.getFormModel() == null && !(v instanceof ListView)) {
            sb.append(" (no metadata: close it with close [json])");
        }
        return sb.toString();
    }

    /** Every value the form shows, keyed field, entry[row].field, list row, label text. */
    private static Map<String, String> snapshot(FormView v) {
        Map<String, String> map = new LinkedHashMap<>();
        if (v.getFormModel() != null) {
            DynamicObject data = v.getFormModel().getDataEntity();
            for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
                if (p instanceof EntryProp) {
                    DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                    for (int i = 0; i < rows.size(); i++) {
                        for (IDataEntityProperty rp : rows.get(i).getDynamicObjectType().getProperties()) {
                            map.put(p.getName() + "[" + i + "]." + rp.getName(), text(rows.get(i).get(rp.getName())));
                        }
                    }
                    map.put(p.getName() + ".rows", String.valueOf(rows.size()));
                } else {
                    map.put(p.getName(), text(data.get(p.getName())));
                }
            }
        }
        for (Control c : v.getControls().values()) {
            if (c instanceof Label && ((Label) c).getText() != null) {
                map.put(c.getKey() + ".text", ((Label) c).getText());
            } else if (c instanceof BillList) {
                map.put(c.getKey() + ".rows", String.valueOf(((BillList) c).getCurrentListAllRowCollection().size()));
            } else if (c instanceof ComboEdit && ((ComboEdit) c).getComboItems() != null) {
                List<String> items = new ArrayList<>();
                ((ComboEdit) c).getComboItems().forEach(i -> items.add(i.getValue() + " " + i.getCaption()));
                map.put(c.getKey() + ".items", items.toString());
            } else if (c instanceof FilterGrid && ((FilterGrid) c).getEntityNumber() != null) {
                FilterGrid grid = (FilterGrid) c;
                List<Object> columns = new ArrayList<>();
                grid.getFilterColumns().forEach(col -> columns.add(col.get("fieldName")));
                map.put(c.getKey() + ".columns", grid.getEntityNumber() + " " + columns);
                map.put(c.getKey() + ".rows", JSON.toJSONString(grid.getFilterGridState().getFilterCondition()));
            }
        }
        return map;
    }

    private void show(FormView v, List<String> fields) {
        out.println(describe(v));
        if (v instanceof ListView) {
            ListView lv = (ListView) v;
            out.println("filter " + text(lv.getFilterValues()));
            printList(lv.getMainList(), lv.getColumnKeys());
        }
        Map<String, String> snap = snapshot(v);
        for (Map.Entry<String, String> e : snap.entrySet()) {
            if (fields.isEmpty() || fields.stream().anyMatch(f -> e.getKey().equals(f) || e.getKey().startsWith(f + "[")
                    || e.getKey().endsWith("." + f))) {
                out.println("  " + e.getKey() + " = " + e.getValue());
            }
        }
        if (fields.isEmpty()) {
            for (Control c : v.getControls().values()) {
                if (c instanceof BillList && !(v instanceof ListView && c == ((ListView) v).getMainList())) {
                    out.println("list " + c.getKey() + ":");
                    printList((BillList) c, null);
                }
            }
            hidden(v);
        }
    }

    private void printList(BillList list, List<String> columns) {
        List<String> selected = new ArrayList<>();
        list.getSelectedRows().forEach(r -> selected.add(String.valueOf(r.getRowKey())));
        int n = list.getCurrentListAllRowCollection().size();
        for (int i = 0; i < n; i++) {
            StringBuilder sb = new StringBuilder(selected.contains(String.valueOf(i)) ? " *" : "  ");
            sb.append(i).append(": ").append(list.getCurrentListAllRowCollection().get(i));
            List<String> keys = columns;
            if (keys == null) {
                keys = new ArrayList<>();
                for (IDataEntityProperty p : list.getRecord(i).getDynamicObjectType().getProperties()) {
                    if (!(p instanceof EntryProp)) {
                        keys.add(p.getName());
                    }
                }
            }
            for (String key : keys) {
                sb.append(" | ").append(key).append("=").append(text(list.getCellValue(i, key)));
            }
            out.println(sb);
        }
    }

    private void hidden(FormView v) {
        printOff("hidden", v.getVisibleStates());
        printOff("locked", v.getEnabledStates());
    }

    /** Prints the keys these states switch off, if any. */
    private void printOff(String label, Map<String, Boolean> states) {
        List<String> off = new ArrayList<>();
        states.forEach((k, b) -> {
            if (!b) {
                off.add(k);
            }
        });
        if (!off.isEmpty()) {
            out.println("  " + label + ": " + off);
        }
    }

    /** How a value is printed: records by number/name and pk, dates as dates, collections as lists. */
    public static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            return describe((DynamicObject) v);
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                items.add(row.getDynamicObjectType().getProperty("fbasedataid") != null ? text(row.get("fbasedataid")) : describe(row));
            }
            return items.toString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Map) {
            Map<String, String> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(String.valueOf(k), text(x)));
            return m.toString();
        }
        if (v instanceof List) {
            List<String> items = new ArrayList<>();
            ((List<?>) v).forEach(x -> items.add(text(x)));
            return items.toString();
        }
        return v.toString();
    }

    private static String describe(DynamicObject d) {
        for (String key : new String[]{"number", "billno", "name"}) {
            if (d.getDynamicObjectType().getProperty(key) != null && d.get(key) != null && !d.get(key).toString().isEmpty()) {
                return d.get(key) + "#" + d.getPkValue();
            }
        }
        return "#" + d.getPkValue();
    }

    /** Splits on blanks; "double quotes" keep blanks inside a token. */
    private static List<String> tokens(String line) {
        List<String> result = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (sb.length() > 0) {
                    result.add(sb.toString());
                    sb.setLength(0);
                }
            } else {
                sb.append(c);
            }
        }
        if (sb.length() > 0) {
            result.add(sb.toString());
        }
        return result;
    }
}
