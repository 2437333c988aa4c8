/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of bill edit plug-ins. */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
