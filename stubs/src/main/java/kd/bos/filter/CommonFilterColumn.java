/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter column of the common filter area; it may hold several default values. The list applies
 * the filter field in the default values when the list first shows.
 */
public class CommonFilterColumn extends FilterColumn {

    private List<Object> defaultValues = new ArrayList<>();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setDefaultValues(List defaultValues) {
        this.defaultValues = defaultValues == null ? new ArrayList<>() : new ArrayList<Object>(defaultValues);
    }

    /** A single default replaces the list; null or "" clears it. */
    @Override
    public void setDefaultValue(String defaultValue) {
        super.setDefaultValue(defaultValue);
        defaultValues = new ArrayList<>();
        if (defaultValue != null && !defaultValue.isEmpty()) {
            defaultValues.add(defaultValue);
        }
    }
}
