/*
 * Drives the list page of the transfer bills. It steers the user to pending application bills,
 * sets up pay confirmation and payment cancellation, and opens related bills after operations.
 * When the new button is pressed, beforeItemClick counts audited application bills for the user's
 * authorized orgs and may show a confirm dialog instead. The dialog's callback id is routed in
 * confirmCallBack, either to a filtered application list or back to the new operation. Pay
 * confirmation either runs at once or first opens a date dialog, whose result comes back through
 * closedCallBack with a paydate option. afterDoOperation opens a change bill, the current bill or
 * a refresh, depending on which operation succeeded.
 */
package kd.tmc.fca.formplugin.transbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.enums.FcaTransSourceTypeEnum;
import kd.tmc.fca.common.errorcode.TransErrorCode;
import kd.tmc.fca.common.exception.FcaException;

/**
 * The callback ids declared below are the shared keys between the dialogs this plugin opens and
 * the callback methods that read their results, so the strings must match on both sides.
 */
public class TransBillList extends AbstractListPlugin{
    /**
     * 上划确认
     */
    public static final String CONFIRM_ADD_UP_CALLBACK = "CONFIRM_ADD_UP_CALLBACK";

    /**
     * 请款确认
     */
    public static final String CONFIRM_ADD_DOWN_CALLBACK = "CONFIRM_ADD_DOWN_CALLBACK";

    /**
     * Close-callback id that ties the pay-date dialog opened in beforeItemClick to the handling in
     * closedCallBack.
     */
    public static final String PAY_CALLBACK = "PAY_CALLBACK";
    /**
     * Runs before a toolbar button's own action; setting cancel on evt stops that action, which
     * lets a dialog take its place.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        ListShowParameter showParam = (ListShowParameter) getView().getFormShowParameter();
        String entityId = showParam.getBillFormId();

        if(StringUtils.equals("tblnew", itemKey)) {
            // Any list bill form other than fca_transupbill is mapped to fca_applytransdownbill,
            // so this branch only distinguishes the two transfer directions.
            String applyEntityId = "fca_transupbill".equals(entityId) ? "fca_applytransupbill" : "fca_applytransdownbill";
            Long userId = RequestContext.get().getCurrUserId();
            String appId = getView().getFormShowParameter().getAppId();
            // The returned org ids limit the count to application bills whose parentorg the
            // current user is authorized for in this app.
            List<Long> authIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, applyEntityId, "47150e89000000ac");
            QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            QFilter companyFilter = new QFilter("parentorg.id", "in", authIdList);
            QFilter genStateFilter = new QFilter("entrys.isgeneratebill", "=", Boolean.FALSE);
            // The three filters combine, so only audited bills from authorized orgs with an entry
            // whose isgeneratebill is false are counted.
            int count = TmcDataServiceHelper.count(applyEntityId, new QFilter[]{statusFilter, companyFilter,genStateFilter});
            // With a zero count nothing is cancelled and the new operation proceeds as usual;
            // otherwise a Yes/No prompt is shown with the count inserted into the message.
            if(count > 0){
                if("fca_applytransupbill".equals(applyEntityId)) {
                    getView().showConfirm(ResManager.loadKDString("有未处理的上划申请任务，是否前往处理？", "TransBillList_0", "tmc-fca-formplugin", new Object[0]),
                            String.format(ResManager.loadKDString("您名下有%d个未处理的上划申请任务，请及时在调度中心处理，点击“是”将立即打开该任务列表。如需继续手工创建上划单，请点击“否”。", "TransBillList_1", "tmc-fca-formplugin", new Object[0]), count),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_ADD_UP_CALLBACK, this));
                } else {
                    getView().showConfirm(ResManager.loadKDString("有未处理的请款申请任务，是否立即前往处理。", "TransBillList_2", "tmc-fca-formplugin", new Object[0]),
                            String.format(ResManager.loadKDString("您名下有%d个未处理的请款申请任务，请及时在调度中心处理，点击“是”将立即打开该任务列表。如需继续手工创建下拨单，请点击“否”。", "TransBillList_3", "tmc-fca-formplugin", new Object[0]), count),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_ADD_DOWN_CALLBACK, this));
                }
                // The default new action is cancelled only when a prompt was shown; the user's
                // choice is then handled in confirmCallBack, where No invokes new directly.
                evt.setCancel(true);
            }

        }else if(StringUtils.equals(itemKey, "barpayconfirm")){
            IListView listView  = (IListView)getView();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            if(!selectedRows.isEmpty()){
               // Only sourcetype is read for the selected ids, because that field alone decides
               // whether a pay date must be asked for.
               DynamicObjectCollection  bill = QueryServiceHelper.query(entityId,"sourcetype",
                        new QFilter[]{new QFilter("id", "in",selectedRows.getPrimaryKeyValues())});
                // If none of the selected ids match a stored bill, the click is cancelled and
                // nothing runs.
                if(bill.isEmpty()){
                    evt.setCancel(true);
                }else{
                    Set<String> sourceTypeSet = bill.stream().map(d-> d.getString("sourcetype")).collect(Collectors.toSet());
                    // Confirmation runs without a date only when every selected bill has the same
                    // source type and that type is PAYPASSIVE or RECINITIATIVE. For example, a
                    // selection with types {PAYPASSIVE} runs at once, while {PAYPASSIVE, another
                    // type} opens the date dialog.
                    if(sourceTypeSet.size()==1 && (sourceTypeSet.contains(FcaTransSourceTypeEnum.PAYPASSIVE.getValue()) || sourceTypeSet.contains(FcaTransSourceTypeEnum.RECINITIATIVE.getValue()))){
                        getView().invokeOperation("barpayconfirm");
                    }else{
                        //弹窗选日期
                        FormShowParameter para = new FormShowParameter();
                        para.setFormId("fca_transpaydlg");
                        // The PAY_CALLBACK id makes closedCallBack pick up the chosen date when
                        // the modal closes.
                        para.setCloseCallBack(new CloseCallBack(this, PAY_CALLBACK));
                        para.getOpenStyle().setShowType(ShowType.Modal);
                        para.setCustomParam("paydate",null);
                        getView().showForm(para);
                    }
                }
            }else{
                // With an empty selection the click is cancelled, so neither path runs.
                evt.setCancel(true);
            }
        }

    }

    /**
     * Opens the fca_applytransupbill list in a new main tab, filtered by billstatus equal to
     * status. It first checks a permission on fca_control_index for the current user and org, and
     * throws FcaException when that permission is missing, so no list opens.
     */
    private void goApplyTransupList(String status) {
        String appId = this.getView().getFormShowParameter().getAppId();
        RequestContext context = RequestContext.get();
        boolean isperm = TmcOrgDataHelper.hasPermission(appId, context.getCurrUserId(), context.getOrgId(), "fca_control_index", "04PGH52CSKRY");
        if(!isperm){
            throw new FcaException(new TransErrorCode().MUSTUNTRANSUPQX());
        }
        ListShowParameter para = new ListShowParameter();
        para.setBillFormId("fca_applytransupbill");
        para.setFormId("bos_list");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.getOpenStyle().setTargetKey("_submaintab_");
        QFilter filter =  new QFilter("billstatus","=",status);
        // The filter is handed over as a serialized QFilter in the custom param filter, together
        // with flags that the opened list reads.
        para.setCustomParam("filter",filter.toSerializedString());
        para.setCustomParam("ismergerows",Boolean.FALSE);
        para.setCustomParam("isUnTreated",Boolean.TRUE);
        para.setCaption(ResManager.loadKDString("未处理上划申请单", "TransBillList_4", "tmc-fca-formplugin", new Object[0]));
        getView().showForm(para);
    }

    /**
     * Counterpart of goApplyTransupList for fca_applytransdownbill; it checks a different
     * permission item and throws a different error code when that permission is missing.
     */
    private void goApplyTransdownList(String status) {
        String appId = this.getView().getFormShowParameter().getAppId();
        RequestContext context = RequestContext.get();
        boolean isperm = TmcOrgDataHelper.hasPermission(appId, context.getCurrUserId(), context.getOrgId(), "fca_control_index", "04PGNGN13ZLV");
        if(!isperm){
            throw new FcaException(new TransErrorCode().MUSTUNTRANSDOWNQX());
        }
        ListShowParameter para = new ListShowParameter();
        para.setBillFormId("fca_applytransdownbill");
        para.setFormId("bos_list");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.getOpenStyle().setTargetKey("_submaintab_");
        QFilter filter =  new QFilter("billstatus","=",status);
        para.setCustomParam("filter",filter.toSerializedString());
        para.setCustomParam("ismergerows",Boolean.FALSE);
        para.setCustomParam("isUnTreated",Boolean.TRUE);
        para.setCaption(ResManager.loadKDString("未处理请款申请单", "TransBillList_5", "tmc-fca-formplugin", new Object[0]));
        getView().showForm(para);
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        if (MessageBoxResult.Yes == res) {
            if ("unsubmit".equals(id)) {
                this.getView().invokeOperation("unsubmit");
            } else if (StringUtils.equals(id, CONFIRM_ADD_UP_CALLBACK)) {
                // The AUDIT status passed here is the same one used in the count query of
                // beforeItemClick.
                goApplyTransupList(BillStatusEnum.AUDIT.getValue());
            } else if (StringUtils.equals(id, CONFIRM_ADD_DOWN_CALLBACK)) {
               goApplyTransdownList(BillStatusEnum.AUDIT.getValue());
            } else if(StringUtils.equals(id, "CONFIRM_CANCELPAY_CALLBACK")) {
                this.getView().invokeOperation("paycancel");
            }
        }
        else if (MessageBoxResult.No == res) {
            // No means the user wants to continue creating the bill manually, so the new operation
            // that beforeItemClick cancelled is invoked again.
            if (StringUtils.equals(id, CONFIRM_ADD_UP_CALLBACK)  || StringUtils.equals(id, CONFIRM_ADD_DOWN_CALLBACK)) {
                this.getView().invokeOperation("new");
            }
        }
    }
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 初始化时加载过滤项默认值
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object param = formShowParameter.getCustomParam("filter");
        if (null != param){
            String[] filterElements = param.toString().split(":");
            // Returns when the text does not split into exactly two parts, for example a:b:c, or
            // x: (String.split drops the trailing empty part, leaving one element). This return
            // also skips the isshowfilterbarap handling below.
            if (filterElements.length != 2){
                return;
            }
            String property = filterElements[0];
            String value = filterElements[1];
            List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for (FilterColumn filterColumn : filterColumns){
                // The cast relies on every common filter column being a CommonFilterColumn; any
                // other type would throw ClassCastException.
                CommonFilterColumn commonFilter = (CommonFilterColumn)filterColumn;
                if (null != value  && commonFilter.getFieldName().equals(property)) {
                    if (!EmptyUtil.isEmpty(value)) {
                        List defaultValues = Arrays.asList(value.split(","));
                        commonFilter.setDefaultValues(defaultValues);
                    }
                } else {
                    commonFilter.setDefaultValue(null);
                }
            }
        }
        // The value no sets every common filter default to an empty string, which overrides any
        // defaults applied by the block above.
        String isshowfilterbarap = (String)formShowParameter.getCustomParam("isshowfilterbarap");
        if ("no".equals(isshowfilterbarap)){
            // 清空常用过滤项的默认值
            List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns){
                CommonFilterColumn commonFilter = (CommonFilterColumn)filterColumn;
                commonFilter.setDefaultValue("");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only changepaychannel and discardpaydtl are checked here; both require exactly one
        // distinct bill to be selected, and any other operation passes unchanged.
        FormOperate oper = (FormOperate) args.getSource();
        String operateKey = oper.getOperateKey();
        switch (operateKey) {
            case "changepaychannel":
            case "discardpaydtl":
                validateSelectSingle(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Stops on a missing or failed result, so no form is opened and no refresh happens after a
        // failure.
        if (EmptyUtil.isEmpty(operationResult) || !operationResult.isSuccess()) {
            return;
        }

        String opKey = afterDoOperationEventArgs.getOperateKey();
        switch (opKey) {
            // Each case reacts to its operation's success: a change bill is opened, the current
            // bill is opened, or the list is refreshed for the payment and bank-status operations.
            case "changepaychannel":
                showChangeBill(afterDoOperationEventArgs);
                break;
            case "discardpaydtl":
                showCurrentBill(afterDoOperationEventArgs);
                break;
            case "syncbankbillstatus":
            case "paycancel":
            case "barpaycancel":
            case "barpaybei":
            case "barpayconfirm":
                this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 打开变更单
     * @param args
     */
    private void showChangeBill(AfterDoOperationEventArgs args) {
        // Uses only the first successful primary key. beforeDoOperation has already ensured a
        // single bill is selected, so this is that bill. The change bill opens in add mode with
        // sourceId and sourceType set to this list's bill form id.
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        if (EmptyUtil.isEmpty(successPkIds)) {
            return;
        }

        BillShowParameter showParameter = new BillShowParameter();
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        showParameter.setCustomParam("sourceId", successPkIds.get(0));
        showParameter.setCustomParam("sourceType", listShowParameter.getBillFormId());
        showParameter.setFormId("fca_transchgbill");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(showParameter);
    }

    /**
     * 查看当前单据
     * @param args
     */
    private void showCurrentBill(AfterDoOperationEventArgs args) {
        // Opens the bill that discardpaydtl acted on, in view mode, using this list's bill form id
        // and the first successful primary key.
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        if (EmptyUtil.isEmpty(successPkIds)) {
            return;
        }

        BillShowParameter showParameter = new BillShowParameter();
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        showParameter.setFormId(listShowParameter.getBillFormId());
        showParameter.setPkId(successPkIds.get(0));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        if(StringUtils.equals(action, PAY_CALLBACK)){
            ParamMap data = (ParamMap) closedCallBackEvent.getReturnData();
            if(data != null){
                // The return data is cast to ParamMap and payDate to Date. The date is formatted
                // as yyyyMMdd into the option variable paydate, and barpayconfirm is invoked with
                // that option.
                Date payDate = (Date) data.get("payDate");
                OperateOption op = OperateOption.create();
                op.setVariableValue("paydate", DateUtils.formatString(payDate,"yyyyMMdd"));
                this.getView().invokeOperation("barpayconfirm",op);
            }

        }
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if("paycancel".equalsIgnoreCase(itemKey)){
            //取消付款前提示已生成凭证的单据
            this.cancelPay();
        }else if("transdetailbill".equalsIgnoreCase(itemKey)) {
            //内部交易明细
           transDetailBill();
        }
    }

    /**
     * Warns before payment cancellation when selected bills already have vouchers (isvoucher
     * true). Every branch ends in a confirm dialog whose Yes answer invokes paycancel through
     * confirmCallBack.
     */
    private void cancelPay() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With nothing selected, only a tip is shown and no confirmation is offered.
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ExchangeBillList_0", "tmc-fca-formplugin", new Object[0]));

        } else {
            List<Long> paymentBillPks = new LinkedList();
            for (ListSelectedRow selectedRow : selectedRows) {
                // Each primary key is cast to Long, so this path assumes Long keys on the list.
                paymentBillPks.add((Long) selectedRow.getPrimaryKeyValue());
            }
            String entityName = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
            QFilter payPidFilter = new QFilter("id", "in", paymentBillPks);
            DynamicObjectCollection payBills = QueryServiceHelper.query(entityName, "id, billno, isvoucher, billstatus", new QFilter[]{payPidFilter});
            StringBuilder sb = new StringBuilder();
            String billno;
            // flag counts the vouchered bills, while sb collects one message line per vouchered
            // bill.
            int flag =0;
            for (DynamicObject obj : payBills) {
                if (obj.getBoolean("isvoucher")) {
                    flag++;
                    billno = obj.getString("billno");
                    sb.append(String.format(ResManager.loadKDString("(%1$s)单据已经生成凭证。", "TransBillList_7", "tmc-fca-formplugin", new Object[0]), billno));
                    sb.append("\r\n");
                }
            }
            // One vouchered bill puts its message, minus the final character, into the title.
            // Several bills show the count in the title and the lines as detail; for example, two
            // of three selected gives "2" plus two lines. With none, a plain confirmation is
            // shown.
            if (flag == 1) {
                getView().showConfirm(String.format(ResManager.loadKDString("%s，是否继续取消付款？", "TransBillList_8", "tmc-fca-formplugin", new Object[0]), sb.substring(0, sb.length() - 1)),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
            } else if (flag > 0) {
                getView().showConfirm(String.format(ResManager.loadKDString("存在%d个已生成凭证的单据，是否继续取消付款？", "TransBillList_9", "tmc-fca-formplugin", new Object[0]), flag),
                        sb.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
            } else {
                getView().showConfirm(String.format(ResManager.loadKDString("是否确定取消付款？", "TransBillList_10", "tmc-fca-formplugin", new Object[0]), flag),
                        sb.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
            }
        }
    }

    /**
     * Finds the internal transaction details linked to the selected bills. Each detail's
     * bankcheckflag holds a bill entry id as a string, so the bills are loaded in full to gather
     * all their entry ids.
     */
    private void transDetailBill() {
        BillList billList = this.getView().getControl("billlistap");
        String entityId = billList.getBillFormId();
        Object[] selectedRowPks = billList.getSelectedRows().getPrimaryKeyValues();
        if (selectedRowPks ==null || selectedRowPks.length <= 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ExchangeBillList_0", "tmc-fca-formplugin", new Object[0]));
            return;
        }
        // 获取交易单所有分录明细
        DynamicObject[] transBills = BusinessDataServiceHelper.load(selectedRowPks, EntityMetadataCache.getDataEntityType(entityId));
        List<String> entryIdList = new ArrayList<>(10);
        for (DynamicObject transBill : transBills) {
            DynamicObjectCollection entrys = transBill.getDynamicObjectCollection("entrys");
            // Entry ids are converted to strings so they can be compared with the bankcheckflag
            // values in the filter below.
            entryIdList.addAll(entrys.stream().map(v -> v.getPkValue().toString()).collect(Collectors.toList()));
        }
        //内部交易明细的bankcheckflag字段关联交易单分录id
        DynamicObject[] targetBills =  BusinessDataServiceHelper.load("ifm_transdetail", "id,bankcheckflag", new QFilter[]{
                new QFilter("bankcheckflag", "in", entryIdList)
        });
        // With no matches, a tip is shown. One match opens that detail in view mode. More than one
        // opens the ifm_transdetail list filtered by the same entry ids.
        if (targetBills == null || targetBills.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("没有关联的内部交易明细。", "TransBillList_11", "tmc-fca-formplugin", new Object[0]));
            return;
        }
        if(targetBills.length == 1) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("ifm_transdetail");
            showParameter.setPkId(targetBills[0].get("id"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        } else {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("ifm_transdetail");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            QFilter filter = new QFilter("bankcheckflag","in",entryIdList);
            parameter.getListFilterParameter().setFilter(filter);
            getView().showForm(parameter);
        }
    }

    /**
     * 校验选择单条数据
     * @param args
     */
    private void validateSelectSingle(BeforeDoOperationEventArgs args) {
        // Cancels the operation and shows a tip when no row is selected, or when the rows span
        // more than one bill.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TransBillList_12", "tmc-fca-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // Rows are reduced to distinct primary keys, because several selected rows can belong to
        // one bill. For example, two rows with the same id give a set of size 1 and pass the
        // check.
        Set<Object> idSet = selectedRows.stream().map(r -> r.getPrimaryKeyValue()).collect(Collectors.toSet());
        if(idSet.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行处理。", "TransBillList_13", "tmc-fca-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }
}
