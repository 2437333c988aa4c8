/*
 * Lists the transfer payment channels, each with its stored value, a Chinese default name and the
 * resource key used to localize it.
 */
package kd.tmc.fca.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 划拨付款渠道
 */
public enum FcaTransPayChanEnum {
    BEI("bei", "银企直联", "FcaTransPayChanEnum_0"),
    ONLINE("online", "网银", "FcaTransPayChanEnum_1"),
    COUNTER("counter", "柜台", "FcaTransPayChanEnum_2");

    private final String value;
    private final String name;
    private final String resKey;

    FcaTransPayChanEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * The name is localized on every call through the tmc-fca-common resource project.
     */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-fca-common", new Object[0]);
    }
}
