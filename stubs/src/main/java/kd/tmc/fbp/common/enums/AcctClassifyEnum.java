/* Stand-in of the shared treasury helpers (kd.tmc.fbp) for running the fca plug-ins; not the real API. */
package kd.tmc.fbp.common.enums;

/** Classification of a bank account (bd_accountbanks.acctclassify). */
public enum AcctClassifyEnum {
    INNER_ACCOUNT("inner");

    private final String value;

    AcctClassifyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
