/*
 * Looks up the transfer strategy attached to one sub-account inside an account group. The group is
 * reloaded from fca_acctgroup by its primary key, and its entrys rows are scanned for the
 * sub-account id. The matching row's strategy is then read again with the fields in
 * STRATEGY_FIELDS and an enabled-only filter.
 */
package kd.tmc.fca.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;

/**
 * 划拨金额校验相关方法
 */
public class AmtValidateHelper {

    /**
     * Property list for the strategy load, so only these fields are fetched for the returned
     * object.
     */
    private static final String STRATEGY_FIELDS = "number,name,currency,enable,istransup,istransdown,upway,downway,"
            + "minupamt,mindownamt,transupint,transdownint";

    /**
     * 子账户在账户组中设置的划拨策略；账户组为空、子账户不在组内、未设置策略或策略未启用时返回 null
     */
    public static DynamicObject getStrategy(DynamicObject accountGroup, DynamicObject subAcct) {
        if (accountGroup == null || subAcct == null) {
            return null;
        }
        // The group is reloaded by key instead of reading rows from the passed object, so the
        // entry rows come from stored data.
        DynamicObject group = BusinessDataServiceHelper.loadSingle(accountGroup.getPkValue(), "fca_acctgroup");
        if (group == null) {
            return null;
        }
        long subAcctId = subAcct.getLong("id");
        for (DynamicObject entry : group.getDynamicObjectCollection("entrys")) {
            // The first entry whose sub-account matches decides the result; any later row for the
            // same account is never looked at.
            if (entry.getLong("bankacct.id") != subAcctId) {
                continue;
            }
            DynamicObject strategy = entry.getDynamicObject("transtrategy");
            if (strategy == null) {
                return null;
            }
            // The enable filter means a disabled strategy finds no row, the same as a strategy id
            // that does not exist.
            return BusinessDataServiceHelper.loadSingle("fca_transtrategy", STRATEGY_FIELDS, new QFilter[]{
                new QFilter("id", QCP.equals, strategy.getPkValue()),
                new QFilter("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue())});
        }
        return null;
    }
}
