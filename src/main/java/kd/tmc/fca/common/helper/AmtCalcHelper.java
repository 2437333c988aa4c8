/*
 * Works out usable balances and suggested transfer amounts for transfer bills. runningBalance
 * reads the live balance, using the balance type set on the organization's FCS parameter.
 * getBalanceModelAmount subtracts amounts tied up in unpaid up bills, down bills and up
 * applications, which sumPending queries one entity at a time. The two reference-amount methods
 * apply a transfer strategy's on/off switch, its quota or rounding way and its minimum to that
 * usable balance, using roundToUnit for rounding.
 */
package kd.tmc.fca.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.bean.BizBalanceModelBean;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.service.model.BalanceModelService;
import kd.tmc.fca.common.enums.FcaDownWayEnum;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaUpWayEnum;
import kd.tmc.fca.common.util.String2DecUtil;

/**
 * 划拨金额、余额计算
 */
public class AmtCalcHelper {

    /**
     * 可用余额 = 实时余额 − 该账户该币别在其他未付款单据上已占用的付出金额。
     * 占用：暂存/已提交/已审核的上划单（子账户付出）、下拨单（母账户付出）中未作废/删除的明细划拨金额，
     * 以及这些状态下尚未生成划拨单的上划申请单（子账户付出）的申请金额。当前单据（entityKey + billPk）不计入。
     */
    public static BigDecimal getBalanceModelAmount(String entityKey, DynamicObject bankAcct, Long currencyId, Long orgId,
            Long billPk, BigDecimal runningBalance) {
        // A null live balance counts as zero, and missing account or currency returns it without
        // subtracting anything.
        BigDecimal balance = runningBalance == null ? BigDecimal.ZERO : runningBalance;
        if (bankAcct == null || currencyId == null) {
            return balance;
        }
        long acctId = bankAcct.getLong("id");
        // Example: live balance 100,000 with pending up-bill entries of 30,000 and 20,000 and a
        // discarded 5,000 entry gives occupied 50,000 and usable 50,000.
        BigDecimal occupied = BigDecimal.ZERO
            .add(sumPending("fca_transupbill", "entrys.subacct", "entrys.transamt", "entrys.state", acctId, currencyId, entityKey, billPk))
            .add(sumPending("fca_transdownbill", "accountbank", "entrys.transamt", "entrys.state", acctId, currencyId, entityKey, billPk))
            .add(sumPending("fca_applytransupbill", "entrys.subacct", "entrys.applyamt", "entrys.isgeneratebill", acctId, currencyId, entityKey, billPk));
        return balance.subtract(occupied);
    }

    /**
     * 账户指定币别的当前余额（结余类型取账户所属组织的 balancevalue 参数），没有余额时为 0
     */
    public static BigDecimal getA_CurrBalance(DynamicObject accountbank, Long currencyId) {
        if (accountbank == null || currencyId == null) {
            return BigDecimal.ZERO;
        }
        // The organization is the account's own company, whose balancevalue parameter chooses the
        // balance type.
        return runningBalance(accountbank, currencyId, accountbank.getLong("company.id"));
    }

    /**
     * 上划单明细的参考划拨金额：按划拨策略把子账户的可用余额上划到母账户。
     * 未开启上划或可用余额不大于 0 时为 0；定额上划时为最低上划金额（可用余额不足时为 0）；
     * 否则为可用余额按上划取整金额向下取整，低于最低上划金额时为 0。
     */
    public static BigDecimal getBillTransUpRefTransAmt(DynamicObject subAcct, Object currencyPk, DynamicObject strategy,
            Long subAcctCompanyId) {
        // Returns zero before any query when transfer-up is switched off.
        if (!strategy.getBoolean("istransup")) {
            return BigDecimal.ZERO;
        }
        Long currencyId = toLong(currencyPk);
        BigDecimal current = runningBalance(subAcct, currencyId, subAcctCompanyId);
        // No bill key is passed, so no bill is skipped when summing amounts already tied up.
        BigDecimal usable = getBalanceModelAmount("fca_transupbill", subAcct, currencyId, subAcctCompanyId, null, current);
        if (usable.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal minAmt = nonNull(strategy.getBigDecimal("minupamt"));
        // Quota way: with a minimum of 5,000, a usable 12,345 gives 5,000 and a usable 4,800 gives
        // 0. A minimum of zero or less always gives 0.
        if (FcaUpWayEnum.ISUPQUOTA.getValue().equals(strategy.getString("upway"))) {
            return minAmt.signum() > 0 && usable.compareTo(minAmt) >= 0 ? minAmt : BigDecimal.ZERO;
        }
        // Rounding way: usable 12,345 with unit 1,000 gives 12,000, which stays because it is at
        // least the 5,000 minimum; usable 4,800 rounds to 4,000, below the minimum, so it gives 0.
        BigDecimal amount = roundToUnit(usable, String2DecUtil.string2Dec(strategy.getString("transupint")), RoundingMode.DOWN);
        return amount.compareTo(minAmt) < 0 ? BigDecimal.ZERO : amount;
    }

    /**
     * 下拨单明细的参考划拨金额：按划拨策略补足子账户的资金缺口（占用金额超出实时余额的部分）。
     * 未开启下拨时为 0；定额下拨时为最低下拨金额；否则为缺口按下拨取整金额向上取整，且不低于最低下拨金额；没有缺口时为 0。
     */
    public static BigDecimal getBillTransDownRefTransAmt(DynamicObject subAcct, Object currencyPk, DynamicObject strategy) {
        if (!strategy.getBoolean("istransdown")) {
            return BigDecimal.ZERO;
        }
        BigDecimal minAmt = nonNull(strategy.getBigDecimal("mindownamt"));
        // Quota down-transfer returns the minimum at once, without reading any balance.
        if (FcaDownWayEnum.ISDOWNQUOTA.getValue().equals(strategy.getString("downway"))) {
            return minAmt.signum() > 0 ? minAmt : BigDecimal.ZERO;
        }
        Long currencyId = toLong(currencyPk);
        long orgId = subAcct.getLong("company.id");
        BigDecimal current = runningBalance(subAcct, currencyId, orgId);
        BigDecimal usable = getBalanceModelAmount("fca_transdownbill", subAcct, currencyId, orgId, null, current);
        // A usable balance of zero or more means no shortfall, so nothing is sent down.
        if (usable.signum() >= 0) {
            return BigDecimal.ZERO;
        }
        // Example: usable -2,350 with unit 1,000 rounds the 2,350 shortfall up to 3,000, and max
        // with a 5,000 minimum gives 5,000.
        BigDecimal amount = roundToUnit(usable.negate(), String2DecUtil.string2Dec(strategy.getString("transdownint")), RoundingMode.UP);
        return amount.max(minAmt);
    }

    private static BigDecimal runningBalance(DynamicObject bankAcct, Long currencyId, Long orgId) {
        // The balance type is the FCS application's balancevalue parameter for the given
        // organization.
        String balanceType = SystemParameterHelper.getAppStringParameter(TmcAppEnum.FCS.getId(), orgId, "balancevalue");
        BizBalanceModelBean bean = new BalanceModelService().getRunningBalance(balanceType, bankAcct.getLong("id"), currencyId);
        // A missing result or missing amount both count as zero.
        return bean == null ? BigDecimal.ZERO : nonNull(bean.getAmount());
    }

    /**
     * 单据实体中该账户、币别在未付款单据上的付出金额合计。
     * flagField 为明细状态（作废/删除不计）或是否已生成划拨单（已生成不计）。
     */
    private static BigDecimal sumPending(String entity, String acctField, String amtField, String flagField, long acctId,
            Long currencyId, String entityKey, Long billPk) {
        // Saved, submitted and audited bills count as unpaid; paid and discarded bills are left
        // out.
        QFilter filter = new QFilter("billstatus", QCP.in, new String[]{BillStatusEnum.SAVE.getValue(),
                BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue()})
            .and(new QFilter("currency.id", QCP.equals, currencyId))
            .and(new QFilter(acctField, QCP.equals, acctId));
        // The bill being edited is left out only when the queried entity is the caller's entity
        // and a real key is given, with null or 0 meaning a new bill.
        if (entity.equals(entityKey) && billPk != null && billPk != 0L) {
            filter.and(new QFilter("id", QCP.not_equals, billPk));
        }
        // Entry fields in the select list give one row per entry, so each row carries its own
        // account, amount and flag.
        DynamicObjectCollection rows = QueryServiceHelper.query(entity,
                "id, " + acctField + " acct, " + amtField + " amt, " + flagField + " flag", new QFilter[]{filter});
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            // The account is checked again per row because the bill filter also matches bills
            // where only another entry uses this account; rows that are excluded or have no amount
            // are skipped.
            if (row.getLong("acct") != acctId || isExcluded(row.get("flag")) || row.getBigDecimal("amt") == null) {
                continue;
            }
            total = total.add(row.getBigDecimal("amt"));
        }
        return total;
    }

    /** 作废、删除的明细，或已生成划拨单的申请明细 */
    private static boolean isExcluded(Object flag) {
        // A Boolean flag (generated or not) is returned as is; text flags count when they are "1",
        // "true" in any case, discard or delete; null gives false.
        if (flag instanceof Boolean) {
            return (Boolean) flag;
        }
        String value = flag == null ? "" : flag.toString();
        return "1".equals(value) || "true".equalsIgnoreCase(value)
            || FcaTransDetailStatusEnum.DISCARD.getValue().equals(value)
            || FcaTransDetailStatusEnum.DELETE.getValue().equals(value);
    }

    /** 按取整单位取整，单位不大于 0 时保留原值 */
    private static BigDecimal roundToUnit(BigDecimal amount, BigDecimal unit, RoundingMode mode) {
        // Example: amount 12,345 with unit 1,000 divides to 12.345, rounds to 12 with DOWN or 13
        // with UP, and gives 12,000 or 13,000.
        if (unit.signum() <= 0) {
            return amount;
        }
        return amount.divide(unit, 0, mode).multiply(unit);
    }

    private static BigDecimal nonNull(BigDecimal amount) {
        return amount == null ? BigDecimal.ZERO : amount;
    }

    private static Long toLong(Object pk) {
        // Converts through the key's text, so a key whose text is not a number throws
        // NumberFormatException.
        return pk == null ? null : Long.valueOf(pk.toString());
    }
}
