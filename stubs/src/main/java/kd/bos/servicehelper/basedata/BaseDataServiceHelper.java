/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.servicehelper.basedata;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public final class BaseDataServiceHelper {

    private static final String[] ORG_FIELDS = {"useorg", "createorg", "company", "org"};

    private BaseDataServiceHelper() {
    }

    /**
     * The base data an organisation may use. The stand-in has no sharing or assignment rules: a record belongs to
     * the org in its first field of useorg, createorg, company, org; an entity without such a field is open to all.
     */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        MainEntityType type = DataStore.type(entity);
        for (String field : ORG_FIELDS) {
            if (type.getProperty(field) != null) {
                return new QFilter(field, "=", orgId);
            }
        }
        return new QFilter("id", "is not null", null);
    }
}
