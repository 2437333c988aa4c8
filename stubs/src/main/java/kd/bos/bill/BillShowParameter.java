/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Opens a bill form; with a pk the record is loaded, without one a new record is created. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private boolean hasRight;

    public Object getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = pkId; }
    public void setStatusValue(String value) { setStatus(OperationStatus.fromValue(value)); }
    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }
}
