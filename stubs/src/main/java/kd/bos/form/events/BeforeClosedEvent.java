/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.events;

import java.util.EventObject;

/** Before a form closes; setCancel(true) keeps it open. */
public class BeforeClosedEvent extends EventObject {
    private boolean cancel;
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() { return cancel; }
    public void setCheckDataChange(boolean checkDataChange) { this.checkDataChange = checkDataChange; }
}
