/*
 * Drives the edit form of an auto transfer task bill: it wires the log list, the account list and
 * the account group list, shows or hides panels from the bill's state and type, and links the bill
 * to a schedule plan. On bind, an existing non-transfer task filters the account list to enabled
 * groups linked to it and loads the first group through loadListData. That method writes the model
 * field acctgroup, which the group list's set-filter listener reads back. Clicking txtdesc opens
 * the schedule form, and closedCallBack copies the chosen plan into the model. Save fills a
 * default data filter and validates first; afterwards the page cache key executorId decides
 * whether the plan's name, run user and language are synced, while other operations may delete a
 * plan no task uses.
 */
package kd.tmc.fca.formplugin.autotrans;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.enums.FcaOperNameEnum;
import kd.tmc.fca.common.enums.FcaTransTypeEnum;
import kd.tmc.fca.formplugin.provider.GetListDataProvider;

import org.apache.commons.lang.ObjectUtils;

/**
 * 自动划拨任务编辑页面插件
 */
public class AutoTransEdit extends AbstractBasePlugIn implements HyperLinkClickListener {
    /**
     * Instance logger; it is only used to log the registerListener call.
     */
    private Log logger = LogFactory.getLog(AutoTransEdit.class);

    /**
     * Pairs of model field key and control key: the first is checked for a value, the second names
     * the control whose display name appears in the tip and which gets focus. sheduleplanid has no
     * control of its own, so its error points at the txtdesc control.
     */
    private static final String[][] REQUIRED_FIELDS = new String[][] {
        {"number","number"},
        {"name","name"},
        {"executor","executor"},
        {"sheduleplanid","txtdesc"}};

    /**
     * Wires the lists in a fixed order. The log list filter and its hyperlink handler are set up
     * first, so they stay active even when either account list control is missing and the method
     * returns early.
     */
    @Override
    public void registerListener(EventObject e) {
        logger.info("testLog registerListener========  ");
        super.registerListener(e);
        // Also called again from loadData, so the log list filter listener is registered in both
        // places.
        registerLogFilter();
        // Routes clicks on txtdesc to click(), which opens the schedule plan form.
        this.addClickListeners(new String[] { "txtdesc" });
        //下方日志单据列表
        BillList cardEntry = this.getView().getControl("showlogentry");
        // Log list hyperlinks reach hyperLinkClick, which only reacts to the execdetl field.
        cardEntry.addHyperClickListener(this);
        BillList cardbilllist = this.getControl("billlistap");
        BillList acctgroupbilllist = this.getControl("acctgroupbilllist");
        // With no account list or no group list, none of the account or group listeners below are
        // attached.
        if(EmptyUtil.isEmpty(cardbilllist) || EmptyUtil.isEmpty(acctgroupbilllist)){
            return;
        }
        //账户列表中切换选中行，并加载对应账户组
        cardbilllist.addListRowClickListener(new ListRowClickListener() {
            // With no current row, the first row of the list is selected and its group loaded;
            // otherwise the clicked row's group is loaded. For rows A and B and no current row,
            // row 0 (A) is selected and loadListData gets A's primary key.
            public void listRowClick(ListRowClickEvent evt) {
                ListSelectedRow currentRow = evt.getCurrentListSelectedRow();
                if(EmptyUtil.isEmpty(currentRow)){
                    //没有选中账户，默认选中第一个
                    ListSelectedRowCollection allRow = cardbilllist.getCurrentListAllRowCollection();
                    if(EmptyUtil.isNoEmpty(allRow)){
                        // Clearing first leaves exactly one highlighted row, matching the group
                        // that is loaded.
                        cardbilllist.clearSelection();
                        cardbilllist.selectRows(0);
                        ListSelectedRow selectedRow = allRow.get(0);
                        //加载当前账户组
                        if(EmptyUtil.isNoEmpty(selectedRow)){
                            Object primaryKey = selectedRow.getPrimaryKeyValue();
                            loadListData(primaryKey);
                        }
                    }
                    return;
                }
                Object primaryKey = currentRow.getPrimaryKeyValue();
                //加载当前账户组
                loadListData(primaryKey);
            }
        });
        //添加超链接点击事件
        cardbilllist.addHyperClickListener(evt -> {
            // Primary key of the focused row in the list that raised the event, used as the group
            // id to open.
            Object focusRowPkId = ((BillList) evt.getSource()).getFocusRowPkId();
            String fieldName = evt.getFieldName();
            BaseShowParameter showParameter = new BaseShowParameter();
            // Only acctgroupnumber opens a form; other hyperlink fields fall through and do
            // nothing.
            switch (fieldName) {
                case "acctgroupnumber"://账户组编号超链接单据
                    showParameter.setFormId("fca_acctgroup");
                    showParameter.setPkId(focusRowPkId);
                    linkShow(showParameter);
                    break;
                default:
                    break;
            }
        });
        //账户组列表超链接传递
        acctgroupbilllist.addHyperClickListener(hyperLinkClickEvent -> {
            String fieldName = hyperLinkClickEvent.getFieldName();
            BaseShowParameter showParameter = new BaseShowParameter();
            // The entry primary key of the selected row is the sub-account entry id, used as
            // fentryid in both queries below.
            Object entryPk = acctgroupbilllist.getCurrentSelectedRowInfo().getEntryPrimaryKeyValue();
            switch (fieldName) {
                case "bankacct_number"://子账户编号显示该账户所属银行账户，  t_fca_acctgroup_entrys的fentrybankacctid是bd_accountbanks的数据 现在要根据子账户的fentryid找到fentrybankacctid并打开单据
                    // Maps the sub-account entry to the bank account id stored on it; the first
                    // returned id becomes the pk of the bank account form.
                    String entrbankacctsql = "select fentrybankacctid from t_fca_acctgroup_entrys  where fentryid=?";
                    List<String> entrbankacctid = DB.query(DBRouteConst.TMC,entrbankacctsql, new Object[]{entryPk}, new ResultSetHandler<List<String>>() {
                        @Override
                        public List<String> handle(ResultSet resultSet) throws Exception {
                            // ResultSet.getRow returns 0 before the cursor moves, so the list
                            // starts with capacity 1 and grows as rows are added.
                            List entrbankacctid = new ArrayList(resultSet.getRow() + 1);
                            while(resultSet.next()) {
                                entrbankacctid.add(resultSet.getString(1));
                            }
                            return entrbankacctid;
                        }
                    });
                    showParameter.setPkId(entrbankacctid.get(0));
                    showParameter.setFormId("bd_accountbanks");
                    linkShow(showParameter);
                    break;
                case "inneracct_number"://内部账户链接到内部账户，  找到对应银行账户在此组织上建立的内部账户单据
                    // The join to the group header brings in the group's company together with the
                    // entry's bank account id.
                    String sql = "select fentrybankacctid, fcompanyid from t_fca_acctgroup_entrys t inner join t_fca_acctgroup t1 on t.fid = t1.fid where fentryid=?";
                    AtomicReference<Long> entryBankAccountId = new AtomicReference<>();
                    AtomicReference<Long> companyId = new AtomicReference<>();
                    // The handler keeps the values of the last row read; with no matching row both
                    // references stay null and the click is ignored below.
                    DB.query(DBRouteConst.TMC, sql, new Object[]{entryPk}, resultSet -> {
                        while(resultSet.next()) {
                            //银行账户id
                            entryBankAccountId.set(resultSet.getLong("fentrybankacctid"));
                            //子账户所属组织
                            companyId.set(resultSet.getLong("fcompanyid"));
                        }
                        return null;
                    });
                    if (entryBankAccountId.get() == null || companyId.get() == null) {
                        return;
                    }
                    //银行账户关联内部账户，在此组织上找内部账户
                    DynamicObject innerAcct = BusinessDataServiceHelper.loadSingle("ifm_inneracct", "relationacc",
                            new QFilter("relationacc.fbasedataid.id", "=", entryBankAccountId.get())
                                    .and(new QFilter("org", "=", companyId.get()))
                                    .toArray());
                    if (innerAcct != null) {
                        showParameter.setPkId(innerAcct.getPkValue());
                        showParameter.setFormId("ifm_inneracct");
                        linkShow(showParameter);
                    }
                    break;
                default:
                    break;
            }
        });
        //账户组列表过滤
        acctgroupbilllist.addSetFilterListener(setFilterEvent -> {
            if(this.getModel().getValue("acctgroup")!=null) {
                DynamicObject acctGroup = (DynamicObject)this.getModel().getValue("acctgroup");
                QFilter acctgroupFilter = new QFilter("id","=",acctGroup.getPkValue());
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                // The combined condition reads: id equals the group AND (autotransup equals this
                // bill's pk OR autotransdown equals it).
                acctgroupFilter.and(new QFilter("entrys.autotransup", "=", pkValue).or(new QFilter("entrys.autotransdown", "=", pkValue)));
                setFilterEvent.getQFilters().add(acctgroupFilter);
            }
        });
    }

    /**
     * The log list shows only logs whose autotrans equals this task's number, newest excetime
     * first. The number is read when the filter is built, so it follows the current model value.
     */
    private void registerLogFilter() {
        BillList cardEntry = this.getView().getControl("showlogentry");
        cardEntry.addSetFilterListener(setFilterEvent -> {
            setFilterEvent.addCustomQFilter(new QFilter("autotrans", "=", this.getModel().getValue("number")));
            setFilterEvent.setOrderBy("excetime desc");
        });
    }

    /**
     * Re-registers the log filter after the base class loads the data.
     */
    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
        //下方日志单据列表
        registerLogFilter();
    }

    /**
     * Called from the row click listener and from afterBindData with an account list row key, used
     * as the fca_acctgroup id. It sets acctgroup, fills bank and acctstatus from the group's bank
     * account, then refilters and refreshes the group list.
     */
    void loadListData(Object primaryKey) {
        BillList acctgroupbilllist = this.getControl("acctgroupbilllist");
        //设置当前账户组
        this.getModel().setValue("acctgroup",primaryKey);
        //查询关联银行账户的银行和状态
        DynamicObject accountbankDO=TmcDataServiceHelper.loadSingle(primaryKey, "fca_acctgroup",
                "accountbank.bank, accountbank.acctstatus");
        // When no group is found for the key, bank and acctstatus keep whatever values they had
        // before.
        if(accountbankDO!=null){
            if(accountbankDO.getLocaleString("accountbank.bank.name")!=null){
                this.getModel().setValue("bank", accountbankDO.getLocaleString("accountbank.bank.name").getLocaleValue());
            }
            String acctstatus=accountbankDO.getString("accountbank.acctstatus");
            //绑定状态
            this.getModel().setValue("acctstatus",BankAcctStatusEnum.getName(acctstatus));
        }
        QFilter acctgroupFilter = new QFilter("id","=",primaryKey);
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        acctgroupFilter.and(new QFilter("entrys.autotransup","=",pkValue).or(new QFilter("entrys.autotransdown","=",pkValue)));
        // The group list's data comes from GetListDataProvider, which is attached before the
        // refresh below uses it.
        acctgroupbilllist.addCreateListDataProviderListener(args -> args.setListDataProvider(new GetListDataProvider()));
        acctgroupbilllist.setFilter(acctgroupFilter);
        acctgroupbilllist.refresh();
    }

    /**
     * 网格超链接统一展示处理
     * @param showParameter
     */
    private void linkShow(BaseShowParameter showParameter){
        // Both grid hyperlink handlers open their target this way: a new main tab, read-only.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        getView().showForm(showParameter);
    }

    /**
     * Handles hyperlinks from the log list; only execdetl opens the log bill.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = evt.getFieldName();
        if ("execdetl".equals(key)) {
            this.toShowLog(evt);
        }
    }

    private void toShowLog(HyperLinkClickEvent evt) {
        // A row index of -1 means no row was hit, so nothing opens.
        int rowIndex = evt.getRowIndex();
        if (rowIndex > -1) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("fca_autotranslog");
            showParameter.setPkId(((BillList) evt.getSource()).getFocusRowPkId());
            showParameter.setStatusValue(OperationStatus.VIEW.getValue());
            // defaultIfNull returns its first argument when it is not null, so the log opens in a
            // new main tab page.
            ShowType showType = (ShowType) ObjectUtils.defaultIfNull(ShowType.MainNewTabPage, ShowType.NewTabPage);
            showParameter.getOpenStyle().setShowType(showType);
            this.getView().showForm(showParameter);
        }
    }
    /**
     * New bills only set up the operation box and panels. Saved bills unlock the execution
     * buttons, and non-transfer ones also load their account groups and the first group.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //界面监听数据变化，不启动数据变化，避免触发了错误操作规则
        boolean dataChanged = this.getModel().getDataChanged();
        this.getPageCache().put("showlog", "0");
        String type = (String) this.getModel().getValue("type");
        // The operation options and the transferdetail visibility both depend on the bill's type,
        // as in propertyChanged.
        initOperaBox(type);
        this.getView().setVisible(FcaTransTypeEnum.TRANSFER.getValue().equals(type), new String[] {"transferdetail"});
        // For a new bill the right split panel stays hidden unless some saved task already uses
        // the same schedule plan id. A blank plan id counts as not existing.
        if("ADDNEW".equals(this.getView().getFormShowParameter().getStatus().toString())){
            this.getView().setVisible(false, new String[] {"applist"});

            boolean exists = false;
            String sheduleplanid=(String) this.getModel().getValue("sheduleplanid");

            if(StringUtils.isNotBlank(sheduleplanid)){
                exists= TmcDataServiceHelper.exists("fca_autotrans", new QFilter[]{new QFilter("sheduleplanid","=",sheduleplanid)});
            }
            if(!exists){
                SplitContainer control = this.getControl("splitcontainer");
                control.hidePanel(SplitDirection.right, true);
            }
            return;
        }
        // A saved bill gets the execute, stop and refresh buttons, and its number is locked
        // because the logs and the log filter refer to it.
        this.getView().setVisible(true, new String[] {"tbn_executeschema", "tbn_stopexecute","tbn_refresh"});
        this.getView().setEnable(false, new String[] {"number"});
        // Once any log refers to this task's number, the type can no longer be changed.
        QFilter typeFilter = new QFilter("autotrans", "=", this.getModel().getDataEntity().get("number"));
        boolean exists = TmcDataServiceHelper.exists("fca_autotranslog", new QFilter[]{typeFilter});
        if (exists) {
            this.getView().setEnable(false, new String[] {"type"});
        }
        if (!FcaTransTypeEnum.TRANSFER.getValue().equals(type)) {
            //账户组数量
            Label label = this.getView().getControl("count");
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            BillList acctgroupbilllist = this.getControl("acctgroupbilllist");
            BillList billlistap = this.getControl("billlistap");
            // A primary key of 0 means the bill has no id yet. The account list is then filtered
            // on a null name instead of on linked groups.
            if((long)pkValue!=0){
                QFilter autotransFilter = new QFilter("entrys.autotransup", "=", pkValue).or(new QFilter("entrys.autotransdown", "=", pkValue));
                // Only enabled groups whose entries link this task up or down are counted and
                // listed.
                QFilter autotransEnableFilter = autotransFilter.and(new QFilter("enable", "=",BaseEnableEnum.ENABLE.getValue()));
                boolean acctexists = TmcDataServiceHelper.exists("fca_acctgroup", new QFilter[]{autotransEnableFilter});
                // Linked groups show the app list and lock the currency; without any, the whole
                // split container is hidden.
                if (acctexists) {
                    billlistap.setFilter(autotransEnableFilter);
                    this.getView().setVisible(true, new String[] {"applist"});
                    this.getView().setEnable(false, new String[] {"currency"});
                }else {
                    this.getView().setVisible(false, new String[] {"splitcontainerap"});
                }
                // The group count comes from the loaded groups and the sub-account count from the
                // rows of the refreshed group list. For 2 groups and 5 rows the label reads with 2
                // and 5.
                DynamicObject[] acctGroups = TmcDataServiceHelper.load("fca_acctgroup","id,name",new QFilter[] { autotransEnableFilter });
                //存在账户组，显示账户组及子账户数量
                if(!EmptyUtil.isEmpty(acctGroups)) {
                    acctgroupbilllist.setFilter(autotransEnableFilter);
                    acctgroupbilllist.refresh();
                    ListSelectedRowCollection currRows = acctgroupbilllist.getCurrentListAllRowCollection();
                    String total = String.format(ResManager.loadKDString("共%1$s个母子账户组，共%2$s个子账户。", "AutoTransEdit_01", "tmc-fca-formplugin",
                            new Object[0]), acctGroups.length, currRows.size());
                    label.setText(total);
                }else {
                    this.getView().setVisible(false, new String[] {"applist"});
                }
            }else {
                billlistap.setFilter(new QFilter("name", "=",null));
            }
            //账户为默认的第一个
            billlistap.refresh();
            ListSelectedRowCollection allRow = billlistap.getCurrentListAllRowCollection();
            if(EmptyUtil.isNoEmpty(allRow)){
                billlistap.clearSelection();
                billlistap.selectRows(0);
                ListSelectedRow selectedRow = allRow.get(0);
                //加载当前账户组
                if(EmptyUtil.isNoEmpty(selectedRow)){
                    Object primaryKey = selectedRow.getPrimaryKeyValue();
                    loadListData(primaryKey);
                }
            }
        } else {
            // Transfer-type tasks never show the app list.
            this.getView().setVisible(false, new String[] {"applist"});
        }
        //设置数据变化标识
        this.getModel().setDataChanged(dataChanged);
    }

    /**
     * 刷新自动上划日志
     */
    protected void loadAutoTransLog() {
        BillList cardEntry = this.getView().getControl("showlogentry");
        cardEntry.refreshData();
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("txtdesc".equalsIgnoreCase(key)) {
            IBillModel billmodel = (IBillModel)this.getModel();
            // An id of 0 means the bill is unsaved. A new id is generated from the table alias and
            // set on the data entity, so the plan can refer to the bill before it is saved.
            long id = (long)billmodel.getValue("id");
            if (StringUtils.isBlank(id) || id == 0) {
                String tableName = billmodel.getDataEntityType().getAlias();
                long[] ids = DBServiceHelper.genLongIds(tableName, 1);
                id = ids[0];
                billmodel.getDataEntity().set("id", id);
            }
            BillShowParameter parameter = new BillShowParameter();
            // 金融智能核算下的，所以应用编码用iep
            parameter.setAppId("iep");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("sch_schedule");
            String scheduleId = (String) this.getView().getModel().getValue("sheduleplanid");
            // 该值已填说明定时计划已创建，走修改流程，否则新建计划
            if ((scheduleId == null) || (scheduleId.trim().length() == 0)) {
                parameter.setStatus(OperationStatus.ADDNEW);
                // For id 12345 the parameter reads {"intellSchemaidList":[{"Id":12345}]}.
                String idJson = "{\"intellSchemaidList\":[{\"Id\":" + id + "}]}"; // 设置当前单据ID值
                parameter.setCustomParam("paramjsonstr", idJson);
                parameter.setCustomParam("taskclassname", "kd.fi.iep.task.IntellExceTask"); // 固定值
                parameter.setCustomParam("taskdefineid", "/=H=I/HPK3MH");
                parameter.setCustomParam("taskname", ResManager.loadKDString("智能核算后台自动创建计划。", "AutoTransEdit_03", "tmc-fca-formplugin",
                        new Object[0])); // 自定义任务名称
                // The current milliseconds are appended so each new plan gets its own task number.
                parameter.setCustomParam("tasknumber", "iep_autocreate" + System.currentTimeMillis());
                parameter.setCustomParam("taskappnumber", "iep");
                // The executor is passed to the new plan only when one is set on the bill.
                DynamicObject executor = (DynamicObject) billmodel.getValue("executor");
                if(executor != null) {
                	parameter.setCustomParam("executor", executor.get("id"));
                }
            } else {
                // An existing plan is opened by its id in edit status instead of being created
                // again.
                parameter.setPkId(scheduleId);
                parameter.setStatus(OperationStatus.EDIT);
            }
            parameter.setHasRight(true);
            parameter.setCustomParam("frombiz", "true");
            // The returned plan comes back to closedCallBack under the action id newshedule.
            parameter.setCloseCallBack(new CloseCallBack(this, "newshedule"));
            StyleCss css = new StyleCss();
            css.setWidth("800");
            css.setHeight("700");
            parameter.getOpenStyle().setInlineStyleCss(css);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Object id = this.getModel().getValue("id");
        Object scheduleId = this.getModel().getValue("sheduleplanid");
        if (StringUtils.isNotBlank(scheduleId)) {
            boolean isExist = QueryServiceHelper.exists("fca_autotrans", id);
            if (!isExist) {
                // 异常或者关闭的时候，删除定时计划
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sch_schedule"),
                        new Object[] { scheduleId });
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // No return data, such as when the schedule form is closed without a result, leaves the
        // model unchanged.
        if (e.getReturnData() == null) {
            return;
        }
        if (e.getActionId().equals("newshedule")) {
            Object rtn = e.getReturnData();
            if (rtn != null) {
                // Copies the returned plan's start time, end time, description and id into the
                // model; the id is later checked by save and close handling.
                DynamicObject scheduleInfo = (DynamicObject)rtn;
                if (scheduleInfo != null) {
                    Date starttime = scheduleInfo.getDate("starttime");
                    this.getModel().setValue("starttime", starttime);

                    Date endtime = scheduleInfo.getDate("endtime");
                    this.getModel().setValue("endtime", endtime);
                    String txtdesc = (String)scheduleInfo.get("txtdesc");
                    // Descriptions longer than 255 characters are cut to their first 200 plus
                    // "...": a 300-character text becomes 203 characters, while 255 or fewer are
                    // kept whole.
                    if (txtdesc.length() > 255) {
                        txtdesc = txtdesc.substring(0, 200) + "...";
                    }
                    this.getModel().setValue("txtdesc", txtdesc);
                    String sheduleplanid = (String)scheduleInfo.get("id");
                    this.getModel().setValue("sheduleplanid", sheduleplanid);
                }
            }
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate)args.getSource();
            if (oper.getOperateKey().equals("save")) {
                initDataFilter();
                //校验必录字段
                if(!checkDraft()){
                    args.cancel=true;
                }
            }
        }
    }

    /**
     * 设置数据过滤
     */
    private void initDataFilter() {
        FilterGrid filterGrid = this.getControl("filterGridap");
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        List<SimpleFilterRow> filterList = filterCondition.getFilterRow();
        if(filterList != null && filterList.isEmpty()) {
            SimpleFilterRow simpleFilterRow = new SimpleFilterRow();
            List<FilterValue> filterValues = new ArrayList<>();
            FilterValue filterValue = new FilterValue();
            filterValue.setValue(this.getModel().getValue("number"));
            filterValues.add(filterValue);
            simpleFilterRow.setValue(filterValues);
            // Compare type and logic are given as the filter grid's own string codes.
            simpleFilterRow.setCompareType("67");
            simpleFilterRow.setFieldName("number");
            simpleFilterRow.setLogic("0");
            filterList.add(simpleFilterRow);
            String modelType = "DynamicFormModel";
            DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType, false));
            DcJsonSerializer ser = new DcJsonSerializer(binder);
            binder.setWriteInheritFlag(true);
            Map<String, Object> filterConditionMap = ser.serializeToMap(filterCondition, null);
            String filterJson = SerializationUtils.toJsonString(filterConditionMap);
            this.getModel().setValue("datafilter", filterJson);
        }
    }

    /**
     * 校验必录字段及编码唯一性
     */
    private boolean checkDraft() {
        IDataModel datamodel = this.getView().getModel();
        Object number=datamodel.getValue("number");
        String errField = null;
        for (int i = 0; i < REQUIRED_FIELDS.length; i++) {
            String field = REQUIRED_FIELDS[i][0];
            Object val = this.getModel().getValue(field);
            if (val == null || StringUtils.isBlank(val)) {
                FieldEdit control = this.getControl(REQUIRED_FIELDS[i][1]);
                errField = control.getProperty().getDisplayName().toString();
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写%s。", "AutoTransEdit_04", "tmc-fca-formplugin",
                        new Object[0]), errField));
                control.setFocus(true);
                return false;
            }
        }
        long id=(long)datamodel.getValue("id");
        // queryOne returns one row for the number; a row whose id differs from this bill's means
        // the number is taken.
        DynamicObject checkNumber= QueryServiceHelper.queryOne("fca_autotrans", "id,number", new QFilter[]{new QFilter("number", "=", number)});
        if(checkNumber!=null){
            if(id!=checkNumber.getLong("id")){
                this.getView().showTipNotification(ResManager.loadKDString("编码已存在，请修改。", "AutoTransEdit_05", "tmc-fca-formplugin", new Object[0]));
                return false;
            }
        }
       return true;
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);

        if(afterDoOperationEventArgs.getOperationResult()==null){
            return;
        }
        if (afterDoOperationEventArgs.getOperationResult().isSuccess() && afterDoOperationEventArgs.getOperateKey().equals("save")) {

            // 记录上次的执行人和当前的执行人
            String oldValue = this.getPageCache().get("executorId");
            IDataModel dataModel=this.getModel();
            Object newValue = dataModel.getValue("executor_id");
            String newValueStr = StringUtils.isBlank(newValue) ? "0" : newValue.toString();
            if(!newValueStr.equals(oldValue)) {
                String sheduleplanid = (String)this.getModel().getValue("sheduleplanid");
                // Returning here ends afterDoOperation, so the buttons, panel and log refresh
                // below are skipped as well.
                if(StringUtils.isBlank(sheduleplanid)) {
                    // 如果还没有关联任务，那不需要更新了
                    return;
                }
                // The plan's name follows the task name and is saved before its job is updated.
                DynamicObject sch = TmcDataServiceHelper.loadSingle(sheduleplanid, "sch_schedule");
                sch.set("name", this.getModel().getValue("name"));
                SaveServiceHelper.save(new DynamicObject[] {sch});
                // 更改对应的定时任务
                DynamicObject schJob = sch.getDynamicObject("job");
                if(schJob == null) {
                    // 没有计划作业信息，不需要更新
                    return;
                }
                // The job is reloaded with only the fields that are changed below.
                DynamicObject[] jobs = TmcDataServiceHelper.load("sch_job", "id, runbyuser, runbylang", new QFilter[] {
                    new QFilter("id", "=", schJob.get("id"))
                });
                if(jobs == null || jobs.length == 0) {
                    // 没有查询到计划作业，不需要更新
                    return;
                }
                DynamicObjectType userType = EntityMetadataCache.getDataEntityType("bos_user");
                DynamicObject userInfo = new DynamicObject(userType);
                // A user object carrying only the executor id becomes the job's run user; with no
                // executor this is id 0.
                userInfo.set("id", Long.valueOf(newValueStr));
                jobs[0].set("name", this.getModel().getValue("name"));
                jobs[0].set("runbyuser", userInfo);
                jobs[0].set("runbylang", Lang.get().toString());
                OperationServiceHelper.executeOperate("save", "sch_job", new DynamicObject[] {jobs[0]},
                        OperateOption.create());
                // 更新完成后，更新页面缓存的执行人id
                this.getPageCache().put("executorId", newValueStr);
            }
            // After a successful save the execution buttons appear, the number is locked and the
            // right panel, hidden for new bills, is shown with a fresh log.
            this.getView().setVisible(true, new String[] {"tbn_executeschema", "tbn_stopexecute","tbn_refresh"});
            this.getView().setEnable(false, new String[] {"number"});
            SplitContainer control = this.getControl("splitcontainer");
            control.hidePanel(SplitDirection.right, false);
            //刷新自动划拨日志
            this.loadAutoTransLog();
        }else if (afterDoOperationEventArgs.getOperationResult().isSuccess() && afterDoOperationEventArgs.getOperateKey().equals("executeschema")) {
            // After a successful execution the type is locked, as afterBindData does once logs
            // exist.
            this.getView().setEnable(false, new String[] {"type"});
            SplitContainer control = this.getControl("splitcontainer");
            control.hidePanel(SplitDirection.right, false);
            //刷新自动划拨日志
            this.loadAutoTransLog();
        }else{
            // Reached by failed operations and by successful ones other than save or
            // executeschema; a failed save does nothing. The plan is deleted only when no task
            // references its id, the id is set and an executor service instance exists.
            if(!afterDoOperationEventArgs.getOperateKey().equals("save")){
                //非保存操作时判断该智能核算计划是否有被自动上划任务使用
                String sheduleplanid=(String)this.getModel().getValue("sheduleplanid");
                //排除其他应用引用了该智能核算计划
                boolean exists = TmcDataServiceHelper.exists("fca_autotrans",
                        new QFilter[]{new QFilter("sheduleplanid","=",sheduleplanid)});
                //没有被其他应用引用，则删除该计划
                if(!exists&&EmptyUtil.isNotEmpty(sheduleplanid)&&null!=ExecutorService.getInstance()) {
                    // The plan's job is deleted by id before the plan itself is removed.
                    DynamicObject sch = TmcDataServiceHelper.loadSingle(sheduleplanid, "sch_schedule");
                    //删除定时作业
                    DynamicObject schJob = sch.getDynamicObject("job");
                    if(schJob!=null) {
                        String jobId = schJob.getString("id");
                        ExecutorService.getInstance().getObjectFactory().getJobDao().delete(jobId);
                    }
                    //删除计划
                    ExecutorService.getInstance().getObjectFactory().getScheduleDao().delete(sheduleplanid);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 切换类型后，要动态显示划拨申请的单据标识
        if ("type".equals(e.getProperty().getName())) {
            this.getView().setVisible(FcaTransTypeEnum.TRANSFER.getValue().equals(e.getChangeSet()[0].getNewValue()),
                    new String[] {"transferdetail"});
            initOperaBox((String)e.getChangeSet()[0].getNewValue());
        }
    }

    /**
     * 初始化执行操作下拉框
     */
    private void initOperaBox(String type) {
        List<ComboItem> operNameItems = new ArrayList<>();
        if (FcaTransTypeEnum.TRANSFER.getValue().equals(type)) {
            operNameItems.add(new ComboItem(new LocaleString(FcaOperNameEnum.SAVE_TRANSFER_APPLY.getName()),
                    FcaOperNameEnum.SAVE_TRANSFER_APPLY.getValue()));
        } else {
            operNameItems.add(new ComboItem(new LocaleString(FcaOperNameEnum.DOSUBMITBEI.getName()),
                    FcaOperNameEnum.DOSUBMITBEI.getValue()));
            operNameItems.add(new ComboItem(new LocaleString(FcaOperNameEnum.DOSAVE.getName()),
                    FcaOperNameEnum.DOSAVE.getValue()));
        }

        ComboEdit opera = this.getControl("opername");
        opera.setComboItems(operNameItems);
    }
}
