/* Stand-in of the shared treasury helpers (kd.tmc.fbp) for running the fca plug-ins; not the real API. */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Organisation permissions. The stand-in keeps no permission data: the current user holds every
 * permission item on every organisation in the store (bos_org); other users hold none.
 */
public class TmcOrgDataHelper {

    /** Organisations where the user holds the permission item on the entity. */
    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entityId, String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        if (userId == null || userId != RequestContext.get().getCurrUserId()) {
            return orgIds;
        }
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[0])) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    public static boolean hasPermission(String appId, long userId, long orgId, String entityId, String permItemId) {
        return getAuthorizedBankOrgId(userId, appId, entityId, permItemId).contains(orgId);
    }

    /** The current organisation when the user holds the item there, else the first one held, else null. */
    public static DynamicObject getCurrentPermOrg(String appId, String entityId, String permItemId) {
        RequestContext context = RequestContext.get();
        List<Long> orgIds = getAuthorizedBankOrgId(context.getCurrUserId(), appId, entityId, permItemId);
        if (orgIds.isEmpty()) {
            return null;
        }
        long orgId = orgIds.contains(context.getOrgId()) ? context.getOrgId() : orgIds.get(0);
        return TmcDataServiceHelper.loadSingle(orgId, "bos_org");
    }

    public static long getCurrentOrgId() {
        return RequestContext.get().getOrgId();
    }
}
