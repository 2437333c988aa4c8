/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

/** List plug-in event: the filter container is set up (columns and their default values). */
public class FilterContainerInitArgs {
    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent) {
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() { return filterContainerInitEvent; }
    public List<FilterColumn> getCommonFilterColumns() { return filterContainerInitEvent.getCommonFilterColumns(); }
    public List<FilterColumn> getFastFilterColumns() { return filterContainerInitEvent.getFastFilterColumns(); }
}
