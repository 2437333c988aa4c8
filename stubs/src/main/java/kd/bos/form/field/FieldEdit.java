/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

/** The edit control of a field (its key is the field key). */
public class FieldEdit extends Control {
    private boolean focus;
    private boolean mustInput;

    /** The field's property in the form's model, or null. */
    public IDataEntityProperty getProperty() {
        return getView() == null || getView().getModel() == null ? null : getView().getModel().getProperty(getKey());
    }

    public void setFocus(boolean focus) { this.focus = focus; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
    public boolean isMustInput() { return mustInput; }
}
