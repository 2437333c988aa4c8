/*
 * A list plugin for payment bills that traces the selected bills to the transfer bills generated
 * from them. The two toolbar items choose the target bill type, and getSelectedBillIds gathers the
 * selected ids. traceBankbill then loads the target bills whose sourcebillid matches those ids.
 * One match opens that bill in view mode and several open a filtered list; both pass
 * isshowtoolbarap=no, which initialize honours when this list is opened with it.
 */
package kd.tmc.fca.formplugin.transbill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
* 平台付款单列表-追溯内转上划单、下拨单查看
**/
public class BankPaymentBillList extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        //如果是从平台付款单表单跳转的，需要隐藏掉列表的工具栏和过滤区域
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String isshowtoolbarap = (String)formShowParameter.getCustomParam("isshowtoolbarap");
        // A missing parameter, or any value other than no, leaves the filter area and toolbar
        // visible.
        if (null != isshowtoolbarap) {
            if (isshowtoolbarap.equals("no")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"filtercontainerap"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"toolbarap"});
            }
        }
    }

    /**
     * 列表界面点击事件
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The item key is lower-cased before matching, and traceBankbill compares the original key
        // case-insensitively, so differently cased keys behave the same.
        switch(key.toLowerCase(Locale.ENGLISH)) {
            //追溯内转上划单
            case "tracebankupbill":
            //追溯内转下拨单
            case "tracebankdownbill":
                traceBankbill(key);
                break;
        }
    }

    private void traceBankbill(String sourceBillType) {
        //目标单据编码
        String targetBillType = null;
        //待追溯单据集合
        HashSet<Long> billIds;
        //追溯到的目标单据
        DynamicObject[] targetBills;
        // Any key other than tracebankupbill maps to the down-transfer bill type.
        if (sourceBillType.equalsIgnoreCase("tracebankupbill")) {
            //平台付款单追溯到内转上划单
            targetBillType = "bei_banktransupbill";
        } else {
            //平台付款单追溯到内转下拨单
            targetBillType = "bei_banktransdownbill";
        }
        billIds = getSelectedBillIds();
        targetBills = new DynamicObject[0];
        // If no selected row has a Long primary key, there is nothing to trace.
        if (EmptyUtil.isEmpty(billIds)) {
            //数据不存在
            this.getView().showTipNotification(ResManager.loadKDString("数据不存在。", "BankPaymentBillList_0", "tmc-fca-formplugin", new Object[0]));
            return;
        }

        // A single source bill is matched by equality, with results sorted by createtime
        // descending. It can still return several targets, which then open as a list.
        if (billIds.size() == 1) {
            //选新单据只有一条数据
            targetBills = BusinessDataServiceHelper.load(targetBillType, "id", new QFilter[]{new QFilter("sourcebillid", "=", billIds.iterator().next())},"createtime desc");
            if (null == targetBills || targetBills.length == 0) {
                //没有生成对应的下游单据
                this.getView().showTipNotification(ResManager.loadKDString("没有生成对应的下游单据。", "BankPaymentBillList_1", "tmc-fca-formplugin", new Object[0]));
                return;
            }
        } else if (billIds.size() > 1) {
            //选择新单据有多条数据
            // 查询下游单据
            targetBills = BusinessDataServiceHelper.load(targetBillType, "id", new QFilter[]{new QFilter("sourcebillid", "in", billIds)});
            // Several source bills are matched with an in filter over all the selected ids, with
            // no sort order.
            if (targetBills == null || targetBills.length == 0) {
                //没有生成对应的下游单据
                this.getView().showTipNotification(ResManager.loadKDString("没有生成对应的下游单据。", "BankPaymentBillList_1", "tmc-fca-formplugin", new Object[0]));
                return;
            }
        }

        // At least one target exists at this point, because every empty result returned earlier.
        // Exactly one target opens its form; more than one opens a list.
        if (targetBills.length == 1) {
            // 1. 单条单据打开下游单据新的编辑界面
            BillShowParameter showParameter = new BillShowParameter();
            // Only the id field was loaded, and the id is all the form needs to open the bill.
            showParameter.setPkId(targetBills[0].get("id"));
            showParameter.setFormId(targetBillType);// 设置表单编码
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);// 设置页面展现类型，目前为新Tab类型
            showParameter.setStatus(OperationStatus.VIEW);// 设置表单展现状态，目前为查看态
            //参数设置，是否不显示过滤等
            showParameter.setCustomParam("isshowtoolbarap", "no");
            this.getView().showForm(showParameter);
        } else {
            // 2.多条单据打开下游单据新的列表界面
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setIsolationOrg(false);
            showParameter.setBillFormId(targetBillType);// 设置列表显示的单据表单编码
            List<QFilter> qFilters = new ArrayList<>();
            // 过滤查询下游单据
            Set<Object> pks = new HashSet<>(targetBills.length);
            for(DynamicObject targetBill : targetBills) {
                pks.add(targetBill.get("id"));
            }

            qFilters.add(new QFilter("id", "in", pks));
            showParameter.getListFilterParameter().setQFilters(qFilters);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);// 设置页面展现类型，目前为新Tab页类型
            showParameter.setStatus(OperationStatus.VIEW);// 设置表单展现状态，目前为查看态
            // Hides both filter panels, so only the traced set is presented.
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            //参数设置，是否不显示过滤等
            showParameter.setCustomParam("isshowtoolbarap", "no");
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Description: 获取选中的单据PrimaryKey Id
     **/
    protected HashSet<Long> getSelectedBillIds() {
        // A set drops duplicate ids when several selected rows share one bill. Rows whose primary
        // key is not a Long are skipped.
        HashSet<Long> billIds = new HashSet<>();
        IListView listView = (IListView)this.getView();

        for(ListSelectedRow row : listView.getSelectedRows()) {
            if (row.getPrimaryKeyValue() instanceof Long) {
                Long billId = (Long)row.getPrimaryKeyValue();
                if (!billIds.contains(billId)) {
                    billIds.add(billId);
                }
            }
        }

        return billIds;
    }
}
