/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/** An open list form as its plug-ins see it. Implemented by kd.bos.mvc.list.ListView. */
public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();
}
