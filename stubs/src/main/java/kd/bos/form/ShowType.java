/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewTabPage
}
