/*
 * Lists the operations automatic transfer can run. Each constant pairs its stored operation key
 * with a Chinese display name and a resource key. getName resolves the localized name through
 * ResManager at call time, while getValue returns the raw key that is stored and compared.
 */
package kd.tmc.fca.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 自动划拨的执行操作
 */
public enum FcaOperNameEnum {
    SAVE_TRANSFER_APPLY("savetransferapply", "保存转账申请", "FcaOperNameEnum_0"),
    SUBMIT_TRANSFER_APPLY("submittransferapply", "提交转账申请", "FcaOperNameEnum_1"),
    SAVE_TRANSFER("savetransfer", "保存付款单", "FcaOperNameEnum_2"),
    SAVE_TRANSFER_SUBMIT_BEI("savetransfersubmitbei", "保存付款单并提交银企", "FcaOperNameEnum_3"),
    DOSUBMITBEI("dosubmitbei", "生成划拨单并提交银企", "FcaOperNameEnum_4"),
    DOSAVE("dosave", "生成划拨单", "FcaOperNameEnum_5");

    /**
     * Stored operation key, as opposed to the display name.
     */
    private final String value;
    private final String name;
    private final String resKey;

    FcaOperNameEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * Uses the Chinese name as the default text when the resource key has no translation.
     */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-fca-common", new Object[0]);
    }
}
