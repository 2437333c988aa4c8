/* Stand-in of the shared treasury helpers (kd.tmc.fbp) for running the fca plug-ins; not the real API. */
package kd.tmc.fbp.formplugin.list;

import kd.bos.list.plugin.AbstractListPlugin;

/** Base of the treasury base-data list plug-ins; everything they use comes from the list plug-in. */
public abstract class AbstractTmcDataBaseList extends AbstractListPlugin {
}
