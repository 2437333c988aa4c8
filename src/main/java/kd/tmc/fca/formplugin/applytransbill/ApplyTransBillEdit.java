/*
 * Runs the edit form of a fund transfer application bill and keeps the header chain company →
 * parent account organization (parentorg) → currency in step with the account rows. A change to
 * any of these three fields can arrive through an F7 after-select listener or a close callback.
 * Either way, the new and old primary keys go into the page cache and a yes/no confirm opens.
 * confirmCallBack then applies the new value and runs the cascade companyChange → parentOrgChange
 * → loadTransDetl, or writes the old key back. Rows are resolved from account groups
 * (fca_acctgroup) and inner-account mappings, and beforeDoOperation blocks pushes to transfer
 * bills for unaudited bills or unusable accounts.
 */
package kd.tmc.fca.formplugin.applytransbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.helper.AcctGroupRelInnerAcctHelper;
import kd.tmc.fca.common.helper.TransBillHelper;
import kd.tmc.fca.common.resource.FcaBizResource;
import kd.tmc.fca.common.util.SysParameterHelp;

/**
 * @Description: 调拨申请单
 */
public class ApplyTransBillEdit extends AbstractBillPlugIn {

    /**
     * Callback id and page-cache key for a pending parentorg change. The cached value is the newly
     * chosen primary key and lives only until the confirm dialog is answered.
     */
    public static final String CHANGE_PARENTORG_CALLBACK = "CHANGE_PARENTORG_CALLBACK";

    /**
     * Page-cache key for the parentorg primary key held before the pending change, or an empty
     * string when none was set. The No branch of confirmCallBack writes it back.
     */
    public static final String CHANGE_PARENTORG_CALLBACK_OLD = "CHANGE_PARENTORG_CALLBACK_OLD";

    /**
     * Callback id and page-cache key for a pending currency change. It holds the newly chosen
     * currency primary key until the confirm is answered.
     */
    public static final String CHANGE_CURRENCY_CALLBACK = "CHANGE_CURRENCY_CALLBACK";

    /**
     * Page-cache key for the currency primary key before the pending change, with an empty string
     * when there was none. It is used to roll back on No.
     */
    public static final String CHANGE_CURRENCY_CALLBACK_OLD = "CHANGE_CURRENCY_CALLBACK_OLD";

    /**
     * Callback id and page-cache key for a pending company change. Yes in confirmCallBack applies
     * the cached key and runs the full cascade from companyChange down.
     */
    public static final String CHANGE_COMPANY_CALLBACK = "CHANGE_COMPANY_CALLBACK";

    /**
     * Page-cache key for the company primary key before the pending change. Only the No branch of
     * confirmCallBack reads it.
     */
    public static final String CHANGE_COMPANY_CALLBACK_OLD = "CHANGE_COMPANY_CALLBACK_OLD ";

    private static final Log LOGGER = LogFactory.getLog(ApplyTransBillEdit.class);

    /**
     * Registers every F7 filter and select hook on the form. Each selector gets a before-hook that
     * narrows its list and an after-hook or close callback that routes changes through the confirm
     * flow.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Subscribes this plugin to clicks on the main toolbar "tbmain".
        this.addItemClickListeners("tbmain");
        IFormView view = this.getView();
        // 向界面添加作用在相应字段上的 F7 过滤条件
        IDataModel model = this.getModel();

        // 获取当前应用id
        String appId = this.getView().getFormShowParameter().getAppId();
        // 获取当前单据类型
        String name = model.getDataEntity().getDataEntityType().getName();
        // These three header values are read once, while listeners are registered. Every lambda
        // below that mentions company, parentOrg or currency compares and filters with these
        // objects, not with the model value at the moment the selector is used.
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        DynamicObject parentOrg = (DynamicObject) this.getModel().getValue("parentorg");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // Company F7: the list is limited to the funds organizations the current user is
        // authorized for, for this app id and bill type. The CHANGE_COMPANY_CALLBACK close
        // callback makes closedCallBack ask for confirmation after the list closes.
        TmcViewInputHelper.addF7Filter(view, "company", evt -> {
            // 按照当前用户授权的资金组织过滤
            List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, name, "47156aff000000ac");
            // 收款单位选择自定义页面
            FormShowParameter formShowParam = evt.getFormShowParameter();
            formShowParam.setCloseCallBack(new CloseCallBack(this, CHANGE_COMPANY_CALLBACK));
            return new QFilter("id", "in", authOrgIds);
        });
        BasedataEdit companyF7 = getView().getControl("company");
        // After a company is picked, the returned value is compared as a string with the
        // registered company key, or with "" when there was none. Only a real change caches both
        // keys and opens the confirm. For example, a registered key "100" and a picked "200" cache
        // "200" and "100".
        companyF7.addAfterF7SelectListener(afterF7SelectEvent -> {
            Object returnData = afterF7SelectEvent.getInputValue();
            String pk = company != null ? company.getPkValue().toString() : "";
            boolean isChange = returnData != null  && !Objects.equals(returnData.toString(), pk);
            LOGGER.info("isChange:{},returnData:{},pk:{}",isChange,returnData,pk);
            if (isChange) {
                getPageCache().put(CHANGE_COMPANY_CALLBACK, returnData.toString());
                getPageCache().put(CHANGE_COMPANY_CALLBACK_OLD, pk);
                showChangeConfirmDialog(CHANGE_COMPANY_CALLBACK);
            }
        });

        BasedataEdit parentOrgF7 = getControl("parentorg");
        // Parent org F7: collects the owning organizations of enabled account groups that contain
        // a bank account of the registered company. They are passed to the list as custom
        // parameter "range". With no company the range is an empty list.
        parentOrgF7.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            param.setCloseCallBack(new CloseCallBack(this, CHANGE_PARENTORG_CALLBACK));
            DynamicObject[] acctGroups = null;
            if(!EmptyUtil.isEmpty(company)){
               acctGroups = TmcDataServiceHelper.load("fca_acctgroup", "currency,company,bankacct", new QFilter[]{new QFilter("enable", "in", "1"),new QFilter("entrys.bankacct.company","in",company.getLong("id"))});
            }
            List<Long> companyIds = new ArrayList<>();
            if(acctGroups != null){
                for(DynamicObject obj:acctGroups){
                    // One id is added per group, so an organization owning several matching groups
                    // appears more than once in the range list.
                    companyIds.add(obj.getLong("company.id"));
                }
            }
            param.setCustomParam("range",companyIds);
        });
        // Same change detection as for company: a picked value different from the registered
        // parentorg key caches new and old keys and opens the confirm.
        parentOrgF7.addAfterF7SelectListener(afterF7SelectEvent -> {
            Object returnData = afterF7SelectEvent.getInputValue();
            String pk = parentOrg != null ? parentOrg.getPkValue().toString() : "";
            boolean isChange = returnData != null  && !Objects.equals(returnData.toString(), pk);
            LOGGER.info("isChange:{},returnData:{},pk:{}",isChange,returnData,pk);
            if (isChange) {
                getPageCache().put(CHANGE_PARENTORG_CALLBACK, returnData.toString());
                getPageCache().put(CHANGE_PARENTORG_CALLBACK_OLD, pk);
                showChangeConfirmDialog(CHANGE_PARENTORG_CALLBACK);
            }
        });

        // Currency F7: offers the currencies of enabled groups that contain a company bank account
        // and are owned by the registered parent org. If either company or parentOrg is empty, the
        // id list stays empty.
        TmcViewInputHelper.addF7Filter(view, "currency", evt -> {
            FormShowParameter formShowParam = evt.getFormShowParameter();
            formShowParam.setCloseCallBack(new CloseCallBack(this, CHANGE_CURRENCY_CALLBACK));
            DynamicObject[] acctGroups = null;
            if(!EmptyUtil.isEmpty(company)){
                acctGroups = TmcDataServiceHelper.load("fca_acctgroup", "currency,company,bankacct", new QFilter[]{new QFilter("enable", "in", "1"),new QFilter("entrys.bankacct.company","in",company.getLong("id"))});
            }
            List<Long> currencyIds = new ArrayList<>();
            if(acctGroups != null){
                for(DynamicObject obj:acctGroups){
                    // getLong returns primitive longs, so == compares the organization ids by
                    // value.
                    if(!EmptyUtil.isEmpty(parentOrg) && parentOrg.getLong("id") == obj.getLong("company.id")){
                        currencyIds.add(obj.getLong("currency.id"));
                    }

                }
            }
            return new QFilter("id","in", currencyIds);
        });

        BasedataEdit currencyF7 = getView().getControl("currency");
        // Same change detection for currency: a different picked key is cached with the old one
        // and confirmed before the rows are reloaded.
        currencyF7.addAfterF7SelectListener(afterF7SelectEvent -> {
            Object returnData = afterF7SelectEvent.getInputValue();
            String pk = currency != null ? currency.getPkValue().toString() : "";
            boolean isChange = returnData != null  && !Objects.equals(returnData.toString(), pk);
            LOGGER.info("isChange:{},returnData:{},pk:{}",isChange,returnData,pk);
            if (isChange) {
                getPageCache().put(CHANGE_CURRENCY_CALLBACK, returnData.toString());
                getPageCache().put(CHANGE_CURRENCY_CALLBACK_OLD, pk);
                showChangeConfirmDialog(CHANGE_CURRENCY_CALLBACK);
            }
        });


        BasedataEdit subAcctF7 = getControl("subacct");
        // Sub account F7: candidate ids are the subacct values of loadAcctGroup(false), which
        // leaves out the account-type skipping that row loading applies. Closed and frozen
        // accounts are excluded on top of that.
        subAcctF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            List<Map<String, Object>> list = loadAcctGroup(false);
            List<Long> subAcctIds = new ArrayList<>();
            List<QFilter> qFilters = new ArrayList<>();
            for (Map<String, Object> map : list) {
                for (Map.Entry<String, Object> data : map.entrySet()) {
                    if(data.getKey().equals("subacct")){
                        subAcctIds.add((Long) data.getValue());
                    }
                }
            }

            QFilter qFilter = new QFilter("id", "in", subAcctIds);
            qFilters.add(new QFilter("acctstatus","not in",new String[]{BankAcctStatusEnum.CLOSED.getValue(), BankAcctStatusEnum.FREEZE.getValue()}));
            qFilters.add(qFilter);
            // setQFilters replaces the list's existing filter list, unlike the acctgrp hook below,
            // which appends to the filters already present.
            showParameter.getListFilterParameter().setQFilters(qFilters);
        });

        //设置选择账户的过滤条件
        BasedataEdit accountGroupF7 = getControl("acctgrp");
        // Account group F7 needs both the current row's sub account and the registered parent org.
        // If either is missing, a tip is shown and the selector is cancelled. Otherwise it lists
        // enabled groups of the header currency that are owned by the parent org and contain that
        // sub account.
        accountGroupF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = new ArrayList(16);
            // Index of the current "entrys" row, which is the row whose acctgrp cell opened the
            // selector.
            int index = this.getModel().getEntryCurrentRowIndex("entrys");
            DynamicObject subAcct = (DynamicObject) this.getModel().getValue("subacct", index);
            if (subAcct == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择子账户银行账号。", "ApplyTransBillEdit_0", "tmc-fca-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else if (parentOrg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择母账户资金组织。", "ApplyTransBillEdit_1", "tmc-fca-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {

                qFilterList.add(new QFilter("entrys.bankacct.id", "=", subAcct.getLong("id")));
                // The header currency is read from the live data entity here, not from the object
                // read at registration.
                qFilterList.add(new QFilter("currency.id", "=", model.getDataEntity().getLong("currency.id")));
                qFilterList.add(new QFilter("enable", "in", "1"));
                qFilterList.add(new QFilter("company","=", parentOrg.getPkValue()));
                showParameter.getListFilterParameter().getQFilters().addAll(qFilterList);
            }
        });


        // After a group is picked, it is reloaded by id and the row's parent bank account is set
        // from its accountbank. The row's inner account is taken from the sub account's mapping
        // under the group's company.
        accountGroupF7.addAfterF7SelectListener(afterF7SelectEvent -> {
            Object returnData = afterF7SelectEvent.getInputValue();
            int index = this.getModel().getEntryCurrentRowIndex("entrys");
            LOGGER.info("returnData:{},currentRowIndex:{}",returnData,index);
            DynamicObject acctGroup = null;
            if (returnData != null) {
                acctGroup = BusinessDataServiceHelper.loadSingle("fca_acctgroup","accountbank,bankacct,inneracct,company",
                        new QFilter[]{new QFilter("id","=",Long.valueOf(returnData.toString()))});
            }
            DynamicObject subAcct = (DynamicObject) this.getModel().getValue("subacct", index);
            // Both cells are cleared first. A group without accountbank, or without a usable
            // inner-account mapping, therefore leaves them empty instead of keeping values from
            // the previous group.
            this.getModel().setValue("inneracct",null,index);
            this.getModel().setValue("pbankacct",null,index);
            if (acctGroup != null) {
                if(acctGroup.getDynamicObject("accountbank") != null){
                    this.getModel().setValue("pbankacct",acctGroup.getDynamicObject("accountbank").getLong("id"),index);
                }

                if (subAcct != null) {
                    DynamicObject acctGroupCompany = acctGroup.getDynamicObject("company");
                    if (acctGroupCompany != null && currency != null) {
                        Set<Object> bankAccountIds = new HashSet<>(1);
                        bankAccountIds.add(subAcct.getPkValue());
                        // The returned map is keyed by organization primary key, then by bank
                        // account primary key, and gives the inner account. Only the entry for the
                        // group's company is consulted.
                        Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);
                        if (orgInnerAccountMap.containsKey(acctGroupCompany.getPkValue())) {
                            DynamicObject innerAccount = orgInnerAccountMap.get(acctGroupCompany.getPkValue()).get(subAcct.getPkValue());
                            if (innerAccount != null) {
                                DynamicObjectCollection currencies = innerAccount.getDynamicObjectCollection("currency");
                                List<Object> currencyIdList = currencies.stream().map(c -> c.get("fbasedataid_id")).collect(Collectors.toList());
                                // The inner account is kept only if its currency multi-select
                                // includes the registered header currency. For example, inner
                                // currencies {CNY, USD} with header CNY keep it, while header EUR
                                // sets the cell to null.
                                if (!currencyIdList.contains(currency.getPkValue())) {
                                    innerAccount = null;
                                }
                            }
                            // When the map has no entry for the group's company, this line is not
                            // reached and inneracct stays null from the clear above.
                            this.getModel().setValue("inneracct", innerAccount, index);
                        }
                    }
                }
            }
        });
    }

    /**
     * Only push operations with parameters, an operation key not ending in "_nofrdcheck" and
     * target fca_transupbill or fca_transdownbill are checked here. Every other operation passes
     * unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        String type = op.getType();
        Map<String, Object> parameter = op.getParameter();
        String entityId = this.getView().getFormShowParameter().getFormId();
        if ("push".equalsIgnoreCase(type) && EmptyUtil.isNoEmpty(parameter)
                && !operateKey.endsWith("_nofrdcheck")) {
            String targetBill = (String) parameter.get("targetbill");
            if ("fca_transupbill".equalsIgnoreCase(targetBill)
                    || "fca_transdownbill".equalsIgnoreCase(targetBill)) {
                // The bill is reloaded by primary key from storage, so the checks see the saved
                // status and saved row accounts, not unsaved edits on the form. The id filter
                // matches at most one bill.
                DynamicObject[] selectedObj = BusinessDataServiceHelper.load(entityId, "billstatus, entrys.pbankacct, entrys.subacct, entrys.isgeneratebill", new QFilter[]{new QFilter("id", "=", this.getModel().getDataEntity().getPkValue())});
                for(DynamicObject data : selectedObj) {
                    // A bill that is not audited cancels the push, but the loop still goes on to
                    // check every row, so several tips can show at once.
                    if (!BillStatusEnum.AUDIT.getValue().equals(data.getString("billstatus"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("单据需已审核，才允许下推。", "ApplyTransBillEdit_2", "tmc-fca-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                    DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
                    for(DynamicObject obj : entries) {
                        DynamicObject pAccount = obj.getDynamicObject("pbankacct");
                        // An empty status is used when a row has no parent account. It matches
                        // neither closed nor frozen, so such rows pass these checks.
                        String pAccountStatus = "";
                        if (pAccount != null) {
                            pAccountStatus = pAccount.getString("acctstatus");
                        }
                        String subAccountStatus = "";
                        DynamicObject subAccount = obj.getDynamicObject("subacct");
                        if(subAccount != null) {
                            subAccountStatus = subAccount.getString("acctstatus");
                        }
                        // Parent account closed: the push is cancelled for any entity. The tip is
                        // shown only for fca_applytransupbill or fca_applytransdownbill, with
                        // wording for upward or downward transfer.
                        if(StringUtils.equals(pAccountStatus, BankAcctStatusEnum.CLOSED.getValue())) {
                            if(StringUtils.equals("fca_applytransupbill", entityId)) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("母账户%s当前账户状态为已销户，无法发起上划处理，请确认后再操作。", "ApplyTransBillList_2", "tmc-fca-formplugin", new Object[0]),pAccount == null?"":pAccount.getString("bankaccountnumber")));
                            }
                            if(StringUtils.equals("fca_applytransdownbill", entityId)) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("母账户%s当前账户状态为已销户，无法发起下拨处理，请确认后再操作。", "ApplyTransBillList_3", "tmc-fca-formplugin", new Object[0]),pAccount == null?"":pAccount.getString("bankaccountnumber")));
                            }
                            args.setCancel(true);
                        }
                        // Parent account frozen blocks only the downward bill. A frozen parent on
                        // an upward bill passes.
                        if(StringUtils.equals(pAccountStatus, BankAcctStatusEnum.FREEZE.getValue())
                                && StringUtils.equals("fca_applytransdownbill", entityId)){
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("母账户“%1$s”的账户状态为“冻结”，无法发起下拨处理，请确认后再操作。", "ApplyTransBillList_6", "tmc-fca-formplugin", new Object[0]),pAccount == null?"":pAccount.getString("bankaccountnumber")));
                            args.setCancel(true);
                        }
                        // Sub account closed blocks both directions, with the tip chosen by entity
                        // name as for the parent account.
                        if(StringUtils.equals(subAccountStatus, BankAcctStatusEnum.CLOSED.getValue())) {
                            if(StringUtils.equals("fca_applytransupbill", entityId)){
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("子账户%s当前账户状态为已销户，无法发起上划处理，请确认后再操作。", "ApplyTransBillList_4", "tmc-fca-formplugin", new Object[0]),subAccount == null?"":subAccount.getString("bankaccountnumber")));
                            }
                            if(StringUtils.equals("fca_applytransdownbill", entityId)){
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("子账户%s当前账户状态为已销户，无法发起下拨处理，请确认后再操作。", "ApplyTransBillList_5", "tmc-fca-formplugin", new Object[0]),subAccount == null?"":subAccount.getString("bankaccountnumber")));
                            }
                            args.setCancel(true);
                        }
                        // Sub account frozen blocks only the upward bill. The asymmetry with the
                        // parent account rule is how the checks are written.
                        if(StringUtils.equals(subAccountStatus, BankAcctStatusEnum.FREEZE.getValue())
                                && StringUtils.equals("fca_applytransupbill", entityId)){
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("子账户“%s”当前账户状态为冻结，无法发起上划处理，请确认后再操作。", "ApplyTransBillList_7", "tmc-fca-formplugin", new Object[0]),subAccount == null?"":subAccount.getString("bankaccountnumber")));
                            args.setCancel(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Fills defaults for a new bill. The creator is the current user, and initCompany cascades
     * into parentorg, currency and the rows. transdate falls back to bizdate when it is still
     * empty.
     */
    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        IBillModel model = (IBillModel) this.getModel();
        RequestContext reqContext = RequestContext.get();
        model.setValue("createuser",reqContext.getCurrUserId());
        initCompany();
        if(null == this.getModel().getValue("transdate")){
            this.getModel().setValue("transdate",this.getModel().getValue("bizdate"));
        }
    }


    /**
     * Runs in order: required-field setup for transamt, AUDITFLOW amount copying, then
     * inner-account refresh for draft rows.
     */
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        initFieldStatus();
        loadFields();
        setSubInnerAcctOnLoad();
    }

    /**
     * A copied bill is stamped with the current user as creator. getRecTransApplyBill filters on
     * createuser, so it counts the copy as this user's once stored.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        getModel().setValue("createuser", RequestContext.get().getCurrUserId());
    }

    /**
     * Only the first change entry is read. In a batch change, both the value and the row index
     * come from the first changed row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valSet = e.getChangeSet();
        Object propValue = valSet[0].getNewValue();
        IDataModel model = this.getModel();
        Date currentDate = DateUtils.getCurrentDate();
        int rowIndex = valSet[0].getRowIndex();
        switch(propName) {
            case "bizdate":
                if(!EmptyUtil.isEmpty(propValue)){
                    Date bizDate = (Date)propValue;
                    // A business date later than today shows a tip and is cleared, while today or
                    // earlier is kept. If the date was cleared and transdate is empty, the copy
                    // below leaves transdate null.
                    if(bizDate.after(currentDate)){
                        this.getView().showTipNotification(new FcaBizResource().getTipBizdate());
                        model.setValue("bizdate",null);
                    }
                }
                if(null == model.getValue("transdate")){
                    model.setValue("transdate",model.getValue("bizdate"));
                }
                break;
            case "parentorg":
            case "currency":
                // Clearing parentorg or currency empties all rows and adds one blank row through
                // "newentry". A non-empty new value does nothing here; the cascade after a
                // confirmed change does the reloading.
                if(EmptyUtil.isEmpty(propValue)){
                    this.getModel().deleteEntryData("entrys");
                    this.getView().invokeOperation("newentry");
                }
                break;
            case "applyamt":
                // Any edit of a row's apply amount re-totals the header amount.
                calApplySumAmt();
                break;
            case "subacct":
                // Passes the row index of the change so the row's group and accounts are resolved
                // for that row only.
                subAcctChange(propValue, rowIndex);
                break;
            default:
                break;
        }
    }


    /**
     * Handles the close of the company, parentorg and currency F7 lists. A cancelled list with no
     * selection does nothing. Otherwise only the first selected row is used.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if(StringUtils.equals(actionId,CHANGE_COMPANY_CALLBACK) ){
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            DynamicObject company = (DynamicObject) this.getModel().getValue("company");
            if(EmptyUtil.isNoEmpty(returnData)){
                //获取新的值
                ListSelectedRow selectedRow = returnData.get(0);
                Object pk = selectedRow.getPrimaryKeyValue();
                String pkOld = company != null ? company.getPkValue().toString() : "";
                // A selection equal to the current model value needs no confirm and ends here. A
                // different one is cached with the old key and confirmed.
                if(pk.toString().equals(pkOld)){
                    //如果老值与新值相等，直接返回
                    return;
                }
                getPageCache().put(CHANGE_COMPANY_CALLBACK, pk.toString());
                getPageCache().put(CHANGE_COMPANY_CALLBACK_OLD, pkOld);
                showChangeConfirmDialog(CHANGE_COMPANY_CALLBACK);
            }
        }else if(StringUtils.equals(actionId,CHANGE_PARENTORG_CALLBACK) ){
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            DynamicObject parentOrg = (DynamicObject) this.getModel().getValue("parentorg");
            if(EmptyUtil.isNoEmpty(returnData)){
                //获取新的值
                ListSelectedRow selectedRow = returnData.get(0);
                Object pk = selectedRow.getPrimaryKeyValue();
                String pkOld = parentOrg != null ? parentOrg.getPkValue().toString() : "";
                // Same early return when the chosen parent org equals the current one.
                if(pk.toString().equals(pkOld)){
                    //如果老值与新值相等，直接返回
                    return;
                }
                getPageCache().put(CHANGE_PARENTORG_CALLBACK, pk.toString());
                getPageCache().put(CHANGE_PARENTORG_CALLBACK_OLD, pkOld);
                showChangeConfirmDialog(CHANGE_PARENTORG_CALLBACK);
            }
        }else if(StringUtils.equals(actionId,CHANGE_CURRENCY_CALLBACK) ){
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            if(EmptyUtil.isNoEmpty(returnData)){
                //获取新的值
                ListSelectedRow selectedRow = returnData.get(0);
                Object pk = selectedRow.getPrimaryKeyValue();
                String pkOld = currency != null ? currency.getPkValue().toString() : "";
                // Same early return when the chosen currency equals the current one.
                if(pk.toString().equals(pkOld)){
                    //如果老值与新值相等，直接返回
                    return;
                }
                getPageCache().put(CHANGE_CURRENCY_CALLBACK, pk.toString());
                getPageCache().put(CHANGE_CURRENCY_CALLBACK_OLD, pkOld);
                showChangeConfirmDialog(CHANGE_CURRENCY_CALLBACK);

            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Deleting a row changes the total, so the header amount is recomputed from the remaining
        // rows.
        calApplySumAmt();
    }

    /**
     * 确认框回调接口
     *
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // On Yes, the cached new key is read, both cache entries are removed, the field is written
        // and the cascade runs from that level: company runs companyChange, parentorg runs
        // parentOrgChange, and currency only reloads rows. Any other result writes the cached old
        // key back.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        IPageCache pageCache = this.getPageCache();
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            if (callBackId.equals(CHANGE_COMPANY_CALLBACK)) {
                String pk = this.getPageCache().get(CHANGE_COMPANY_CALLBACK);
                LOGGER.info("pk:{}",pk);
                this.getPageCache().remove(CHANGE_COMPANY_CALLBACK);
                this.getPageCache().remove(CHANGE_COMPANY_CALLBACK_OLD);
                // Writes the primary key string; companyChange then re-derives parentorg, currency
                // and rows from it.
                this.getModel().setValue("company", pk);
                companyChange();
            }
            if (callBackId.equals(CHANGE_PARENTORG_CALLBACK)) {
                String pk = this.getPageCache().get(CHANGE_PARENTORG_CALLBACK);
                this.getPageCache().remove(CHANGE_PARENTORG_CALLBACK);
                this.getPageCache().remove(CHANGE_PARENTORG_CALLBACK_OLD);
                this.getModel().setValue("parentorg", pk);
                parentOrgChange();
            }
            if(callBackId.equals(CHANGE_CURRENCY_CALLBACK)){
                String pk = this.getPageCache().get(CHANGE_CURRENCY_CALLBACK);
                this.getPageCache().remove(CHANGE_CURRENCY_CALLBACK);
                this.getPageCache().remove(CHANGE_CURRENCY_CALLBACK_OLD);
                this.getModel().setValue("currency", pk);
                String name = this.getModel().getDataEntity().getDataEntityType().getName();
                // On a downward bill that has a source bill type, the rows are kept but their
                // subacct, acctgrp and pbankacct are cleared for re-selection, and loadTransDetl
                // is skipped. Other bills get their rows rebuilt.
                if("fca_applytransdownbill".equals(name)
                        && StringUtils.isNotBlank(this.getModel().getValue("sourcebilltype"))){
                    DynamicObjectCollection entry = (DynamicObjectCollection) this.getModel().getValue("entrys");
                    for (int i = 0;i < entry.size();i++){
                        this.getModel().setValue("subacct",null,i);
                        this.getModel().setValue("acctgrp",null,i);
                        this.getModel().setValue("pbankacct",null,i);
                    }
                    return;
                }
                loadTransDetl();
            }
        } else {
            if (callBackId.equals(CHANGE_COMPANY_CALLBACK)) {
                String oldPk = this.getPageCache().get(CHANGE_COMPANY_CALLBACK_OLD);
                LOGGER.info("oldPk:{}",oldPk);
                // Restores the key held before the change. It is "" when the field was empty, and
                // the cache entries are dropped afterwards.
                this.getModel().setValue("company",oldPk);
                pageCache.remove(CHANGE_COMPANY_CALLBACK_OLD);
                pageCache.remove(CHANGE_COMPANY_CALLBACK);
            }
            if (callBackId.equals(CHANGE_PARENTORG_CALLBACK)) {
                String oldPk = this.getPageCache().get(CHANGE_PARENTORG_CALLBACK_OLD);
                LOGGER.info("oldPk:{}",oldPk);
                this.getModel().setValue("parentorg",oldPk);
                pageCache.remove(CHANGE_PARENTORG_CALLBACK_OLD);
                pageCache.remove(CHANGE_PARENTORG_CALLBACK);
            }
            if (callBackId.equals(CHANGE_CURRENCY_CALLBACK)) {
                String oldPk = this.getPageCache().get(CHANGE_CURRENCY_CALLBACK_OLD);
                LOGGER.info("oldPk:{}",oldPk);
                this.getModel().setValue("currency",oldPk);
                this.getPageCache().remove(CHANGE_CURRENCY_CALLBACK_OLD);
                this.getPageCache().remove(CHANGE_CURRENCY_CALLBACK);
            }
        }

    }


    /**
     * 初始化收款单位
     */
    private void initCompany(){
        // Only an empty company is filled. companyChange runs in both cases, so a new bill whose
        // company is already set still gets its parent org, currency and rows derived.
        String appId = this.getView().getFormShowParameter().getAppId();
        IDataModel model = this.getModel();
        String entityName = model.getDataEntityType().getName();
        Long loginOrgId = RequestContext.get().getOrgId();
        DynamicObject company = (DynamicObject)model.getValue("company");
        if(EmptyUtil.isEmpty(company)){
            DynamicObject currentOrg = TmcOrgDataHelper.getCurrentPermOrg(appId,entityName, "47156aff000000ac");
            // 登录组织与当前有权组织不同时，取当前用户最近一张单据的收款单位
            if (loginOrgId != currentOrg.getLong("id")) {
                // Used when the login organization differs from the permitted organization;
                // loginOrgId is a Long and getLong returns a long, so != compares the values. This
                // takes the company of the current user's newest bill of this type, and the
                // permitted organization stays when there is none.
                DynamicObject transApplyBill = getRecTransApplyBill("company");
                if(null != transApplyBill){
                    currentOrg = transApplyBill.getDynamicObject("company");
                }
            }
            model.setValue("company",currentOrg);
        }
        companyChange();
    }

    /**
     * Derives parentorg from the owners of all account groups containing a bank account of the
     * company. This query has no enable filter and sorts default groups first, and with no company
     * it does nothing.
     */
    private void companyChange(){
        IDataModel model = getModel();
        DynamicObject company = (DynamicObject)model.getValue("company");
        if(EmptyUtil.isEmpty(company)){
            return;
        }

        DynamicObjectCollection acctGroups = QueryServiceHelper.query("fca_acctgroup",
                "company",new QFilter[]{new QFilter("entrys.bankacct.company","in",company.getLong("id"))}, "isdefault desc");

        //只有一条数据，直接赋值，多条数据，先查询最此用户最后一次维护的数据进行赋值，如果没有，默认为第一条
        List<Long> parentOrg= acctGroups.stream().map(o -> o.getLong("company")).distinct().collect(Collectors.toList());
        // distinct keeps first-seen order, so the owner of a default group comes first. For
        // example, groups [default owned by 7, other owned by 9] give [7, 9]. Without an earlier
        // bill by this user for this company, 7 is chosen.
        if(parentOrg.size() == 1){
            model.setValue("parentorg",parentOrg.get(0));
        }else if (parentOrg.size()>1){
            QFilter companyFilter = new QFilter("company","=",company.getLong("id"));
            DynamicObject applyTransBill = getRecTransApplyBill("parentorg",companyFilter);
            if(null != applyTransBill){
                model.setValue("parentorg",applyTransBill.getDynamicObject("parentorg").getPkValue());
            }else {
                model.setValue("parentorg",parentOrg.get(0));
            }
        }else{
            // No group means no parent org. parentOrgChange then sets currency to null as well.
            model.setValue("parentorg",null);
        }
        // Always continues down the chain, so currency and rows follow the new parent org.
        parentOrgChange();
    }

    private void parentOrgChange(){
        IDataModel  model = getModel();
        DynamicObject company = (DynamicObject)this.getModel().getValue("company");
        DynamicObject parentOrg = (DynamicObject)this.getModel().getValue("parentorg");
        // Without both company and parent org there is no currency.
        if(EmptyUtil.isEmpty(company) || EmptyUtil.isEmpty(parentOrg)){
            model.setValue("currency",null);
        }else {
            // Candidate currencies come from enabled groups that contain a company bank account
            // and are owned by the parent org. There is no sort, so the fallback "first" follows
            // load order.
            DynamicObject[] acctGroups = TmcDataServiceHelper.load("fca_acctgroup", "currency,company,bankacct", new QFilter[]{new QFilter("enable", "in", "1"),new QFilter("entrys.bankacct.company","in",company.getLong("id")),new QFilter("company","in",parentOrg.getLong("id"))});
            List<DynamicObject> currencys = Arrays.stream(acctGroups).map(o -> o.getDynamicObject("currency")).distinct().collect(Collectors.toList());
            //只有一条数据，直接赋值，多条数据，先查询最此用户最后一次维护的数据进行赋值，如果没有，默认为第一条
            if(currencys.size() == 1){
                model.setValue("currency",currencys.get(0).getPkValue());
            }else if(currencys.size() > 1){
                String selectProps = "company,currency,parentorg";
                QFilter companyFilter = new QFilter("company","=",company.getLong("id"));
                QFilter parentOrgFilter = new QFilter("parentorg","=",parentOrg.getLong("id"));
                // With several currencies, the newest bill of this user with the same company and
                // parent org decides. The select list includes currency because it is read below.
                DynamicObject recTransApplyBill = getRecTransApplyBill(selectProps, companyFilter, parentOrgFilter);
                if(null != recTransApplyBill){
                    model.setValue("currency",recTransApplyBill.getDynamicObject("currency").getPkValue());
                }else {
                    model.setValue("currency",currencys.get(0).getPkValue());
                }
            }else {
                // No matching group leaves the currency empty.
                model.setValue("currency",null);
            }
        }

        String name = model.getDataEntity().getDataEntityType().getName();
        // A downward bill with a source bill type keeps its rows and sub accounts and only clears
        // group and parent bank account. Otherwise the rows are rebuilt.
        if("fca_applytransdownbill".equals(name)
                && StringUtils.isNotBlank(this.getModel().getValue("sourcebilltype"))){
            DynamicObjectCollection entry = (DynamicObjectCollection) this.getModel().getValue("entrys");
            for (int i = 0;i < entry.size();i++){
                this.getModel().setValue("acctgrp",null,i);
                this.getModel().setValue("pbankacct",null,i);
            }
            return;
        }
        loadTransDetl();
    }

    /**
     * ANDs the caller's filters with createuser = current user and loads the newest bill of this
     * form's entity by createtime, limited to one. It returns null when none exists. With no
     * filters, as in initCompany, any bill by the user counts. selectProperties must cover the
     * fields the caller reads.
     */
    private DynamicObject getRecTransApplyBill(String selectProperties, QFilter ... filters){
        DynamicObject transApplyBill = null;
        QFilter userFilter = new QFilter("createuser","=",RequestContext.get().getCurrUserId());
        List<QFilter> filterList = new ArrayList<>(Arrays.asList(filters));
        filterList.add(userFilter);
        DynamicObject[] transApplyBills = TmcDataServiceHelper.load(getModel().getDataEntityType().getName(),
                selectProperties,filterList.toArray(new QFilter[0]),"createtime desc" , 1);
        if(transApplyBills.length == 1){
            transApplyBill = transApplyBills[0];
        }
        return transApplyBill;
    }



    private void initFieldStatus(){
        Object scene = this.getView().getFormShowParameter().getCustomParam("SCENE");
        AmountEdit transAmtEdit = this.getControl("transamt");
        // transamt is required only when the form was opened with custom parameter SCENE equal to
        // "AUDITFLOW". A missing SCENE makes it optional.
        transAmtEdit.setMustInput(scene != null && scene.equals("AUDITFLOW"));
    }

    /**
     * 重新加载分录：参数开启默认带出时按账户组填充分录，否则新增空行
     */
    private void loadTransDetl(){
        // Reads the "defaultentry" parameter for the header company, so a company must be set.
        // Rows are always deleted first. If the parameter is true, one row is filled per map from
        // loadAcctGroup(true) and the total is recomputed; otherwise one blank row is added.
        DynamicObject org = (DynamicObject)this.getModel().getValue("company");
        boolean isAdd = SysParameterHelp.getFcaParameterBoolean(org.getLong("id"),"defaultentry");
        this.getModel().deleteEntryData("entrys");
        if(isAdd){
            List<Map<String, Object>> transBillDetls = loadAcctGroup(true);
            TmcViewInputHelper.batchFillEntity("entrys", (AbstractFormDataModel) this.getModel(), transBillDetls);
            calApplySumAmt();
        }else {
            this.getView().invokeOperation("newentry");
        }
    }

    /**
     * 获取对应的账户组
     */
    private List<Map<String, Object>> loadAcctGroup(boolean isLoad){
        // Returns an empty list unless company, parentorg and currency are all set. Each map
        // becomes one row with keys subacct, pbankacct, inneracct and acctgrp.
        List<Map<String, Object>> transBillDetls = new ArrayList<>();
        IDataModel  model = getModel();
        String name = model.getDataEntity().getDataEntityType().getName();
        DynamicObject company = (DynamicObject)this.getModel().getValue("company");
        DynamicObject parentOrg = (DynamicObject)this.getModel().getValue("parentorg");
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        if(!EmptyUtil.isEmpty(company) && !EmptyUtil.isEmpty(parentOrg) && !EmptyUtil.isEmpty(currency)){
            QFilter compFilter = new QFilter("company", "in", parentOrg.getPkValue());
            QFilter currFilter = new QFilter("currency", "in", currency.getPkValue());
            QFilter enableFilter = new QFilter("enable", "in", "1");
            //此处查询将bankacct正序排序
            DynamicObject[] acctGroups =  TmcDataServiceHelper.load("fca_acctgroup","accountbank,bankacct,inneracct,currency, company,isdefault,entrys",
                    new QFilter[]{compFilter, currFilter,enableFilter}, "entrys.bankacct asc");
            // First pass: maps each bank account id to the ids of the default groups that contain
            // it. The second pass uses it so an account in a default group is taken only from its
            // default groups.
            HashMap<Long, Set> map = new HashMap<>(16);
            for (DynamicObject acctGroup : acctGroups) {
                long pk = acctGroup.getLong("id");
                if (acctGroup.getBoolean("isdefault")) {
                    DynamicObjectCollection sonGroups = acctGroup.getDynamicObjectCollection("entrys");
                    for (DynamicObject sonGroup : sonGroups) {
                        DynamicObject bankAcct = sonGroup.getDynamicObject("bankacct");
                        if (bankAcct == null) {
                            continue;
                        }
                        // With isLoad, the accounts the second pass skips for this bill are kept out
                        // of the default map too. With isLoad false (the sub account F7) no account
                        // type is skipped.
                        if (isLoad && (("fca_applytransdownbill".equals(name) && "in".equals(bankAcct.getString("accttype")))
                                || ("fca_applytransupbill".equals(name) && "out".equals(bankAcct.getString("accttype"))))) {
                            continue;
                        }
                        // Together, computeIfAbsent and computeIfPresent add this group's id to
                        // the account's set, creating the set on first sight.
                        map.computeIfAbsent(sonGroup.getDynamicObject("bankacct").getLong("id"), k->new HashSet<>());
                        map.computeIfPresent(sonGroup.getDynamicObject("bankacct").getLong("id"), (k,v)->{
                            v.add(pk);
                            return v;
                        });
                    }
                }
            }
            for(DynamicObject acctGroup: acctGroups){
                // Called on each group before its entries' inneracct values are read into the row
                // maps below.
                AcctGroupRelInnerAcctHelper.fillInnerAccounts(acctGroup);
                DynamicObjectCollection sonGroups = acctGroup.getDynamicObjectCollection("entrys");
                for(DynamicObject sonGroup : sonGroups){
                    DynamicObject bankAcct = sonGroup.getDynamicObject("bankacct");
                    if(bankAcct != null) {
                        if (isLoad && (("fca_applytransdownbill".equals(name) && "in".equals(bankAcct.getString("accttype")))
                                || ("fca_applytransupbill".equals(name) && "out".equals(bankAcct.getString("accttype"))))) {
                            continue;
                        }
                        Set<Object> defaultGroupIdSet = map.get(sonGroup.getDynamicObject("bankacct").getLong("id"));
                        // For example, account A in default group G1 and non-default G2 maps to
                        // {G1}, so the G2 row for A is skipped and the G1 row kept. Account B only
                        // in non-default groups has no map entry and is kept from each. Account C
                        // in two default groups yields two rows.
                        if (defaultGroupIdSet != null && !defaultGroupIdSet.isEmpty() && !defaultGroupIdSet.contains(acctGroup.getLong("id"))) {
                            continue;
                        }
                        // Keeps only entries whose bank account belongs to the header company and
                        // is neither closed nor frozen.
                        if(sonGroup.getDynamicObject("bankacct").getLong("company.id") == company.getLong("id")){
                            String acctStatus = sonGroup.getString("bankacct.acctstatus");
                            if(!BankAcctStatusEnum.CLOSED.getValue().equals(acctStatus) && !BankAcctStatusEnum.FREEZE.getValue().equals(acctStatus)){
                                Map<String, Object> dataMap = new HashMap<>(6);
                                dataMap.put("subacct", sonGroup.getLong("bankacct.id"));
                                dataMap.put("pbankacct", acctGroup.getLong("accountbank.id"));
                                dataMap.put("inneracct",sonGroup.getLong("inneracct.id"));
                                dataMap.put("acctgrp", acctGroup.getLong("id"));
                                transBillDetls.add(dataMap);
                            }

                        }

                    }

                }
            }

        }
        return transBillDetls;
    }

    /**
     * 计算转账申请金额合计
     */
    private void calApplySumAmt(){
        // Sums applyamt over all rows, skipping null rows, and writes the total to the header
        // "amount". For example, rows 100 and 250.5 give 350.5, and no rows give 0.
        IDataModel model = this.getModel();
        DynamicObjectCollection entityList = model.getEntryEntity("entrys");
        BigDecimal transApplySumAmt = entityList.stream().filter(Objects::nonNull)
                .map(o -> o.getBigDecimal("applyamt"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        model.setValue("amount",transApplySumAmt);
    }

    /**
     * Resolves a row after its sub account changes. Groups are searched by containing account,
     * header currency, enabled flag and, when set, parent org. A cleared sub account leaves the
     * row as it is.
     */
    private void subAcctChange(Object propValue, int rowIndex){
        if(!EmptyUtil.isEmpty(propValue)){
            DynamicObject subAcct = (DynamicObject)propValue;
            DynamicObject parentOrg = (DynamicObject)this.getModel().getValue("parentorg");
            List<QFilter> qFilterList = new ArrayList(16);
            qFilterList.add(new QFilter("entrys.bankacct.id", "=", subAcct.getLong("id")));
            qFilterList.add(new QFilter("currency.id", "=", this.getModel().getDataEntity().getLong("currency.id")));
            qFilterList.add(new QFilter("enable", "in", "1"));
            if(parentOrg != null){
                qFilterList.add(new QFilter("company","=", parentOrg.getPkValue()));
            }
            DynamicObject[] acctGroups = BusinessDataServiceHelper.load("fca_acctgroup", "accountbank, bankacct, inneracct, company, currency", qFilterList.toArray(new QFilter[0]));
            // Only exactly one matching group updates the row. With zero or several matches, the
            // row's group, parent bank account and inner account are left unchanged.
            if (acctGroups.length == 1) {
                this.getModel().setValue("inneracct",null,rowIndex);
                this.getModel().setValue("pbankacct",null,rowIndex);
                DynamicObject acctGroup = acctGroups[0];
                if (acctGroup.getDynamicObject("accountbank") != null) {
                    //母账户更新为查询到的
                    this.getModel().setValue("pbankacct", acctGroup.getDynamicObject("accountbank").getLong("id"), rowIndex);
                }

                DynamicObject acctGroupCompany = acctGroup.getDynamicObject("company");
                // The group's own currency is used for the inner-account check. It equals the
                // header currency because of the filter above.
                DynamicObject currency = acctGroup.getDynamicObject("currency");
                if (acctGroupCompany != null && currency != null) {
                    //收款账户的内部账户更新，拿收款的子账户和查询到的账户组的公司去查询账户映射表的内部账户
                    Set<Object> bankAccountIds = new HashSet<>(1);
                    bankAccountIds.add(subAcct.getPkValue());
                    Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);
                    // Without a mapping under the group's company, inneracct stays null from the
                    // clear above.
                    if(orgInnerAccountMap.containsKey(acctGroupCompany.getPkValue())) {
                        DynamicObject innerAccount = orgInnerAccountMap.get(acctGroupCompany.getPkValue()).get(subAcct.getPkValue());
                        if(innerAccount != null){
                            DynamicObjectCollection currencies = innerAccount.getDynamicObjectCollection("currency");
                            List<Object> currencyIdList = currencies.stream().map(c -> c.get("fbasedataid_id")).collect(Collectors.toList());
                            if(!currencyIdList.contains(currency.getPkValue())){
                                innerAccount = null;
                            }
                        }
                        this.getModel().setValue("inneracct", innerAccount, rowIndex);
                    }
                }

                // The group id is written last, after the accounts derived from it.
                this.getModel().setValue("acctgrp", acctGroup.getLong("id"), rowIndex);
            }

        }
    }

    /**
     * 草稿状态的单据加载时，按母账户资金组织和币种重新带出各分录子账户对应的内部账户
     */
    private void setSubInnerAcctOnLoad() {
        // Only bills whose billstatus equals the SAVE status are refreshed. Other bills keep the
        // inner accounts they were stored with.
        if (BillStatusEnum.SAVE.getValue().equals(getModel().getValue("billstatus"))) {
            DynamicObjectCollection entries = getModel().getEntryEntity("entrys");
            Set<Object> bankAccountIds = entries.stream().filter(d -> d.get("subacct") != null)
                    .map(r -> r.getDynamicObject("subacct").getPkValue())
                    .collect(Collectors.toSet());
            DynamicObject parentOrg = (DynamicObject)this.getModel().getValue("parentorg");
            DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
            // One lookup covers every row's sub account. Rows are then resolved under the header
            // parentorg, whereas row-level changes use the group's company.
            Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);
            // The writes run between beginInit and endInit, so they are treated as initialization.
            // updateView then pushes the new cells to the grid.
            getModel().beginInit();
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject subAcct = (DynamicObject) getModel().getValue("subacct", i);
                if (currency != null && subAcct != null && parentOrg != null
                        && orgInnerAccountMap.containsKey(parentOrg.getPkValue())) {
                    DynamicObject innerAccount = orgInnerAccountMap.get(parentOrg.getPkValue()).get(subAcct.getPkValue());
                    if(innerAccount != null){
                        DynamicObjectCollection currencies = innerAccount.getDynamicObjectCollection("currency");
                        List<Object> currencyIdList = currencies.stream().map(c -> c.get("fbasedataid_id")).collect(Collectors.toList());
                        if(!currencyIdList.contains(currency.getPkValue())){
                            innerAccount = null;
                        }
                    }
                    this.getModel().setValue("inneracct", innerAccount, i);
                } else {
                    // A row missing currency, sub account or parent org, or one whose parent org
                    // has no mapping, gets its inner account cleared.
                    this.getModel().setValue("inneracct", null, i);
                }

            }
            getModel().endInit();
            this.getView().updateView("entrys");
        }

    }
    /**
     * 显示确认框
     *
     * @param key         弹出框的类型 key
     */
    private void showChangeConfirmDialog(String key) {
        //创建一个确认框监听
        ConfirmCallBackListener listener = new ConfirmCallBackListener(key, this);
        // The key is both the listener's callback id and the page-cache key. confirmCallBack uses
        // it to find which field's pending new and old values to apply or restore.
        this.getView().showConfirm(new FcaBizResource().getTipConfirm(), MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
    }


    /**
     * In the "AUDITFLOW" scene, applyamt becomes required and each row's transfer amount is
     * prefilled from its apply amount when it is missing or zero.
     */
    private void loadFields() {
        Object scene = this.getView().getFormShowParameter().getCustomParam("SCENE");
        DynamicObject appTransBill = this.getModel().getDataEntity();
        if ("AUDITFLOW".equals(scene)) {
            AmountEdit amtControl = this.getControl("applyamt");
            amtControl.setMustInput(true);
            DynamicObjectCollection entrys = appTransBill.getDynamicObjectCollection("entrys");
            int len = entrys.size();

            for (int i = 0; i < len; ++i) {
                BigDecimal transAmt = entrys.get(i).getBigDecimal("transamt");
                // For example, applyamt 500 with transamt 0 or empty sets transamt to 500. A row
                // already holding transamt 300 keeps it.
                if (null == transAmt || transAmt.compareTo(Constants.ZERO) == 0) {
                    this.getModel().setValue("transamt", entrys.get(i).getBigDecimal("applyamt"), i);
                }
            }


        }
    }
}
