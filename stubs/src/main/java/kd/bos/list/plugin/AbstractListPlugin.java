/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of list plug-ins: the list's filter, column, data-provider and hyperlink events. */
public abstract class AbstractListPlugin extends AbstractFormPlugin {
    /** The list builds its filter (before its rows are read). */
    public void setFilter(SetFilterEvent e) {
    }

    /** The filter container is set up: common filter columns and their defaults. */
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    /** A filter column's look-up builds its filter; the source is the filter column. */
    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    /** A hyperlink of the list was clicked; cancel to stop the list opening the record. */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
