/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** Told when a button, label or similar control is clicked; the event source is the control. */
public interface ClickListener {
    void click(EventObject evt);
}
