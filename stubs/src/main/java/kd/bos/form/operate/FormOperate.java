/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.operate;

/** An operation run from a form or list (the source of the operation events). */
public class FormOperate extends AbstractOperate {
}
