/* Stand-in of the shared treasury helpers (kd.tmc.fbp) for running the fca plug-ins; not the real API. */
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.tmc.fbp.common.enums.BalanceTypeEnum;

/**
 * Application parameters. The stand-in reads them from the settings (JVM system property
 * {@code fca.param.<key>}); unset parameters take the default the callers imply.
 */
public class TmcParameterHelper {

    private static final Map<String, String> DEFAULTS = Map.of(
        "balancevalue", BalanceTypeEnum.BALANCE.getValue());

    public static String getAppStringParameter(String appId, Long orgId, String key) {
        return System.getProperty("fca.param." + key, DEFAULTS.get(key));
    }
}
