/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/** Filter event of a filter column's look-up; also tells the values chosen in the common filter. */
public class FilterColumnSetFilterEvent extends SetFilterEvent {
    private final Map<String, List<Object>> commonFilterValues;

    public FilterColumnSetFilterEvent(Object source, List<QFilter> qFilters, Map<String, List<Object>> commonFilterValues) {
        super(source, qFilters);
        this.commonFilterValues = commonFilterValues;
    }

    /** Values chosen in the common filter column of this field ("company.id" also finds the "company.name" column). */
    public List<Object> getCommonFilterValue(String fieldName) {
        List<Object> values = commonFilterValues.get(fieldName);
        if (values == null) {
            String first = fieldName.split("\\.")[0];
            for (Map.Entry<String, List<Object>> e : commonFilterValues.entrySet()) {
                if (e.getKey().split("\\.")[0].equals(first)) {
                    values = e.getValue();
                }
            }
        }
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }
}
