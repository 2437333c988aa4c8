/* Stand-in of the shared treasury helpers (kd.tmc.fbp) for running the fca plug-ins; not the real API. */
package kd.tmc.fbp.common.enums;

/** Direction of a bank account (bd_accountbanks.accttype). */
public enum AcctTypeEnum {
    IN("in"),
    OUT("out"),
    INOUT("inout");

    private final String value;

    AcctTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
