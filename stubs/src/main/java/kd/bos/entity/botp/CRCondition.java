/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

/** A conversion rule's condition on the source bills: the filter grid rows plus their readable text (a JSON bean). */
public class CRCondition extends CRFormula {

    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
