/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

/** List plug-in event: the user searched with the filter values given. */
public class FilterContainerSearchClickArgs {
    private final Map<String, List<Object>> filterValues;

    public FilterContainerSearchClickArgs(Map<String, List<Object>> filterValues) {
        this.filterValues = filterValues;
    }
}
