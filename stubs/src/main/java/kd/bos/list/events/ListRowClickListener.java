/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.list.events;

/** Listener of list row clicks (plug-ins implement it with anonymous classes). */
public interface ListRowClickListener {

    default void listRowClick(ListRowClickEvent evt) {
    }
}
