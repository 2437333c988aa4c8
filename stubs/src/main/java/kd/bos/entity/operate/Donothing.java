/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/** The source of an operation of type "donothing": no store work, only the plug-in events run. */
public class Donothing extends FormOperate {
}
