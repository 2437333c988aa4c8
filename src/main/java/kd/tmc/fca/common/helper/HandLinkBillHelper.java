/*
 * Links selected bills to bank transaction details through check flags. The selected bills are
 * loaded with their bankcheckflag_tag text, and each comma-separated flag is trimmed and collected
 * in order without duplicates. The bei_transdetail rows whose bankcheckflag is in that set are
 * then queried. The public methods differ only in what they take from this chain: the detail ids,
 * the distinct non-blank receipt numbers, or the flags joined back with commas. Each public call
 * runs the load again, and the detail methods also repeat the query.
 */
package kd.tmc.fca.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据联查交易明细、电子回单
 */
public class HandLinkBillHelper {

    private static final String CHECK_FLAG = "bankcheckflag_tag";

    /**
     * 所选单据关联的交易明细（bei_transdetail）id：交易明细的对账标识码属于单据的对账标识码（bankcheckflag_tag，逗号分隔）
     */
    public static Set<Long> showBotpRtansDetails(ListSelectedRowCollection rows, String entityId) {
        // LinkedHashSet keeps the query order and drops repeated ids.
        Set<Long> detailIds = new LinkedHashSet<>();
        for (DynamicObject detail : queryDetails(rows, entityId)) {
            detailIds.add(detail.getLong("id"));
        }
        return detailIds;
    }

    /**
     * 所选单据关联交易明细的电子回单号（去重，跳过空值）
     */
    public static List<String> getReceiptNoByDetails(ListSelectedRowCollection rows, String entityId) {
        Set<String> receiptNos = new LinkedHashSet<>();
        for (DynamicObject detail : queryDetails(rows, entityId)) {
            String receiptNo = detail.getString("receiptno");
            if (StringUtils.isNotBlank(receiptNo)) {
                receiptNos.add(receiptNo);
            }
        }
        // Example: details with receipt numbers R1, blank, R1 and R2 give [R1, R2].
        return new ArrayList<>(receiptNos);
    }

    /**
     * 所选单据的对账标识码，逗号连接；没有时为空串
     */
    public static String getBankCheckFlagNoDetail(ListSelectedRowCollection rows, String entityId) {
        // Example: bill tags "A, B" and "B,,C" give "A,B,C".
        return String.join(",", getBankCheckFlags(rows, entityId));
    }

    private static DynamicObjectCollection queryDetails(ListSelectedRowCollection rows, String entityId) {
        Set<String> flags = getBankCheckFlags(rows, entityId);
        // An empty flag set returns before the query, so no in-filter over an empty list is ever
        // built.
        if (flags.isEmpty()) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query("bei_transdetail", "id, receiptno, bankcheckflag",
                new QFilter[]{new QFilter("bankcheckflag", QCP.in, new ArrayList<>(flags))});
    }

    private static Set<String> getBankCheckFlags(ListSelectedRowCollection rows, String entityId) {
        Set<String> flags = new LinkedHashSet<>();
        // With no selection, or when the entity's metadata has no bankcheckflag_tag property, the
        // flag set stays empty and the bill load is skipped.
        if (rows == null || rows.isEmpty()
                || EntityMetadataCache.getDataEntityType(entityId).getProperty(CHECK_FLAG) == null) {
            return flags;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityId, CHECK_FLAG,
                new QFilter[]{new QFilter("id", QCP.in, rows.getPrimaryKeyValues())});
        for (DynamicObject bill : bills) {
            String tag = bill.getString(CHECK_FLAG);
            // A bill with no tag value adds no flags.
            if (tag == null) {
                continue;
            }
            for (String flag : tag.split(",")) {
                // Blank pieces are skipped and the rest are trimmed, so spaces around commas do
                // not create distinct flags.
                if (StringUtils.isNotBlank(flag)) {
                    flags.add(flag.trim());
                }
            }
        }
        return flags;
    }
}
