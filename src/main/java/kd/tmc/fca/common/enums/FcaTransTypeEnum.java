/*
 * Holds the stored texts for the three transfer directions: up, down and between accounts.
 */
package kd.tmc.fca.common.enums;

/**
 * 划拨类型
 */
public enum FcaTransTypeEnum {
    /** 上划 */
    TRANSUP("transup"),
    /** 下拨 */
    TRANSDOWN("transdown"),
    /** 调拨 */
    TRANSFER("transfer");

    private final String value;

    FcaTransTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
