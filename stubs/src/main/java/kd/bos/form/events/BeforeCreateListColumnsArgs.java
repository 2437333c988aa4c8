/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.events;

import java.util.List;

import kd.bos.list.IListColumn;

/** List plug-in event: the list's columns are about to be used; a plug-in may change or replace them. */
public class BeforeCreateListColumnsArgs {
    private final Object source;
    private List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        this.source = source;
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() { return listColumns; }
    public void setListColumns(List<IListColumn> listColumns) { this.listColumns = listColumns; }
}
