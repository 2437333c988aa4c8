/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/** The grid of an entry: selected rows, footer values, row-click and hyperlink listeners. */
public class EntryGrid extends Control {
    private String entryKey;
    private int[] selectRows = new int[0];
    private final Map<String, String> floatButtomData = new HashMap<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public String getEntryKey() { return entryKey == null ? getKey() : entryKey; }
    public void setEntryKey(String entryKey) { this.entryKey = entryKey; }

    public int[] getSelectRows() { return selectRows.clone(); }

    public void selectRows(int... rows) { selectRows = rows.clone(); }

    public void setFloatButtomData(Map<String, String> data) { floatButtomData.putAll(data); }

    public void addHyperClickListener(HyperLinkClickListener listener) { hyperLinkListeners.add(listener); }

    public void addRowClickListener(RowClickEventListener listener) { rowClickListeners.add(listener); }

    @Override
    public void clearListeners() {
        super.clearListeners();
        hyperLinkListeners.clear();
        rowClickListeners.clear();
    }

    /** The user clicks a row: it becomes the selection and the listeners are told. */
    public void clickRow(int row) {
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(e);
        }
    }

    /** The user clicks a hyperlink cell. */
    public void clickHyperLink(String fieldName, int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(e);
        }
    }
}
