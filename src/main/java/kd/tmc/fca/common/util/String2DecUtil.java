/*
 * Converts amount text to BigDecimal, treating null, empty or unparsable text as zero.
 */
package kd.tmc.fca.common.util;

import java.math.BigDecimal;

/**
 * 文本金额转换
 */
public class String2DecUtil {

    /**
     * 把文本形式的金额（如 "1000"、"1,000.50"）转成数值；空文本或不是数字时返回 0
     */
    public static BigDecimal string2Dec(String text) {
        if (text == null) {
            return BigDecimal.ZERO;
        }
        // Thousands separators are removed and surrounding spaces are trimmed before parsing; for
        // example "1,000.50" becomes 1000.50.
        String plain = text.replace(",", "").trim();
        if (plain.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(plain);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
