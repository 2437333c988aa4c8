/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

/** A text field; its button (if any) tells the button-click listeners. */
public class TextEdit extends FieldEdit {
    private final List<ClickListener> buttonClickListeners = new ArrayList<>();

    public void addButtonClickListener(ClickListener listener) {
        if (!buttonClickListeners.contains(listener)) {
            buttonClickListeners.add(listener);
        }
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        buttonClickListeners.clear();
    }

    @Override
    public boolean click() {
        boolean heard = super.click();
        EventObject e = new EventObject(this);
        for (ClickListener l : new ArrayList<>(buttonClickListeners)) {
            l.click(e);
        }
        return heard || !buttonClickListeners.isEmpty();
    }
}
