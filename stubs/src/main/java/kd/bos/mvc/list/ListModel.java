/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.filter.FilterParameter;

/** Model of a list control: its entity and the filter its rows were last read with. */
public class ListModel implements IListModel {
    private String entityId;
    private FilterParameter filterParameter;

    public void setEntityId(String entityId) { this.entityId = entityId; }

    /** The filter of the last read, or null before the first read. */
    public FilterParameter getFilterParameter() { return filterParameter; }

    public void setFilterParameter(FilterParameter filterParameter) { this.filterParameter = filterParameter; }
}
