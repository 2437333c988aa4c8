/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.control.events;

/** Told about entry row clicks. */
public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
