/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.control;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.form.container.Container;

/** A container split into panels that can be hidden. */
public class SplitContainer extends Container {
    private final Map<SplitDirection, Boolean> hidden = new EnumMap<>(SplitDirection.class);

    /** Also recorded on the view as the visibility of "<key>.<direction>", so a user sees it. */
    public void hidePanel(SplitDirection direction, boolean hide) {
        hidden.put(direction, hide);
        if (getView() != null) {
            getView().setVisible(!hide, getKey() + "." + direction);
        }
    }
}
