/* Stand-in of the shared treasury helpers (kd.tmc.fbp) for running the fca plug-ins; not the real API. */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class TmcBusinessBaseHelper {

    /** The amount rounded to the precision, as plain text; no amount counts as zero. */
    public static String formatDecimal(BigDecimal value, int precision) {
        BigDecimal amount = value == null ? BigDecimal.ZERO : value;
        return amount.setScale(precision, RoundingMode.HALF_UP).toPlainString();
    }

    /** The base currency (bos_org.basecurrency) of the organisation, or null. */
    public static DynamicObject getBaseCurrency(long orgId) {
        DynamicObject org = TmcDataServiceHelper.loadSingle(orgId, "bos_org");
        return org == null ? null : org.getDynamicObject("basecurrency");
    }
}
