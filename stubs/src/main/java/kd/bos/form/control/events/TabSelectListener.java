/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.control.events;

/** Told when a tab page is selected. */
public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
