/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/** Opens a base-data form. */
public class BaseShowParameter extends BillShowParameter {
}
