/*
 * Holds the stored texts that record how a transfer bill came into being, such as manual entry,
 * automatic transfer or generation from an application.
 */
package kd.tmc.fca.common.enums;

/**
 * 划拨单来源类型
 */
public enum FcaTransSourceTypeEnum {
    /** 手工新增 */
    MANUAL("manual"),
    /** 自动划拨 */
    AUTOTRAN("autotran"),
    /** 申请单生成 */
    GENERATE("generate"),
    /** 付款被动 */
    PAYPASSIVE("paypassive"),
    /** 收款主动 */
    RECINITIATIVE("recinitiative");

    private final String value;

    FcaTransSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
