/*
 * Turns audited payment bills into saved request-fund application bills of the target entity given
 * to the constructor. process takes the passed pull rules, or the enabled rules from fca_pullrule
 * that link cas_paybill to this entity. For each rule, loadPayBills narrows the audited payment
 * bills by the rule's stored condition and drops those already recorded as a source bill on an
 * existing application. createApplyBill then validates each remaining bill, picks an account group
 * and inner account, and saves one new bill. The shared OperationResult must be set before process
 * runs; it collects saved ids, per-bill errors and the closing message.
 */
package kd.tmc.fca.business.opservice.applytransbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fca.common.helper.CodeRuleHelper;
import kd.tmc.fca.common.helper.TransBillHelper;

/**
 * 拉取付款单生成请款申请单：
 * 按启用的拉单规则（fca_pullrule，来源 cas_paybill、目标为本服务的单据）取已审核、符合规则条件且未拉取过的付款单，
 * 每张付款单生成一张暂存的申请单：申请组织、币别取付款单，分录子账户为付款账号，申请金额为付款金额，
 * 母账户、资金组织、账户组取包含该付款账号的启用账户组（优先默认账户组），内部账户按账户映射带出。
 */
public class PullPayBillService {

    /**
     * Source entity key, used in three places: the entity that is loaded, the source filter on
     * pull rules, and the sourcebilltype stamped on each new bill and checked when detecting
     * earlier pulls.
     */
    private static final String SOURCE_ENTITY = "cas_paybill";
    private static final String PROJECT = "tmc-fca-common";

    /**
     * Target entity key: it selects the rules, is queried for earlier pulls, is the type of the
     * new bill and is the key passed to the code rule.
     */
    private final String entityId;
    /**
     * Written by process and createApplyBill without a null check, so the caller must set it
     * first.
     */
    private OperationResult operationResult;

    public PullPayBillService(String entityId) {
        this.entityId = entityId;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    /**
     * @param pullRules 要执行的拉单规则；为 null 时执行全部启用的规则
     */
    public void process(DynamicObject[] pullRules) {
        // Only a null argument triggers loading; an explicitly passed empty array reaches the
        // no-rule failure below.
        DynamicObject[] rules = pullRules != null ? pullRules : loadRules();
        if (rules.length == 0) {
            operationResult.setSuccess(false);
            operationResult.setMessage(ResManager.loadKDString("没有可用的拉单规则，请先维护拉单规则。", "PullPayBillService_0", PROJECT, new Object[0]));
            return;
        }
        // Primary keys already handled in this run; a payment bill that matches two rules gets
        // only one application bill and only one count.
        Set<Object> handled = new HashSet<>(16);
        int created = 0;
        int failed = 0;
        for (DynamicObject rule : rules) {
            for (DynamicObject payBill : loadPayBills(rule)) {
                if (!handled.add(payBill.getPkValue())) {
                    continue;
                }
                // A non-null return is the reason the bill was skipped; it is recorded against the
                // payment bill's key, and the loop carries on with the rest.
                String error = createApplyBill(payBill);
                if (error == null) {
                    created++;
                } else {
                    failed++;
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setPkValue(payBill.getPkValue());
                    errorInfo.setMessage(error);
                    operationResult.addErrorInfo(errorInfo);
                }
            }
        }
        // Three outcomes: no failures and nothing created means nothing was left to pull; no
        // failures otherwise reports the count; any failure marks the whole run unsuccessful, e.g.
        // 3 created and 1 failed reports both numbers.
        if (failed == 0) {
            operationResult.setSuccess(true);
            operationResult.setMessage(created == 0
                ? ResManager.loadKDString("没有需要拉取的付款单。", "PullPayBillService_1", PROJECT, new Object[0])
                : ResManager.loadKDString("拉单成功，生成{0}张请款申请单。", "PullPayBillService_2", PROJECT, new Object[]{created}));
        } else {
            operationResult.setSuccess(false);
            operationResult.setMessage(ResManager.loadKDString("拉单完成：生成{0}张请款申请单，{1}张付款单未能生成。", "PullPayBillService_3",
                PROJECT, new Object[]{created, failed}));
        }
    }

    private DynamicObject[] loadRules() {
        return BusinessDataServiceHelper.load("fca_pullrule", "number,name,sourceentity,targetentity,rule,datafilter_TAG,enable",
            new QFilter[]{new QFilter("targetentity.number", QCP.equals, entityId),
                new QFilter("sourceentity.number", QCP.equals, SOURCE_ENTITY),
                new QFilter("enable", QCP.equals, "1")});
    }

    /** 规则条件下已审核、未被拉取过的付款单 */
    private List<DynamicObject> loadPayBills(DynamicObject rule) {
        // The audit-status filter is always present, and the rule filter is added only when the
        // rule stores a non-empty condition.
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue()));
        QFilter ruleFilter = getRuleFilter(rule);
        if (ruleFilter != null) {
            filters.add(ruleFilter);
        }
        DynamicObject[] payBills = BusinessDataServiceHelper.load(SOURCE_ENTITY, "billno,billstatus,org,currency,payeracctbank,actpayamt",
            filters.toArray(new QFilter[0]));
        // Holds source ids that already have an application bill of this entity.
        Set<Long> pulledIds = new HashSet<>(16);
        // The lookup query runs only when bills were loaded, so the "in" filter never gets an
        // empty list.
        if (payBills.length > 0) {
            List<Object> payBillIds = new ArrayList<>(payBills.length);
            for (DynamicObject payBill : payBills) {
                payBillIds.add(payBill.getPkValue());
            }
            for (DynamicObject pulled : QueryServiceHelper.query(entityId, "sourcebillid", new QFilter[]{
                new QFilter("sourcebilltype", QCP.equals, SOURCE_ENTITY), new QFilter("sourcebillid", QCP.in, payBillIds)})) {
                pulledIds.add(pulled.getLong("sourcebillid"));
            }
        }
        List<DynamicObject> toPull = new ArrayList<>(payBills.length);
        for (DynamicObject payBill : payBills) {
            // Payment bills whose id appears as a sourcebillid are left out, so running the same
            // rule twice does not create duplicates.
            if (!pulledIds.contains(payBill.getLong("id"))) {
                toPull.add(payBill);
            }
        }
        return toPull;
    }

    /** 规则上保存的过滤条件（datafilter_TAG）；没有条件时为 null */
    private QFilter getRuleFilter(DynamicObject rule) {
        // Returns null for a blank JSON text and for a condition with no filter rows, so a rule
        // without a condition selects every audited payment bill.
        String conditionJson = rule.getString("datafilter_TAG");
        if (StringUtils.isBlank(conditionJson)) {
            return null;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class).getFilterCondition();
        if (filterCondition == null || filterCondition.getFilterRow().isEmpty()) {
            return null;
        }
        // The condition is built against the payment bill's metadata, so its field names resolve
        // on cas_paybill.
        MainEntityType sourceType = (MainEntityType) EntityMetadataCache.getDataEntityType(SOURCE_ENTITY);
        FilterBuilder filterBuilder = new FilterBuilder(sourceType, filterCondition);
        filterBuilder.buildFilter();
        return filterBuilder.getQFilter();
    }

    /** 生成并保存一张申请单；不能生成时返回原因 */
    private String createApplyBill(DynamicObject payBill) {
        String billNo = payBill.getString("billno");
        DynamicObject payAcct = payBill.getDynamicObject("payeracctbank");
        DynamicObject currency = payBill.getDynamicObject("currency");
        BigDecimal amount = payBill.getBigDecimal("actpayamt");
        // Checks run in order: account and currency first, then a positive amount, then an account
        // group. The first failure returns its message and nothing is saved.
        if (payAcct == null || currency == null) {
            return ResManager.loadKDString("付款单{0}没有付款账号或币别，未生成请款申请单。", "PullPayBillService_4", PROJECT, new Object[]{billNo});
        }
        if (amount == null || amount.signum() <= 0) {
            return ResManager.loadKDString("付款单{0}的付款金额须大于0，未生成请款申请单。", "PullPayBillService_5", PROJECT, new Object[]{billNo});
        }
        // Needs a currency, so it runs only after the null checks above.
        DynamicObject acctGroup = findAcctGroup(payAcct, currency);
        if (acctGroup == null) {
            return ResManager.loadKDString("付款单{0}的付款账号不在启用的母子账户组中，未生成请款申请单。", "PullPayBillService_6", PROJECT, new Object[]{billNo});
        }

        // One current date serves as business date, transfer date and the date given to the code
        // rule.
        Date today = DateUtils.getCurrentDate();
        DynamicObject bill = TmcDataServiceHelper.newDynamicObject(entityId);
        bill.set("billstatus", BillStatusEnum.SAVE.getValue());
        bill.set("company", payBill.getDynamicObject("org"));
        // The parent organization is the account group's company, while company stays the payment
        // bill's org.
        bill.set("parentorg", acctGroup.getDynamicObject("company"));
        bill.set("currency", currency);
        bill.set("bizdate", today);
        bill.set("transdate", today);
        bill.set("createuser_id", RequestContext.get().getCurrUserId());
        bill.set("createtime", new Date());
        bill.set("sourcebilltype", SOURCE_ENTITY);
        bill.set("sourcebillid", payBill.getPkValue());
        bill.set("amount", amount);

        // Exactly one entry: the paying account becomes the sub-account, the group's bank account
        // the parent account, and the applied amount equals the header amount.
        DynamicObject entry = bill.getDynamicObjectCollection("entrys").addNew();
        entry.set("subacct", payAcct);
        entry.set("pbankacct", acctGroup.getDynamicObject("accountbank"));
        entry.set("acctgrp", acctGroup);
        // May be null when no mapped inner account matches; the bill is still saved.
        entry.set("inneracct", findInnerAccount(acctGroup, payAcct, currency));
        entry.set("applyamt", amount);

        // The number is generated after all fields are filled, with the filled bill passed to the
        // code rule.
        bill.set("billno", CodeRuleHelper.generateNumber(entityId, bill, null, today));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // The key is read after the save, and it is recorded only when save returns without
        // throwing.
        operationResult.getSuccessPkIds().add(bill.getPkValue());
        return null;
    }

    /** 包含该付款账号、币别一致的启用账户组，优先默认账户组 */
    private DynamicObject findAcctGroup(DynamicObject payAcct, DynamicObject currency) {
        // Only enabled groups whose entries hold this bank account and whose currency matches are
        // loaded.
        DynamicObject[] acctGroups = BusinessDataServiceHelper.load("fca_acctgroup", "number,name,accountbank,company,currency,isdefault",
            new QFilter[]{new QFilter("entrys.bankacct.id", QCP.equals, payAcct.getLong("id")),
                new QFilter("currency.id", QCP.equals, currency.getLong("id")),
                new QFilter("enable", QCP.equals, "1")});
        // A default group wins at once; otherwise the first loaded group is kept. For example,
        // [G1, G2 default] gives G2, and [G1, G3] with neither default gives G1.
        DynamicObject found = null;
        for (DynamicObject acctGroup : acctGroups) {
            if (acctGroup.getBoolean("isdefault")) {
                return acctGroup;
            }
            if (found == null) {
                found = acctGroup;
            }
        }
        return found;
    }

    /** 付款账号在账户组资金组织下、币别一致的内部账户 */
    private DynamicObject findInnerAccount(DynamicObject acctGroup, DynamicObject payAcct, DynamicObject currency) {
        // A group without a company gives no inner account.
        DynamicObject groupCompany = acctGroup.getDynamicObject("company");
        if (groupCompany == null) {
            return null;
        }
        Set<Object> bankAccountIds = new HashSet<>(1);
        bankAccountIds.add(payAcct.getPkValue());
        // The helper's result is read as company pk → (bank account pk → inner account); only the
        // group company's map is used.
        Map<Object, DynamicObject> innerAccounts = TransBillHelper.getInnerAccount(bankAccountIds).get(groupCompany.getPkValue());
        DynamicObject innerAccount = innerAccounts == null ? null : innerAccounts.get(payAcct.getPkValue());
        if (innerAccount == null) {
            return null;
        }
        // The inner account is returned only if its currencies include the bill's currency.
        return TransBillHelper.hasCurrency(innerAccount, currency.getLong("id")) ? innerAccount : null;
    }
}
