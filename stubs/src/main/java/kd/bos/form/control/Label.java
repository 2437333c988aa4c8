/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.control;

/** A text label. */
public class Label extends Control {
    private String text;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
