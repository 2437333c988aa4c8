/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.events;

/** Told when a list control builds its filter. */
public interface SetFilterListener {
    void setFilter(SetFilterEvent evt);
}
