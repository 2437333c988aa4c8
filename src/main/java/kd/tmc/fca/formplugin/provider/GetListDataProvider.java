/*
 * Passes each row of a list page to AcctGroupRelInnerAcctHelper.fillInnerAccounts after the base
 * provider has read the page, but only rows that carry the entrys, company and currency
 * properties.
 */
package kd.tmc.fca.formplugin.provider;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.tmc.fca.common.helper.AcctGroupRelInnerAcctHelper;

/**
 * 账户组列表取数：子账户的内部账户按账户映射带出后再显示
 */
public class GetListDataProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        for (DynamicObject row : rows) {
            // A row missing any of these three properties is returned without being passed to the
            // helper.
            if (row.containsProperty("entrys") && row.containsProperty("company") && row.containsProperty("currency")) {
                AcctGroupRelInnerAcctHelper.fillInnerAccounts(row);
            }
        }
        return rows;
    }
}
