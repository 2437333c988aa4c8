/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.control.events;

/** Told on each tick of a started progress bar. */
public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
