/*
 * Builds the show parameter for a modal multi-select list of fca_acctgroup records, opened through
 * the bos_listf7 form with the caller's filters applied to the list.
 */
package kd.tmc.fca.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 动态列表参数
 */
public class DynamicListHelper {

    /**
     * 账户组多选列表（弹窗），只列出满足过滤条件的账户组；关闭时返回所选行。
     */
    public static ListShowParameter getAcctGroupShowParameter(List<QFilter> filters) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId("fca_acctgroup");
        showParameter.setMultiSelect(true);
        showParameter.setCaption(ResManager.loadKDString("选择母子账户组", "DynamicListHelper_0", "tmc-fca-common", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The filters are copied into a new list, so later changes to the caller's list do not
        // reach the dialog; null gives an empty filter list.
        showParameter.getListFilterParameter().setQFilters(filters == null ? new ArrayList<>() : new ArrayList<>(filters));
        return showParameter;
    }
}
