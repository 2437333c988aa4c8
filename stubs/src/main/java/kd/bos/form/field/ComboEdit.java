/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** A combo field; its choices can be set at run time. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items == null ? new ArrayList<>() : items;
    }

    /** The choices set at run time (null: never set, the metadata's choices stand). */
    public List<ComboItem> getComboItems() { return comboItems; }
}
