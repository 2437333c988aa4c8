/* Stand-in of the shared treasury helpers (kd.tmc.fbp) for running the fca plug-ins; not the real API. */
package kd.tmc.fbp.common.bean;

import java.math.BigDecimal;

/** A balance answered by the balance model. */
public class BizBalanceModelBean {

    private final BigDecimal amount;

    public BizBalanceModelBean(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
