/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/** Tab pages; selecting a page tells the tab-select listeners. */
public class Tab extends Container {
    private final List<String> pages = new ArrayList<>();
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public List<String> getPages() { return pages; }

    public void addPage(String page) {
        pages.add(page);
        if (currentTab == null) {
            currentTab = page;
        }
    }

    public String getCurrentTab() { return currentTab; }

    public void addTabSelectListener(TabSelectListener listener) { listeners.add(listener); }

    @Override
    public void clearListeners() {
        super.clearListeners();
        listeners.clear();
    }

    /** The user selects a page. */
    public void selectTab(String page) {
        currentTab = page;
        TabSelectEvent e = new TabSelectEvent(this, page);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(e);
        }
    }
}
