/*
 * Holds the stored text that marks the quota transfer-up way in a transfer strategy.
 */
package kd.tmc.fca.common.enums;

/**
 * 划拨策略的上划方式
 */
public enum FcaUpWayEnum {
    /** 定额上划：按最低上划金额划转，不按取整金额取整 */
    ISUPQUOTA("quota");

    private final String value;

    FcaUpWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
