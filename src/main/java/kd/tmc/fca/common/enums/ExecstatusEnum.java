/*
 * Holds the stored status text of an automatic transfer execution log, with a single success
 * value.
 */
package kd.tmc.fca.common.enums;

/**
 * 自动划拨执行日志的执行状态
 */
public enum ExecstatusEnum {
    SUCCESS("success");

    private final String value;

    ExecstatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
