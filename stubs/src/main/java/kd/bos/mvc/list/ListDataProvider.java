/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the rows of a list: the stored records of the entity that pass the list's filters, in the
 * list's order. A plug-in may hand a list its own provider (a subclass) to change the rows.
 */
public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public void setEntityId(String entityId) { this.entityId = entityId; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }

    /** Records start..start+limit of the list (limit < 0: all), ordered as a query joined to the entries the order names. */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = List.of(BusinessDataServiceHelper.load(entityId, null, qFilters.toArray(new QFilter[0]), orderBy));
        DynamicObjectCollection result = new DynamicObjectCollection();
        int end = limit < 0 ? rows.size() : Math.min(rows.size(), start + limit);
        for (int i = Math.max(0, start); i < end; i++) {
            result.add(rows.get(i));
        }
        return result;
    }
}
