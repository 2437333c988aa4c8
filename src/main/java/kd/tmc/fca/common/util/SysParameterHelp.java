/*
 * Reads an on/off switch for an organisation from the FCS application parameters.
 */
package kd.tmc.fca.common.util;

import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

/**
 * 资金集中参数读取
 */
public class SysParameterHelp {

    /**
     * 组织的资金集中开关参数（如 defaultentry 申请单默认带出分录、isunacctgroup 划拨单母账户可编辑）。
     * 参数值为 "true" 或 "1" 时开启；未设置时为关闭。
     */
    public static boolean getFcaParameterBoolean(long orgId, String paramKey) {
        String value = TmcParameterHelper.getAppStringParameter(TmcAppEnum.FCS.getId(), orgId, paramKey);
        if (value == null) {
            return false;
        }
        String trimmed = value.trim();
        // Example: " TRUE " and "1" are on, while "yes", "0" or an empty value are off.
        return "true".equalsIgnoreCase(trimmed) || "1".equals(trimmed);
    }
}
