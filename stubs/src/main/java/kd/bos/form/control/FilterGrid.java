/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

/** A grid where the user builds a filter condition over an entity's columns. */
public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private FilterCondition filterCondition;

    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getEntityNumber() { return entityNumber; }
    public void setFilterColumns(List<Map<String, Object>> filterColumns) { this.filterColumns = filterColumns; }
    public List<Map<String, Object>> getFilterColumns() { return filterColumns; }

    /** Shows the given condition (the user's edits replace it the same way). */
    public void SetValue(FilterCondition condition) { this.filterCondition = condition; }

    public FilterGridState getFilterGridState() {
        if (filterCondition == null) {
            filterCondition = new FilterCondition();
        }
        return new FilterGridState(filterCondition);
    }

    /** What the grid currently holds. */
    public static class FilterGridState {
        private final FilterCondition filterCondition;

        public FilterGridState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() { return filterCondition; }
    }
}
