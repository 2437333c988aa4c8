/*
 * Builds bill numbers of the form prefix-yyyyMMdd-NNNN. The store is queried for numbers of the
 * entity that already begin with that head, and the highest numeric tail found there is compared
 * with the highest tail this class has issued before; one is added to the larger. The method is
 * synchronized, and each call records its tail in a shared map, so calls in a row get increasing
 * numbers even before their bills are saved.
 */
package kd.tmc.fca.common.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据编号生成
 */
public class CodeRuleHelper {

    /** 已发出的最大流水号（按前缀-日期）：同一批尚未保存的单据（如一次下推生成的多张付款单）不会取到重复编号 */
    private static final Map<String, Integer> ISSUED = new ConcurrentHashMap<>();

    /**
     * 生成单据编号：前缀-日期(yyyyMMdd)-四位流水号，流水号接着该实体当天已有的和已发出的最大编号。
     * prefix 为空时取实体标识最后一段的大写（cas_paybill → PAYBILL）；bizDate 为空时取当天。
     */
    public static synchronized Object generateNumber(String entityId, DynamicObject bill, String prefix, Date bizDate) {
        String head = (prefix == null ? defaultPrefix(entityId) : prefix) + "-"
                + new SimpleDateFormat("yyyyMMdd").format(bizDate == null ? new Date() : bizDate) + "-";
        int maxSeq = 0;
        for (DynamicObject row : QueryServiceHelper.query(entityId, "billno",
                new QFilter[]{new QFilter("billno", "like", head + "%")})) {
            String billNo = row.getString("billno");
            // The like filter is checked again with startsWith before the tail after the head is
            // parsed as an integer.
            if (billNo != null && billNo.startsWith(head)) {
                try {
                    maxSeq = Math.max(maxSeq, Integer.parseInt(billNo.substring(head.length())));
                } catch (NumberFormatException e) {
                    // 不是本规则生成的编号，不参与流水号
                }
            }
        }
        // Example: a stored maximum of 0005 and an issued maximum of 7 give seq 8 and the tail
        // 0008. Because the map key joins the entity id and the head, each entity and day counts
        // separately.
        int seq = Math.max(maxSeq, ISSUED.getOrDefault(entityId + ":" + head, 0)) + 1;
        ISSUED.put(entityId + ":" + head, seq);
        // %04d pads to four digits; from 10000 on, the tail is simply five digits long.
        return head + String.format("%04d", seq);
    }

    private static String defaultPrefix(String entityId) {
        // lastIndexOf gives -1 when there is no underscore, so the whole entity id is upper-cased.
        return entityId.substring(entityId.lastIndexOf('_') + 1).toUpperCase(Locale.ENGLISH);
    }
}
