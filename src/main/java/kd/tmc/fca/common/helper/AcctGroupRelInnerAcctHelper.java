/*
 * Fills missing inner accounts on the sub-account entries of an account group, either through a
 * form's data model or on a loaded group object. Both entry points gather the bank accounts of
 * entries that have no inner account. They look up the mapped inner accounts under the group's
 * company through TransBillHelper. Each entry is then matched with matchInnerAccount, which also
 * requires the inner account to carry the group currency.
 */
package kd.tmc.fca.common.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 账户组子账户关联内部账户
 */
public class AcctGroupRelInnerAcctHelper {

    /**
     * 账户组界面：为子账户分录（entrys）中还没有内部账户的行带出内部账户。
     * 内部账户取账户映射中该子账户在账户组资金组织（company）下的内部账户，且其币别须包含账户组币别；
     * 已有内部账户的行保持不变。
     */
    public static void fillInnerAccounts(IDataModel model) {
        // Reads the current form values, so unsaved edits to company, currency and entries are
        // taken into account.
        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObjectCollection entrys = model.getEntryEntity("entrys");
        Map<Object, DynamicObject> innerAccounts = findInnerAccounts(company, entrys);
        // The lookup runs before the currency check, so a missing currency still costs one lookup
        // and then changes nothing.
        if (innerAccounts.isEmpty() || currency == null) {
            return;
        }
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject innerAccount = matchInnerAccount(entrys.get(i), innerAccounts, currency.getLong("id"));
            if (innerAccount != null) {
                // Set through the model by row index, so the form sees the change as a field edit,
                // unlike the object overload, which writes the entry directly.
                model.setValue("inneracct", innerAccount.getPkValue(), i);
            }
        }
    }

    /**
     * 已加载的账户组（含 entrys、company、currency）：规则同上，直接写入分录的 inneracct。
     */
    public static void fillInnerAccounts(DynamicObject acctGroup) {
        DynamicObject company = acctGroup.getDynamicObject("company");
        DynamicObject currency = acctGroup.getDynamicObject("currency");
        DynamicObjectCollection entrys = acctGroup.getDynamicObjectCollection("entrys");
        Map<Object, DynamicObject> innerAccounts = findInnerAccounts(company, entrys);
        if (innerAccounts.isEmpty() || currency == null) {
            return;
        }
        for (DynamicObject entry : entrys) {
            DynamicObject innerAccount = matchInnerAccount(entry, innerAccounts, currency.getLong("id"));
            if (innerAccount != null) {
                entry.set("inneracct", innerAccount);
            }
        }
    }

    /**
     * 可用的实体（非虚拟、已启用）银行账户
     */
    public static QFilter virtualAcctQfNew() {
        // Two conditions joined by and: a non-virtual account flag and an enabled flag.
        return new QFilter("isvirtual", QCP.equals, "0").and(new QFilter("enable", QCP.equals, true));
    }

    /** 资金组织下，没有内部账户的分录行的子账户 pk → 内部账户 */
    private static Map<Object, DynamicObject> findInnerAccounts(DynamicObject company, DynamicObjectCollection entrys) {
        // Only entries with a bank account and an empty inner account are collected, so filled
        // rows never cause a lookup.
        Set<Object> bankAccountIds = new HashSet<>(16);
        for (DynamicObject entry : entrys) {
            DynamicObject bankAcct = entry.getDynamicObject("bankacct");
            if (bankAcct != null && entry.getDynamicObject("inneracct") == null) {
                bankAccountIds.add(bankAcct.getPkValue());
            }
        }
        if (company == null || bankAccountIds.isEmpty()) {
            // An empty immutable map lets callers stop early without a null check.
            return Map.of();
        }
        // The result is read as company pk → (bank account pk → inner account); other companies'
        // mappings are discarded.
        Map<Object, DynamicObject> innerAccounts = TransBillHelper.getInnerAccount(bankAccountIds).get(company.getPkValue());
        return innerAccounts == null ? Map.of() : innerAccounts;
    }

    private static DynamicObject matchInnerAccount(DynamicObject entry, Map<Object, DynamicObject> innerAccounts, long currencyId) {
        DynamicObject bankAcct = entry.getDynamicObject("bankacct");
        // Repeats the collection rule so that rows left out of the lookup are never touched.
        if (bankAcct == null || entry.getDynamicObject("inneracct") != null) {
            return null;
        }
        DynamicObject innerAccount = innerAccounts.get(bankAcct.getPkValue());
        if (innerAccount == null || !TransBillHelper.hasCurrency(innerAccount, currencyId)) {
            return null;
        }
        return innerAccount;
    }
}
