/* Stand-in of the shared treasury helpers (kd.tmc.fbp) for running the fca plug-ins; not the real API. */
package kd.tmc.fbp.service.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.bean.BizBalanceModelBean;

/**
 * Account balances. The stand-in keeps one kind of balance record, the bank balance of an account
 * in a currency on a day (entity bei_bankbalance: accountbank, currency, bizdate, amount), and
 * answers every balance type from it.
 */
public class BalanceModelService {

    /** The latest balance up to now of the account in the currency; zero when none is recorded. */
    public BizBalanceModelBean getRunningBalance(String balanceType, long accountId, Long currencyId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bei_bankbalance", "amount,bizdate", new QFilter[]{
            new QFilter("accountbank", "=", accountId),
            new QFilter("currency", "=", currencyId),
            new QFilter("bizdate", "<=", new Date())}, "bizdate desc");
        BigDecimal amount = BigDecimal.ZERO;
        if (!rows.isEmpty()) {
            DynamicObject latest = rows.get(0);
            if (latest.getBigDecimal("amount") != null) {
                amount = latest.getBigDecimal("amount");
            }
        }
        return new BizBalanceModelBean(amount);
    }
}
