/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

/** Base of base-data edit plug-ins. */
public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
