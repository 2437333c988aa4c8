/*
 * Returns the localized prompt texts of the application forms, each loaded from project
 * tmc-fca-common under its own key, with the given Chinese text as the default.
 */
package kd.tmc.fca.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 申请单提示信息
 */
public class FcaBizResource {

    private static final String PROJECT = "tmc-fca-common";

    public String getTipBizdate() {
        return ResManager.loadKDString("业务日期不能晚于当前日期。", "FcaBizResource_0", PROJECT, new Object[0]);
    }

    public String getTipConfirm() {
        return ResManager.loadKDString("修改后将重新带出分录数据，是否继续？", "FcaBizResource_1", PROJECT, new Object[0]);
    }

    public String getErrorSameacct() {
        return ResManager.loadKDString("所选分录的母账户不一致，不能合并下推。", "FcaBizResource_2", PROJECT, new Object[0]);
    }
}
