/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.bill;

/** Status a form is opened in; toString() gives the constant name. */
public enum OperationStatus {
    ADDNEW("0"), EDIT("1"), VIEW("2");

    private final String value;

    OperationStatus(String value) { this.value = value; }

    public String getValue() { return value; }

    public static OperationStatus fromValue(String value) {
        for (OperationStatus s : values()) {
            if (s.value.equals(value) || s.name().equals(value)) {
                return s;
            }
        }
        return null;
    }
}
