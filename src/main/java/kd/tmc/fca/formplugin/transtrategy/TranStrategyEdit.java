/*
 * Drives the edit form of a transfer strategy and its two linked lists: billlistap lists the
 * account groups that reference the saved strategy, and acctgroupbilllist lists the entries of one
 * group. afterBindData filters the first list, fills the count label, selects the first row and
 * calls loadListData. loadListData writes the chosen group into the acctgroup field and refilters
 * the second list, and row clicks repeat that path. propertyChanged checks the minimum up and down
 * amounts against their interval values, and hyperlink listeners open related records read-only
 * through linkShow.
 */
package kd.tmc.fca.formplugin.transtrategy;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.constant.FcaBizConstant;
import kd.tmc.fca.common.enums.FcaDownWayEnum;
import kd.tmc.fca.common.enums.FcaUpWayEnum;
import kd.tmc.fca.common.util.String2DecUtil;

/**
 * 自动转账策略编辑界面
 */
public class TranStrategyEdit extends AbstractBasePlugIn {

    /**
     * Shared by both amount checks. It is set just before the handler itself resets an amount to
     * 0, so the property change raised by that reset is skipped once and the flag is cleared
     * instead of the amount being checked again.
     */
    private boolean repeatFlag = false;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IBillModel model = (IBillModel) getModel();
        long orgId = TmcOrgDataHelper.getCurrentOrgId();
        // The currency default is applied only when the form has a currency field; it becomes the
        // current org's base currency, or null if that org has none.
        if (model.getProperty("currency") != null) {
            DynamicObject currency = TmcBusinessBaseHelper.getBaseCurrency(orgId);
            model.setValue("currency", EmptyUtil.isEmpty(currency) ? null : currency.getPkValue());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The dirty flag is saved here and restored at the end because loadListData writes
        // acctgroup, bank and acctstatus; without the restore, just opening a saved strategy would
        // mark it as changed.
        boolean dataChanged = getModel().getDataChanged();
        Container fs_baseinfo = this.getView().getControl("fs_baseinfo");
        //新增状态下隐藏关联的账户组信息
        if ("ADDNEW".equals(getView().getFormShowParameter().getStatus().toString())) {
            getView().setVisible(false, "applist");
            fs_baseinfo.setCollapse(false);
            // A new strategy has no groups yet, so the list area is hidden, basic info stays
            // expanded and nothing else is bound.
            return;
        }

        //加载账户组信息的数量
        Label label = this.getView().getControl("count");
        BillList acctgroupbilllist = this.getControl("acctgroupbilllist");
        //设置编号不可编辑
        this.getView().setEnable(false, "number");
        //折叠基本信息容器
        fs_baseinfo.setCollapse(true);
        //取出单据主键标识
        Object pkValue = getModel().getDataEntity().getPkValue();
        //获取账户组列表控件
        BillList billlistap = this.getControl("billlistap");
        // The cast expects a Long key; a key of 0 means the strategy has not been saved, and
        // control goes to the else branch.
        if ((Long) pkValue != 0) {
            //根据单据主键标识，构建账户组过滤条件
            QFilter transtryFilter = new QFilter("entrys.transtrategy", QCP.equals, pkValue);
            QFilter transtryEnableFilter = transtryFilter.and(new QFilter("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue()));
            boolean acctexists = TmcDataServiceHelper.exists("fca_acctgroup", new QFilter[]{transtryFilter});
            // Once any group references this strategy, the group list is shown and the currency
            // can no longer be edited.
            if (acctexists) {
                billlistap.setFilter(transtryEnableFilter);
                this.getView().setVisible(true, "applist");
                this.getView().setEnable(false, "currency");
                DynamicObjectCollection acctGroups = QueryServiceHelper.query("fca_acctgroup", "id", new QFilter[]{transtryEnableFilter});
                if (!acctGroups.isEmpty()) {
                    acctgroupbilllist.setFilter(transtryEnableFilter);
                    acctgroupbilllist.refresh();
                    // The label counts groups from the query and sub accounts from the rows now
                    // loaded in the entry list; for 2 groups holding 5 entries it reports 2 and 5.
                    ListSelectedRowCollection currRows = acctgroupbilllist.getCurrentListAllRowCollection();
                    String total = String.format(ResManager.loadKDString("共%1$s个母子账户组，共%2$s个子账户。",
                            "TranStrategyEdit_01", "tmc-fca-formplugin", new Object[0]), acctGroups.size(), currRows.size());
                    label.setText(total);
                }
            } else {
                getView().setVisible(false, "splitcontainerap");
                getView().setVisible(false, "count");
            }
        } else {
            //构建查询条件过滤掉所有账户组信息
            billlistap.setFilter(new QFilter("name", QCP.equals, null));
        }
        //刷新账户组
        billlistap.refresh();

        // After the refresh the first row is selected and its group loaded, so the entry list
        // opens on that group; with no rows, the entry list keeps whatever filter it already had.
        ListSelectedRowCollection allRow = billlistap.getCurrentListAllRowCollection();
        if (EmptyUtil.isNoEmpty(allRow)) {
            //清空账户组列表控件上次选择的行记录信息
            billlistap.clearSelection();
            //默认选中账户组列表控件第一行记录信息
            billlistap.selectRows(0);
            ListSelectedRow selectedRow = allRow.get(0);
            if (EmptyUtil.isNoEmpty(selectedRow)) {
                Object primaryKey = selectedRow.getPrimaryKeyValue();
                //加载关联的账号信息数据
                loadListData(primaryKey);
            }
        }

        getModel().setDataChanged(dataChanged);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // All four values are read on every property change, before the key is checked; the two
        // flags are unboxed, so they must hold a value.
        boolean bisuptrans = (boolean) getModel().getValue("istransup");
        boolean bisdowntrans = (boolean) getModel().getValue("istransdown");
        BigDecimal dminupamt = (BigDecimal) getModel().getValue("minupamt");
        BigDecimal dmindownamt = (BigDecimal) getModel().getValue("mindownamt");
        switch (key) {
            case "minupamt":
            case "transupint":
                //最低归集金额小于transupint时提示并重置，repeatFlag防止重置引发重复校验
                if (repeatFlag) {
                    repeatFlag = false;
                    break;
                }

                String transUpInt = (String) getModel().getValue("transupint");
                BigDecimal transUpIntDec = String2DecUtil.string2Dec(transUpInt);
                // The check applies only when upward transfer is on and the up way is not the
                // quota way. For example, minupamt 100 with transupint 500 gives 100 < 500, so a
                // tip shows for 2000 ms and minupamt is set to 0. Editing transupint also runs
                // this check, against the current minupamt.
                if (bisuptrans && !(FcaUpWayEnum.ISUPQUOTA.getValue().equals(getModel().getValue("upway")))
                        && dminupamt.compareTo(transUpIntDec) < 0) {
                    repeatFlag = true;
                    getView().showTipNotification(new FcaBizConstant().getUpamtatleastminupamt(), 2000);
                    getModel().setValue("minupamt", 0);
                }
                break;
            case "mindownamt":
            case "transdownint":
                //最低下拨金额小于transdownint时提示并重置，repeatFlag防止重置引发重复校验
                if (repeatFlag) {
                    repeatFlag = false;
                    break;
                }
                String transDownInt = (String) getModel().getValue("transdownint");
                BigDecimal transDownIntDec = String2DecUtil.string2Dec(transDownInt);
                // Mirrors the upward check for the downward side, using istransdown, downway and
                // the down quota value.
                if (bisdowntrans && !(FcaDownWayEnum.ISDOWNQUOTA.getValue().equals(getModel().getValue("downway")))
                        && dmindownamt.compareTo(transDownIntDec) < 0) {
                    repeatFlag = true;
                    getView().showTipNotification(new FcaBizConstant().getDownamtatleastmindownamt(), 2000);
                    getModel().setValue("mindownamt", 0);
                }
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList cardbilllist = this.getControl("billlistap");
        BillList acctgroupbilllist = this.getControl("acctgroupbilllist");
        // Neither list gets listeners unless both controls exist on the form.
        if (EmptyUtil.isEmpty(cardbilllist)) {
            return;
        }
        if (EmptyUtil.isEmpty(acctgroupbilllist)) {
            return;
        }

        cardbilllist.addListRowClickListener(new ListRowClickListener() {
            @Override
            public void listRowClick(ListRowClickEvent evt) {
                //获取当前选中行
                ListSelectedRow currentRow = evt.getCurrentListSelectedRow();
                // A click that yields a current row loads that row's group; otherwise the first
                // row is selected and loaded, as in afterBindData.
                if (currentRow != null) {
                    Object primaryKey = currentRow.getPrimaryKeyValue();
                    loadListData(primaryKey);
                } else {
                    //选中行为空时，默认选中账户组列表控件第一行记录信息
                    ListSelectedRowCollection allRow = cardbilllist.getCurrentListAllRowCollection();
                    if (EmptyUtil.isNoEmpty(allRow)) {
                        //清空账户组列表控件上次选择的行记录信息
                        cardbilllist.clearSelection();
                        //默认选中账户组列表控件第一行记录信息
                        cardbilllist.selectRows(0);
                        ListSelectedRow selectedRow = allRow.get(0);
                        if (EmptyUtil.isNoEmpty(selectedRow)) {
                            Object primaryKey = selectedRow.getPrimaryKeyValue();
                            //加载关联的账号信息数据
                            loadListData(primaryKey);
                        }
                    }
                }
            }
        });

        //点击账户组编码链接字段，打开对应账户组
        cardbilllist.addHyperClickListener(evt -> {
            Object focusRowPkId = ((BillList) evt.getSource()).getFocusRowPkId();
            String fieldName = evt.getFieldName();
            BaseShowParameter showParameter = new BaseShowParameter();
            switch (fieldName) {
                case "acctgroupnumber":
                    showParameter.setFormId("fca_acctgroup");
                    showParameter.setPkId(focusRowPkId);
                    linkShow(showParameter);
                    break;
                default:
                    break;
            }
        });

        //点击账户组分录银行账号或内部账户链接字段，打开对应账户信息
        acctgroupbilllist.addHyperClickListener(hyperLinkClickEvent -> {
            String fieldName = hyperLinkClickEvent.getFieldName();
            BaseShowParameter showParameter = new BaseShowParameter();
            // The entry key of the selected row is used to read that entry's bank account or inner
            // account id directly from t_fca_acctgroup_entrys on the TMC route.
            Object entryPk = acctgroupbilllist.getCurrentSelectedRowInfo().getEntryPrimaryKeyValue();
            List<String> entrbankacctid;
            switch (fieldName) {
                case "bankacct_number":
                    String entrbankacctsql = "select fentrybankacctid from t_fca_acctgroup_entrys  where fentryid=?";
                    entrbankacctid = DB.query(DBRouteConst.TMC, entrbankacctsql, new Object[]{entryPk}, new ResultSetHandler<List<String>>() {
                        public List<String> handle(ResultSet resultSet) throws Exception {
                            List<String> entrbankacctid = new ArrayList(resultSet.getRow() + 1);
                            while (resultSet.next()) {
                                entrbankacctid.add(resultSet.getString(1));
                            }
                            return entrbankacctid;
                        }
                    });
                    // Only the first returned id is used, so the query must return at least one
                    // row or get(0) throws.
                    showParameter.setPkId(entrbankacctid.get(0));
                    showParameter.setFormId("bd_accountbanks");
                    linkShow(showParameter);
                    break;
                case "inneracct_number":
                    String entrinnacctsql = "select finneracctid from t_fca_acctgroup_entrys  where fentryid=?";
                    List<String> entrinnacctid = DB.query(DBRouteConst.TMC, entrinnacctsql, new Object[]{entryPk}, new ResultSetHandler<List<String>>() {
                        public List<String> handle(ResultSet resultSet) throws Exception {
                            List<String> entrinnacctid = new ArrayList(resultSet.getRow() + 1);
                            while (resultSet.next()) {
                                entrinnacctid.add(resultSet.getString(1));
                            }
                            return entrinnacctid;
                        }
                    });
                    showParameter.setFormId("ifm_inneracct");
                    showParameter.setPkId(entrinnacctid.get(0));
                    linkShow(showParameter);
                    break;
                default:
                    break;
            }
        });

        //监听账户组清单列表的数据加载事件
        acctgroupbilllist.addSetFilterListener(listener -> {
            //账户组清单体账户组字段信息
            if (getModel().getValue("acctgroup") != null) {
                DynamicObject acctGroup = (DynamicObject) getModel().getValue("acctgroup");
                //根据账户组基础资料行记录构建主键过滤条件
                QFilter acctgroupFilter = new QFilter("id", QCP.equals, acctGroup.getPkValue());
                //取出归集/下拨策略单据主键标识
                Object pkValue = getModel().getDataEntity().getPkValue();
                //根据归集/下拨策略单据主键标识，构建账户组过滤条件
                QFilter transtryFilter = new QFilter("entrys.transtrategy", QCP.equals, pkValue);
                acctgroupFilter.and(transtryFilter);
                //增加账户组过滤数据条件
                listener.getQFilters().add(acctgroupFilter);
            }
        });
    }

    /**
     * Loads one account group chosen in billlistap. It writes the group's key into acctgroup and
     * copies the group's bank name and account status into bank and acctstatus. It then filters
     * acctgroupbilllist to that group under this strategy and refreshes it. Both afterBindData and
     * the row-click listener call it.
     */
    void loadListData(Object primaryKey) {
        BillList acctgroupbilllist = this.getControl("acctgroupbilllist");
        //加载当前账户组信息
        getModel().setValue("acctgroup", primaryKey);
        // Only accountbank.bank and accountbank.acctstatus are requested, so any other field read
        // from accountbankDO would have to be added to this list.
        DynamicObject accountbankDO = TmcDataServiceHelper.loadSingle(primaryKey,
                "fca_acctgroup", "accountbank.bank,accountbank.acctstatus");
        // The bank name falls back to an empty string when the group's bank has no localized name;
        // acctstatus is copied as stored.
        String bankname = "";
        if ((accountbankDO.getLocaleString("accountbank.bank.name")) != null) {
            bankname = accountbankDO.getLocaleString("accountbank.bank.name").getLocaleValue();
        }
        String acctstatus = accountbankDO.getString("accountbank.acctstatus");
        getModel().setValue("bank", bankname);
        getModel().setValue("acctstatus", acctstatus);
        //根据账户组基础资料行记录构建子账过滤条件
        QFilter acctgroupFilter = new QFilter("id", QCP.equals, primaryKey);
        //取出归集/下拨策略单据主键标识
        Object pkValue = getModel().getDataEntity().getPkValue();
        //根据归集/下拨策略单据主键标识，构建账户组过滤条件
        QFilter transtryFilter = new QFilter("entrys.transtrategy", QCP.equals, pkValue);
        acctgroupFilter.and(transtryFilter);
        acctgroupbilllist.setFilter(acctgroupFilter);
        acctgroupbilllist.refresh();
    }

    /**
     * Every link opens its record in a new main tab in view status, so linked records are
     * read-only here.
     */
    private void linkShow(BaseShowParameter showParameter) {
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }
}
