/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.servicehelper.operation;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Deletes the records with these pks; returns how many existed. */
    public static int delete(DynamicObjectType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            if (DataStore.record(type.getName(), pk) != null) {
                DataStore.delete(type.getName(), pk);
                count++;
            }
        }
        return count;
    }

    /** Deletes the records passing the filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (Map<String, Object> rec : DataStore.distinct(DataStore.hits(entity, filters, List.of()))) {
            DataStore.delete(entity, rec.get("id"));
            count++;
        }
        return count;
    }
}
