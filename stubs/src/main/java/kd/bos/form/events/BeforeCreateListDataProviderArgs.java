/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.events;

import kd.bos.mvc.list.ListDataProvider;

/** A list is about to read its rows; a plug-in may hand it its own data provider. */
public class BeforeCreateListDataProviderArgs {
    private final Object source;
    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source) {
        this.source = source;
    }

    public ListDataProvider getListDataProvider() { return listDataProvider; }
    public void setListDataProvider(ListDataProvider listDataProvider) { this.listDataProvider = listDataProvider; }
}
