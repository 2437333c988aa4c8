package kd.tmc.fca.common.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据编号生成
 */
public class CodeRuleHelper {

    /**
     * 生成单据编号：前缀-日期(yyyyMMdd)-四位流水号，流水号接着该实体当天已有的最大编号。
     * prefix 为空时取实体标识最后一段的大写（cas_paybill → PAYBILL）；bizDate 为空时取当天。
     */
    public static Object generateNumber(String entityId, DynamicObject bill, String prefix, Date bizDate) {
        String head = (prefix == null ? defaultPrefix(entityId) : prefix) + "-"
                + new SimpleDateFormat("yyyyMMdd").format(bizDate == null ? new Date() : bizDate) + "-";
        int maxSeq = 0;
        for (DynamicObject row : QueryServiceHelper.query(entityId, "billno",
                new QFilter[]{new QFilter("billno", "like", head + "%")})) {
            String billNo = row.getString("billno");
            if (billNo != null && billNo.startsWith(head)) {
                try {
                    maxSeq = Math.max(maxSeq, Integer.parseInt(billNo.substring(head.length())));
                } catch (NumberFormatException e) {
                    // 不是本规则生成的编号，不参与流水号
                }
            }
        }
        return head + String.format("%04d", maxSeq + 1);
    }

    private static String defaultPrefix(String entityId) {
        return entityId.substring(entityId.lastIndexOf('_') + 1).toUpperCase(Locale.ENGLISH);
    }
}
