/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** Which plug-in is told (confirmCallBack) when the user answers a confirmation. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() { return callBackId; }
    public IFormPlugin getPlugin() { return plugin; }
}
