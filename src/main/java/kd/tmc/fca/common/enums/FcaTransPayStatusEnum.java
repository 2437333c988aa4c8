/*
 * Maps the stored pay-status texts of transfer entries to localized names. Only the
 * ready-to-submit and failed states are listed.
 */
package kd.tmc.fca.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 划拨明细付款状态
 */
public enum FcaTransPayStatusEnum {
    INIT("init", "准备提交", "FcaTransPayStatusEnum_0"),
    PAYFAIL("payfail", "交易失败", "FcaTransPayStatusEnum_1");

    /**
     * Stored pay-status text matched by getName.
     */
    private final String value;
    private final String name;
    private final String resKey;

    FcaTransPayStatusEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * 付款状态值的显示名称，未知的值返回 null
     */
    public static String getName(String value) {
        for (FcaTransPayStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return ResManager.loadKDString(status.name, status.resKey, "tmc-fca-common", new Object[0]);
            }
        }
        return null;
    }
}
