/*
 * Reads an application string parameter for an organisation and falls back to a fixed default
 * table when the stored value is blank.
 */
package kd.tmc.fca.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.fbp.common.enums.BalanceTypeEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

/**
 * 应用参数读取：组织未设置参数时取默认值
 */
public class SystemParameterHelper {

    /** 参数默认值：结余类型默认取账面余额 */
    private static final Map<String, String> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("balancevalue", BalanceTypeEnum.BALANCE.getValue());
    }

    public static String getAppStringParameter(String appId, Long orgId, String paramKey) {
        String value = TmcParameterHelper.getAppStringParameter(appId, orgId, paramKey);
        // A blank value is replaced by the key's default. Keys other than balancevalue have no
        // default, so they come back as null.
        if (StringUtils.isBlank(value)) {
            return DEFAULTS.get(paramKey);
        }
        return value;
    }
}
