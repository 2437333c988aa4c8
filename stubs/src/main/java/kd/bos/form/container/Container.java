/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.container;

import kd.bos.form.control.Control;

/** A panel holding other controls; can be collapsed. */
public class Container extends Control {
    private boolean collapse;

    public void setCollapse(boolean collapse) { this.collapse = collapse; }
}
