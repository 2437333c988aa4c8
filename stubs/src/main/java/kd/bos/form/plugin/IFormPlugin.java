/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

/** A plug-in of a form, created by the host from the form's metadata. */
public interface IFormPlugin {
    void initialize();
    void registerListener(EventObject e);
    void closedCallBack(ClosedCallBackEvent e);
    void confirmCallBack(MessageBoxClosedEvent e);
}
