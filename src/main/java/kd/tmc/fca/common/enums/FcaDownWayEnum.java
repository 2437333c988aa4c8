/*
 * Holds the stored text that marks the quota transfer-down way in a transfer strategy.
 */
package kd.tmc.fca.common.enums;

/**
 * 划拨策略的下拨方式
 */
public enum FcaDownWayEnum {
    /** 定额下拨：按最低下拨金额划转，不按取整金额取整 */
    ISDOWNQUOTA("quota");

    private final String value;

    FcaDownWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
