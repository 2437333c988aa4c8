/* Stand-in of the shared treasury helpers (kd.tmc.fbp) for running the fca plug-ins; not the real API. */
package kd.tmc.fbp.common.enums;

/** Status of a bank account (bd_accountbanks.acctstatus). */
public enum BankAcctStatusEnum {
    NORMAL("normal", "正常"),
    CLOSING("closing", "销户中"),
    CLOSED("closed", "已销户"),
    FREEZE("freeze", "冻结");

    private final String value;
    private final String label;

    BankAcctStatusEnum(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    /** Display name of a status value; null for an unknown value. */
    public static String getName(String value) {
        for (BankAcctStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status.label;
            }
        }
        return null;
    }
}
