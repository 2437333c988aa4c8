/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

/** Plain list column; the list view builds one per shown field (field key may be a dotted path such as company.name). */
public class ListColumn implements IListColumn {

    private final String listFieldKey;
    private LocaleString caption;
    private int visible = 1;

    public ListColumn(String listFieldKey, LocaleString caption) {
        this.listFieldKey = listFieldKey;
        this.caption = caption;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        return listFieldKey;
    }
}
