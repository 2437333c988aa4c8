/*
 * Runs a list form that pairs two list controls: a card list of account groups ("cardbilllist")
 * and a detail list ("billlistap"). Selecting cards narrows the detail list to the selected ids
 * through a set-filter listener, and after each bind the detail list's filters are copied back
 * onto the card list. The card buttons deletecard, disablecard and enablecard only ask for
 * confirmation in afterDoOperation; the real delete, disable or enable on fca_acctgroup runs in
 * confirmCallBack and is followed by a refresh. Filter columns for company, currency and account
 * bank offer only values found on account groups of authorized or chosen companies. Hyperlinks
 * open related records in new tabs.
 */
package kd.tmc.fca.formplugin.acctgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcDataBaseList;
import kd.tmc.fca.common.constant.FcaBizConstant;
import kd.tmc.fca.formplugin.provider.GetListDataProvider;

/**
 * The class keeps no instance fields. State shared between callbacks lives in the two controls, in
 * the page cache (keys "entityId" and "operationresult") and in the confirm callback ids.
 */
public class AcctGroupList extends AbstractTmcDataBaseList {

    private static final Log LOGGER = LogFactory.getLog(AcctGroupList.class);
    /**
     * These ids are passed to showConfirm in afterDoOperation and matched again in
     * confirmCallBack, so both places must use the same constants.
     */
    public static final String CONFIRM_DELETE_CALLBACK = "CONFIRM_DELETE_CALLBACK";
    public static final String CONFIRM_DISABLE_CALLBACK = "CONFIRM_DISABLE_CALLBACK";
    public static final String CONFIRM_ENABLE_CALLBACK = "CONFIRM_ENABLE_CALLBACK";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billlistap = this.getControl("billlistap");
        BillList cardbilllist = this.getControl("cardbilllist");
        // Both controls are needed for the linked behaviour; if either is missing from the layout,
        // no listeners are added and the two lists work independently.
        if (EmptyUtil.isEmpty(cardbilllist) || EmptyUtil.isEmpty(billlistap)) {
            return;
        }
        cardbilllist.addListRowClickListener(new ListRowClickListener() {
            @Override
            public void listRowClick(ListRowClickEvent evt) {
                int row = evt.getRow();
                // A row of -1 means no row was hit. On a real row, the placeholder filter "id <>
                // 0" is set on the detail list. The narrowing to the selected cards is added by
                // the set-filter listener below during refresh, and the filter on "id" also lets
                // afterBindData, through getFilterArg, skip re-syncing the card list.
                if (row != -1) {
                    billlistap.setFilter(new QFilter("id", "<>", 0L));
                    billlistap.refresh();
                }
            }
        });
        billlistap.addSetFilterListener(setFilterEvent -> {
            // This runs each time the detail list builds its query. With cards 101 and 102
            // selected, it adds id in (101, 102). With no selection it adds nothing, so only the
            // list's other filters apply.
            if (cardbilllist.getSelectedRows() != null && !cardbilllist.getSelectedRows().isEmpty()) {
                Object[] primaryKeys = cardbilllist.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                setFilterEvent.addCustomQFilter(new QFilter("id", QCP.in, primaryKeys));
            }
        });
        // Only the "name" link opens a form. For other fields the parameter is built but never
        // shown.
        cardbilllist.addHyperClickListener(hyperLinkClickEvent -> {
            String fieldName = hyperLinkClickEvent.getFieldName();
            BaseShowParameter showParameter = new BaseShowParameter();
            Object focusRowPkId = ((BillList) hyperLinkClickEvent.getSource()).getFocusRowPkId();
            if ("name".equals(fieldName)) {
                showParameter.setFormId("fca_acctgroup");
                showParameter.setPkId(focusRowPkId);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.EDIT);
                // The action id "fca_acctgroup" is matched in closedCallBack, which refreshes the
                // list after the edit tab closes.
                showParameter.setCloseCallBack(new CloseCallBack(this, "fca_acctgroup"));
                this.getView().showForm(showParameter);
            }
        });
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        CommonFilterColumn filterCol = (CommonFilterColumn) args.getSource();
        if (StringUtils.startsWith(filterCol.getFieldName(), "company.")) {
            args.getQFilters().addAll(Arrays.asList(getparentcompFilter()));
        }else if(StringUtils.startsWith(filterCol.getFieldName(), "currency")){
            // The cast requires the event to be a FilterColumnSetFilterEvent. Blank values are
            // skipped, and any other value must be a numeric string, or Long.valueOf throws. An
            // empty result list makes getCurrencyFilter fall back to the authorized organizations.
            List<Object> companyIdList = ((FilterColumnSetFilterEvent) args).getCommonFilterValue("company.id");
            List<Long> companyIds = new ArrayList<>(1);
            if (companyIdList != null && !companyIdList.isEmpty()) {
                for (Object companyId : companyIdList) {
                    if (StringUtils.isNotBlank(companyId)) {
                        companyIds.add(Long.valueOf(companyId.toString()));
                    }
                }
            }
            args.getQFilters().addAll(getCurrencyFilter(companyIds));
        }else if(StringUtils.startsWith(filterCol.getFieldName(),"accountbank")){
            List<Object> companyIdList = ((FilterColumnSetFilterEvent) args).getCommonFilterValue("company.id");
            List<Long> companyIds = new ArrayList<>(1);
            if (companyIdList != null && !companyIdList.isEmpty()) {
                for (Object companyId : companyIdList) {
                    if (StringUtils.isNotBlank(companyId)) {
                        companyIds.add(Long.valueOf(companyId.toString()));
                    }
                }
            }
            // Currencies already chosen in the filter narrow the account list further. When none
            // are chosen, only the company condition applies.
            List<Object> currencyIdList = ((FilterColumnSetFilterEvent) args).getCommonFilterValue("currency.id");
            List<Long> currencyIds = new ArrayList<>(1);
            if (currencyIdList != null && !currencyIdList.isEmpty()) {
                for (Object currencyId : currencyIdList) {
                    if (StringUtils.isNotBlank(currencyId)) {
                        currencyIds.add(Long.valueOf(currencyId.toString()));
                    }
                }
            }
            args.getQFilters().addAll(getAccountFilter(companyIds,currencyIds));
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        BillList cardbilllist = this.getControl("cardbilllist");
        if(cardbilllist!= null){
            cardbilllist.clearSelection();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Stores the operation key as the option variable "opkey", so code that runs for the
        // operation can read which button started it.
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        operate.getOption().setVariableValue("opkey",operateKey);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
            args.setListDataProvider(new GetListDataProvider());
        }

    /**
     *   @description  绑定数据后事件
     *   1. 按主列表的过滤条件刷新卡片列表
     */
    @Override
    public void afterBindData(EventObject e) {
        // Binds from the form-level ListView are ignored, so only control binds run the sync
        // below.
        LOGGER.info("afterBindData begin");
        super.afterBindData(e);
        BillList billlistap = this.getControl("billlistap");
        BillList cardbilllist = this.getControl("cardbilllist");
        if (EmptyUtil.isEmpty(cardbilllist)|| EmptyUtil.isEmpty(billlistap) || e.getSource() instanceof ListView ) {
            return;
        }
        // If the detail list is filtered on "id", the bind came from a card selection. Copying
        // that filter to the card list would shrink it to the selected cards and clear their
        // selection, so the method stops here.
        List<Object>  filterArg = getFilterArg(e);
        if(filterArg.contains("id")){
            return;
        }
        IListModel listModel = billlistap.getListModel();
        FilterParameter filterParameter = ((ListModel) listModel).getFilterParameter();
        if (filterParameter != null) {
            List<QFilter> qFilters = filterParameter.getQFilters();
            if (!qFilters.isEmpty()) {
                // The "1 = 1" seed lets every detail filter be ANDed on in turn. For example,
                // filters company in (...) and currency = X become 1=1 AND company in (...) AND
                // currency = X. With no filters, the card list keeps its old filter but is still
                // refreshed.
                QFilter filter = new QFilter("1", "=", 1);
                for (QFilter qFilter : qFilters) {
                    filter.and(qFilter);
                }
                cardbilllist.setFilter(filter);
            }
        }
        cardbilllist.refresh();
        // The card selection is cleared because the card list now shows a new result set.
        cardbilllist.clearSelection();
        if (!cardbilllist.getSelectedRows().isEmpty()) {
            cardbilllist.selectRows(cardbilllist.getSelectedRows().getRowKeys());
        }
    }

    /**
     * Handles links in the detail list. The default open is cancelled first, so an unknown field
     * opens nothing. For a known field, the target id is read with plain SQL on the TMC route,
     * keyed by the entry id or the header id, and opened read-only through linkShow.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BaseShowParameter showParameter = new BaseShowParameter();
        BillList billlistap = this.getView().getControl("billlistap");
        // Both keys come from the current selected row, which is taken to be the row whose link
        // was clicked.
        Object entryPk = billlistap.getCurrentSelectedRowInfo().getEntryPrimaryKeyValue();
        Object pk = billlistap.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        args.setCancel(true);
        switch (fieldName) {
            case "bankacct_bankaccountnumber":
                // Each matching row contributes its first column as a string. get(0) below
                // requires at least one row for this entry.
                String bankacctsql = "select fentrybankacctid from t_fca_acctgroup_entrys  where fentryid=?";
                List<String> bankacctid = DB.query(DBRouteConst.TMC, bankacctsql, new Object[]{entryPk}, resultSet -> {
                            List<String> ids = new ArrayList(resultSet.getRow() + 1);
                            while (resultSet.next()) {
                                ids.add(resultSet.getString(1));
                            }
                            return ids;
                        }
                );
                showParameter.setPkId(bankacctid.get(0));
                showParameter.setFormId("bd_accountbanks");
                linkShow(showParameter);
                break;
            case "accountbank_bankaccountnumber":
                // Looked up by the header id, because the account bank is stored on the group
                // itself, not on its entries.
                List<String> accountbank = DB.query(DBRouteConst.TMC, "select faccountbankid from t_fca_acctgroup  where fid = ?", new Object[]{pk}, resultSet -> {
                    List<String> ids = new ArrayList(resultSet.getRow() + 1);
                    while (resultSet.next()) {
                        ids.add(resultSet.getString(1));
                    }
                    return ids;
                });
                showParameter.setPkId(accountbank.get(0));
                showParameter.setFormId("bd_accountbanks");
                linkShow(showParameter);
                break;
            case "transtrategy_name":
                String transtrategysql = "select ftranstrategyid from t_fca_acctgroup_entrys where fentryid=?";
                List<String> transtrategysqlid = DB.query(DBRouteConst.TMC, transtrategysql, new Object[]{entryPk}, resultSet -> {
                            List<String> ids = new ArrayList(resultSet.getRow() + 1);
                            while (resultSet.next()) {
                                ids.add(resultSet.getString(1));
                            }
                            return ids;
                        }
                );
                // In this case and the two below, an empty lookup simply opens nothing.
                if (!transtrategysqlid.isEmpty()) {
                    showParameter.setPkId(transtrategysqlid.get(0));
                    showParameter.setFormId("fca_transtrategy");
                    linkShow(showParameter);
                }
                break;
            case "autotransup_name":
                String autotransupsql = "select fautotransupid from t_fca_acctgroup_entrys where fentryid=?";
                List<String> autotransupsqlid = DB.query(DBRouteConst.TMC, autotransupsql, new Object[]{entryPk}, resultSet -> {
                            List<String> ids = new ArrayList(resultSet.getRow() + 1);
                            while (resultSet.next()) {
                                ids.add(resultSet.getString(1));
                            }
                            return ids;
                        }
                );
                if (!autotransupsqlid.isEmpty()) {
                    showParameter.setPkId(autotransupsqlid.get(0));
                    showParameter.setFormId("fca_autotrans");
                    linkShow(showParameter);
                }
                break;
            case "autotransdown_name":
                String autotransdownsql = "select fautotransdownid from t_fca_acctgroup_entrys where fentryid=?";
                List<String> autotransdownsqlid = DB.query(DBRouteConst.TMC, autotransdownsql, new Object[]{entryPk}, resultSet -> {
                            List<String> ids = new ArrayList(resultSet.getRow() + 1);
                            while (resultSet.next()) {
                                ids.add(resultSet.getString(1));
                            }
                            return ids;
                        }
                );
                if (!autotransdownsqlid.isEmpty()) {
                    showParameter.setPkId(autotransdownsqlid.get(0));
                    showParameter.setFormId("fca_autotrans");
                    linkShow(showParameter);
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        BillList cardbilllist = this.getControl("cardbilllist");
        BillList billlistap = this.getView().getControl("billlistap");
        if (EmptyUtil.isEmpty(cardbilllist) || EmptyUtil.isEmpty(billlistap)) {
            return;
        }
        ListSelectedRowCollection allRows = billlistap.getCurrentListAllRowCollection();
        if (allRows.isEmpty()) {
            return;
        }
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        switch (operateKey) {
            case "deletecard":
                // With no cards selected, a tip is shown for 2000 ms and no confirmation appears.
                if (cardbilllist.getSelectedRows().isEmpty()) {
                    this.getView().showTipNotification(new FcaBizConstant().getChoosecardData(), 2000);
                    return;
                }
                // Names are joined with trailing commas, and substring drops the last one: "A",
                // "B" gives "A,B," and then "A,B".
                StringBuilder deleteNameBuilder = new StringBuilder();
                cardbilllist.getSelectedRows().forEach(e -> {
                    deleteNameBuilder.append(e.getName()).append(",");
                });
                this.getView().showConfirm(String.format(new FcaBizConstant().getTipForDelete(),
                                deleteNameBuilder.substring(0, deleteNameBuilder.length() - 1)),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_DELETE_CALLBACK, this));
                break;
            case "disablecard":
                if (cardbilllist.getSelectedRows().isEmpty()) {
                    this.getView().showTipNotification(new FcaBizConstant().getChoosecardData(), 2000);
                    return;
                }
                StringBuilder disableNameBuilder = new StringBuilder();
                cardbilllist.getSelectedRows().forEach(e -> {
                    disableNameBuilder.append(e.getName()).append(",");
                });
                this.getView().showConfirm(String.format(new FcaBizConstant().getTipsfordisable(),
                                disableNameBuilder.substring(0, disableNameBuilder.length() - 1)),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_DISABLE_CALLBACK, this));
                break;
            case "enablecard":
                if (cardbilllist.getSelectedRows().isEmpty()) {
                    this.getView().showTipNotification(new FcaBizConstant().getChoosecardData(), 2000);
                    return;
                }
                StringBuilder enableNameBuilder = new StringBuilder();
                cardbilllist.getSelectedRows().forEach(e -> {
                    enableNameBuilder.append(e.getName()).append(",");
                });
                this.getView().showConfirm(String.format(new FcaBizConstant().getTipsforenable(),
                                enableNameBuilder.substring(0, enableNameBuilder.length() - 1)),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_ENABLE_CALLBACK, this));
                break;
            case "synlinkpay":
                // 判断cardbilllist是否有选中的行
                if (!cardbilllist.getSelectedRows().isEmpty()) {
                    Object[] syncPkIds = cardbilllist.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("opkey","synlinkpay");
                    TmcOperateServiceHelper.execOperate("synlinkpay", "fca_acctgroup", syncPkIds, operateOption);
                }
                break;
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        BillList cardbilllist = this.getControl("cardbilllist");
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();

        if (StringUtils.equals(id, CONFIRM_DELETE_CALLBACK) && MessageBoxResult.Yes == res) {
            Object[] deletePkIds = cardbilllist.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
            // The result is returned, not thrown, so failures reach showMessage. On success, the
            // operation's own message is replaced with the localized success text before it is
            // shown.
            OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("delete", "fca_acctgroup", deletePkIds, OperateOption.create());
            if (operationResult.isSuccess()) {
                operationResult.setMessage(new FcaBizConstant().getSuccessFordelete());
            }
            showMessage(this.getView(), ResManager.loadKDString("删除", "AcctGroupList_0", "tmc-fca-formplugin", new Object[0]), operationResult);
            // Refreshing the view makes both lists reflect the deleted, disabled or enabled
            // groups.
            getView().invokeOperation("refresh");
        }

        if (StringUtils.equals(id, CONFIRM_DISABLE_CALLBACK) && MessageBoxResult.Yes == res) {
            Object[] disPkIds = cardbilllist.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
            OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("disable", "fca_acctgroup", disPkIds, OperateOption.create());
            if (operationResult.isSuccess()) {
                operationResult.setMessage(new FcaBizConstant().getSuccessFordisable());
            }
            showMessage(this.getView(), ResManager.loadKDString("禁用", "AcctGroupList_1", "tmc-fca-formplugin", new Object[0]), operationResult);
            getView().invokeOperation("refresh");
        }

        if (StringUtils.equals(id, CONFIRM_ENABLE_CALLBACK) && MessageBoxResult.Yes == res) {
            Object[] enablePkIds = cardbilllist.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
            OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("enable", "fca_acctgroup", enablePkIds, OperateOption.create());
            if (operationResult.isSuccess()) {
                operationResult.setMessage(new FcaBizConstant().getSuccessForenable());
            }
            showMessage(this.getView(), ResManager.loadKDString("启用", "AcctGroupList_2", "tmc-fca-formplugin", new Object[0]), operationResult);
            getView().invokeOperation("refresh");
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Refreshes only when the edit form opened from a card name link closes.
        if("fca_acctgroup".equals(actionId)){
            getView().invokeOperation("refresh");
        }
    }

    /**
     * Returns the property names of the source BillList's current filters, duplicates included, or
     * an empty list when the source is not a BillList or has no filter parameter. afterBindData
     * uses it only to look for "id".
     */
    List<Object> getFilterArg(EventObject e) {
        List<Object> objects = new ArrayList<>();
        if (e.getSource() instanceof BillList) {
            IListModel listModel = ((BillList) e.getSource()).getListModel();
            FilterParameter filterParameter = ((ListModel) listModel).getFilterParameter();
            if (filterParameter != null) {
                List<QFilter> qFilters = filterParameter.getQFilters();
                for (QFilter qFilter : qFilters) {
                    objects.add(qFilter.getProperty());
                }
            }
        }
        return objects;
    }

    private List<Long> getAuthOrgId() {
        // Returns the organization ids the current user may use for this app and entity, as given
        // by TmcOrgDataHelper, with a fixed identifier string as the last argument.
        String appId = getView().getFormShowParameter().getAppId();
        // 构建组织清单过滤条件
        String entityId = ((BillList) this.getControl("billlistap")).getEntityId();
        // The entity id is saved in the page cache whenever the control has one, so a later call
        // that gets null can reuse the cached value.
        if (null != entityId) {
            getPageCache().put("entityId", entityId);
        } else {
            entityId = getPageCache().get("entityId");
        }
        return TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, entityId, "47150e89000000ac");
    }
    private QFilter[] getparentcompFilter() {
        // Collects the distinct companies of account groups that belong to authorized
        // organizations. For example, groups with companies 5, 5 and 7 give id in {5, 7}.
        List<Long> authIdList = getAuthOrgId();
        Set<Long> parentcompIds = new HashSet<>(16);
        DynamicObjectCollection acctGroups = QueryServiceHelper.query("fca_acctgroup", "company", new QFilter[]{new QFilter("company.id", QCP.in, authIdList)});
        acctGroups.forEach(v -> parentcompIds.add(v.getLong("company")));

        QFilter parentcompFilter = new QFilter("id", QCP.in, parentcompIds);
        return new QFilter[]{parentcompFilter};
    }

    /**
     * 获取币种过滤条件
     */
    private List<QFilter> getCurrencyFilter(List<Long> authIdList) {
        // An empty company list means no company was chosen, so the authorized organizations are
        // used instead. The result is the distinct currencies found on the matching account
        // groups.
        List<QFilter> currencyFilterList = new ArrayList<>(1);
        if(authIdList.isEmpty()){
            authIdList = getAuthOrgId();
        }
        QFilter qFilter = new QFilter("company.id", QCP.in, authIdList);
        Set<Long> currIds = new HashSet<>(16);
        DynamicObjectCollection acctGroups = QueryServiceHelper.query("fca_acctgroup", "currency", qFilter.toArray());
        acctGroups.forEach(v -> currIds.add(v.getLong("currency")));
        currencyFilterList.add(new QFilter("id", QCP.in, currIds));
        return currencyFilterList;
    }

    /**
     * 账号
     */
    private List<QFilter> getAccountFilter(List<Long> authIdList, List<Long> currencyIdList) {
        // Uses the same company fallback as getCurrencyFilter. The currency condition is added
        // only when currencies were chosen, and the distinct account banks of the matching groups
        // become the id filter.
        List<QFilter> accountFilterList = new ArrayList<>(1);
        if(authIdList.isEmpty()){
            authIdList = getAuthOrgId();
        }
        Set<Long> accountIds = new HashSet<>(16);
        QFilter qFilter = new QFilter("company.id", QCP.in, authIdList);
        if(!currencyIdList.isEmpty()){
            qFilter.and(new QFilter("currency", QCP.in, currencyIdList));
        }
        DynamicObjectCollection acctGroups = QueryServiceHelper.query("fca_acctgroup", "accountbank", qFilter.toArray());
        acctGroups.forEach(v -> accountIds.add(v.getLong("accountbank")));
        accountFilterList.add(new QFilter("id", QCP.in, accountIds));
        return accountFilterList;
    }

    /**
     * Every link target opens in a new main tab in view status, so it cannot be edited from there.
     */
    private void linkShow(BaseShowParameter showParameter) {
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        getView().showForm(showParameter);
    }

    public static void showMessage(IFormView formView, String operateName, OperationResult operationResult) {
        // On success, the result's message is shown for 5000 ms. On failure, operation errors and
        // then validation errors are gathered, each followed by CRLF. A single-bill result shows
        // them as one tip, and a multi-bill result goes to the result dialog, which builds its own
        // text.
        if (operationResult.isSuccess()) {
            formView.showSuccessNotification(operationResult.getMessage(), 5000);
        } else {
            List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
            ValidateResultCollection validateResultCollection = operationResult.getValidateResult();
            StringBuilder message = new StringBuilder();
            if (!allErrorInfo.isEmpty()) {
                for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                    message.append(operateErrorInfo.getMessage()).append("\r\n");
                }
            }
            if (!validateResultCollection.getValidateErrors().isEmpty()) {
                for (ValidateResult validateResult : validateResultCollection.getValidateErrors()) {
                    for (OperateErrorInfo operateErrorInfo : validateResult.getAllErrorInfo()) {
                        message.append(operateErrorInfo.getMessage()).append("\r\n");
                    }
                }
            }
            if (operationResult.getBillCount() == 1) {
                formView.showTipNotification(message.toString(), 5000);
            } else {
                showOperationResultMulti(operationResult, operateName, formView);
            }
        }
    }

    /**
     * Opens the modal bos_operationresult form, passing the title, bill numbers, the first five
     * messages and a flag for more.
     */
    public static void showOperationResultMulti(OperationResult operationResult, String operateName, IFormView view) {
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", operateName);
        Map<Object, Object> pkNumbers = new HashMap<>(16);
        // Bill numbers are passed only when at least one bill succeeded and numbers exist.
        // Otherwise an empty map is sent.
        if (operationResult.getSuccessPkIds() != null && !operationResult.getSuccessPkIds().isEmpty() && !operationResult.getBillNos().isEmpty()) {
            pkNumbers.putAll(operationResult.getBillNos());
        }
        parameters.setCustomParam("pkNumbers", pkNumbers);
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        // Counts assume one message per failed bill. For 10 bills and 3 messages, 7 succeed and 3
        // fail. For 10 bills and 12 messages the success count would be -2, so it is set to 0 and
        // the failures are capped at 10.
        int errorCount = errorInfos.size();
        int successCount = operationResult.getBillCount() - errorCount;
        if (successCount < 0) {
            successCount = 0;
            errorCount = operationResult.getBillCount();
        }

        String title = String.format(ResManager.loadKDString("共%1$s张单据，%2$s成功%3$s张，失败%4$s张。",
                "AcctGroupList_3", "tmc-fca-formplugin", new Object[0]), operationResult.getBillCount(),
                StringUtils.isBlank(operateName) ? "" : operateName, successCount, errorCount);
        parameters.setCustomParam("title", title);
        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        int len = errorInfos.size();
        // At most five messages go into the HTML block, each ended by a line break.
        for (int i = 0; i < 5 && i < len; i++) {
            buf.append(errorInfos.get(i).getMessage()).append("<br/>");
        }
        // When there are more than five messages, the whole result is serialized into this view's
        // page cache under "operationresult", and hasMore tells the dialog there is more to show.
        if (errorInfos.size() > 5) {
            option.setIncludeComplexProperty(true);
            String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
            view.getPageCache().put("operationresult", serialResult);
        }

        parameters.setCustomParam("hasMore", errorInfos.size() > 5);
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        view.showForm(parameters);
    }
}
