/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a filter grid (a JSON bean): field path, compare type, values and logic.
 * compareType: an operator text (=, !=, <>, >, >=, <, <=, like, in, not in, is null, is not null) or the code "67" (equals).
 * logic: how this row joins the rows before it, "0" = and, "1" = or (ignored on the first row).
 */
public class SimpleFilterRow {

    private String fieldName;
    private String compareType;
    private List<FilterValue> value = new ArrayList<>();
    private String logic = "0";

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value == null ? new ArrayList<>() : value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
