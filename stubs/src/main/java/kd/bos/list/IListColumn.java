/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

/** A column of a list form: the field it shows, its caption and its visibility (0 = hidden, any other value = shown). */
public interface IListColumn {

    String getListFieldKey();

    void setCaption(LocaleString caption);

    int getVisible();

    void setVisible(int visible);
}
