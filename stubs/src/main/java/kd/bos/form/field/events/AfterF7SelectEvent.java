/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.field.events;

import java.util.EventObject;

/** A record was picked in a base-data look-up; the input value is its pk. */
public class AfterF7SelectEvent extends EventObject {
    private final Object inputValue;
    private final int row;

    public AfterF7SelectEvent(Object source, Object inputValue, int row) {
        super(source);
        this.inputValue = inputValue;
        this.row = row;
    }

    public Object getInputValue() { return inputValue; }
}
