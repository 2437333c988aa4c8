/*
 * Returns localized prompt and success texts for account group pages and transfer strategy checks,
 * each through ResManager under its own resource key in the tmc-fca-common project. Three of the
 * texts keep a %s placeholder for the caller to fill.
 */
package kd.tmc.fca.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 资金集中业务提示信息
 */
public class FcaBizConstant {

    /**
     * Resource project under which every key in this class is looked up.
     */
    private static final String PROJECT = "tmc-fca-common";

    public String getChooseAcctFirst() {
        return ResManager.loadKDString("请先选择账户。", "FcaBizConstant_0", PROJECT, new Object[0]);
    }

    public String getTipForclean() {
        return ResManager.loadKDString("切换管理模式将清空子账户信息，是否继续？", "FcaBizConstant_1", PROJECT, new Object[0]);
    }

    public String getTipForupdate() {
        return ResManager.loadKDString("修改资金组织、母账户或币别将清空子账户信息，是否继续？", "FcaBizConstant_2", PROJECT, new Object[0]);
    }

    public String getIfacctnullcannotdo() {
        return ResManager.loadKDString("存在未录入银行账号的分录行，不能批量填充。", "FcaBizConstant_3", PROJECT, new Object[0]);
    }

    public String getChoosemoreData() {
        return ResManager.loadKDString("请至少选择一行数据。", "FcaBizConstant_4", PROJECT, new Object[0]);
    }

    public String getChoosecardData() {
        return ResManager.loadKDString("请先选择要操作的账户组。", "FcaBizConstant_5", PROJECT, new Object[0]);
    }

    /** 含一个 %s：以逗号连接的账户组名称 */
    public String getTipForDelete() {
        // loadKDString receives no arguments, so the placeholder reaches the caller unfilled and
        // must be formatted there.
        return ResManager.loadKDString("确定删除账户组：%s？", "FcaBizConstant_6", PROJECT, new Object[0]);
    }

    /** 含一个 %s：以逗号连接的账户组名称 */
    public String getTipsfordisable() {
        return ResManager.loadKDString("确定禁用账户组：%s？", "FcaBizConstant_7", PROJECT, new Object[0]);
    }

    /** 含一个 %s：以逗号连接的账户组名称 */
    public String getTipsforenable() {
        return ResManager.loadKDString("确定启用账户组：%s？", "FcaBizConstant_8", PROJECT, new Object[0]);
    }

    public String getSuccessFordelete() {
        return ResManager.loadKDString("删除成功。", "FcaBizConstant_9", PROJECT, new Object[0]);
    }

    public String getSuccessFordisable() {
        return ResManager.loadKDString("禁用成功。", "FcaBizConstant_10", PROJECT, new Object[0]);
    }

    public String getSuccessForenable() {
        return ResManager.loadKDString("启用成功。", "FcaBizConstant_11", PROJECT, new Object[0]);
    }

    public String getUpamtatleastminupamt() {
        return ResManager.loadKDString("最低上划金额不能小于上划取整金额。", "FcaBizConstant_12", PROJECT, new Object[0]);
    }

    public String getDownamtatleastmindownamt() {
        return ResManager.loadKDString("最低下拨金额不能小于下拨取整金额。", "FcaBizConstant_13", PROJECT, new Object[0]);
    }
}
