/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.field.events;

/** Told after a look-up pick. */
public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
