/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** Which plug-in of the parent form is told (closedCallBack) when a shown child form closes. */
public class CloseCallBack {
    private final IFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() { return plugin; }
    public String getActionId() { return actionId; }
}
