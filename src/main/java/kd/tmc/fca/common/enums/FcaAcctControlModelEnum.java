/*
 * Gives localized display names for the two account control modes, each looked up by its own
 * resource key in tmc-fca-common.
 */
package kd.tmc.fca.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 账户管控模式（账户组的管理模式 managemode 对应的显示名称）
 */
public enum FcaAcctControlModelEnum {
    PORTAL_ACCT("门户账户", "FcaAcctControlModelEnum_0"),
    INCOME_TWOLINE("收支两条线", "FcaAcctControlModelEnum_1");

    private final String name;
    private final String resKey;

    FcaAcctControlModelEnum(String name, String resKey) {
        this.name = name;
        this.resKey = resKey;
    }

    public String getName() {
        // Looked up again on every call, so the text follows the current language.
        return ResManager.loadKDString(name, resKey, "tmc-fca-common", new Object[0]);
    }
}
