/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.events;

import java.util.EventObject;

/** Before an operation runs; cancel (field or setter) stops it. The source is the operation. */
public class BeforeDoOperationEventArgs extends EventObject {
    public boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
