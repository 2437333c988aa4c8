/* Stand-in of the shared treasury helpers (kd.tmc.fbp) for running the fca plug-ins; not the real API. */
package kd.tmc.fbp.common.enums;

/** Kind of balance asked of the balance model (also the value of the "balancevalue" parameter). */
public enum BalanceTypeEnum {
    BALANCE("balance");

    private final String value;

    BalanceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
