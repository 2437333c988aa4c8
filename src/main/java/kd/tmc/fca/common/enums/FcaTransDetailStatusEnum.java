/*
 * Maps the stored state texts of transfer entries (normal, discard, delete) to localized names.
 * The pay service and the balance calculation compare against getValue when filtering entries.
 */
package kd.tmc.fca.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 划拨明细状态
 */
public enum FcaTransDetailStatusEnum {
    NORMAL("normal", "正常", "FcaTransDetailStatusEnum_0"),
    DISCARD("discard", "作废", "FcaTransDetailStatusEnum_1"),
    DELETE("delete", "删除", "FcaTransDetailStatusEnum_2");

    private final String value;
    private final String name;
    private final String resKey;

    FcaTransDetailStatusEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * 状态值的显示名称，未知的值返回 null
     */
    public static String getName(String value) {
        for (FcaTransDetailStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return ResManager.loadKDString(status.name, status.resKey, "tmc-fca-common", new Object[0]);
            }
        }
        return null;
    }
}
