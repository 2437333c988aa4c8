/*
 * Maps bank accounts to internal accounts. getInnerAccount loads the ifm_inneracct records whose
 * relationacc list contains any of the given bank account ids and sorts them by id. It then files
 * each record under its organisation and under each requested bank account it relates to.
 * hasCurrency checks whether an internal account's multi-valued currency field holds a given
 * currency id.
 */
package kd.tmc.fca.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 划拨单公共方法
 */
public class TransBillHelper {

    /**
     * 按账户映射（内部账户的关联银行账户 relationacc）查找银行账户对应的内部账户。
     * 返回：内部账户所属组织 pk → 银行账户 pk → 内部账户；没有映射的组织不在结果中。
     * 同一组织下一个银行账户关联多个内部账户时取 id 最小的一个。
     */
    public static Map<Object, Map<Object, DynamicObject>> getInnerAccount(Set<Object> bankAccountIds) {
        Map<Object, Map<Object, DynamicObject>> orgInnerAccounts = new HashMap<>(16);
        if (bankAccountIds == null || bankAccountIds.isEmpty()) {
            return orgInnerAccounts;
        }
        QFilter filter = new QFilter("relationacc.fbasedataid.id", QCP.in, new ArrayList<>(bankAccountIds));
        DynamicObject[] innerAccounts = BusinessDataServiceHelper.load("ifm_inneracct",
                "number,name,org,company,currency,relationacc", new QFilter[]{filter});
        // Sorting by id before putIfAbsent is what makes the smallest id win when several internal
        // accounts of one organisation relate to the same bank account.
        Arrays.sort(innerAccounts, Comparator.comparingLong(inner -> inner.getLong("id")));
        for (DynamicObject innerAccount : innerAccounts) {
            DynamicObject org = innerAccount.getDynamicObject("org");
            // Internal accounts with no organisation are skipped entirely.
            if (org == null) {
                continue;
            }
            // The organisation's map is created before its relations are checked, so it can stay
            // empty; such maps are removed at the end.
            Map<Object, DynamicObject> bankInnerAccounts = orgInnerAccounts.computeIfAbsent(org.getPkValue(), k -> new HashMap<>(16));
            for (DynamicObject relation : innerAccount.getDynamicObjectCollection("relationacc")) {
                Object bankAccountId = relation.get("fbasedataid_id");
                // Relations to bank accounts outside the request are ignored. contains uses
                // equals, so the passed ids must match the stored fbasedataid_id values in type as
                // well, for example Long against Long.
                if (bankAccountIds.contains(bankAccountId)) {
                    bankInnerAccounts.putIfAbsent(bankAccountId, innerAccount);
                }
            }
        }
        // Drops organisations none of whose relations matched a requested id.
        orgInnerAccounts.values().removeIf(Map::isEmpty);
        return orgInnerAccounts;
    }

    /**
     * 内部账户的币别是否包含指定币别
     */
    public static boolean hasCurrency(DynamicObject innerAccount, long currencyId) {
        // Gives false for an empty currency list; each id is compared as a long.
        return innerAccount.getDynamicObjectCollection("currency").stream()
                .anyMatch(currency -> currency.getLong("fbasedataid_id") == currencyId);
    }
}
