/*
 * Runs the edit form for a fund transfer bill that moves money between a parent bank account and
 * the sub-accounts listed on an account group. It branches on whether the entity is
 * fca_transupbill or fca_transdownbill. Registration installs F7 filters and an account-group
 * select hook. New, imported and bound data are then filled with the default group, bank location
 * details, pay channels, transferable amounts and totals, and later field edits reach the same
 * helpers through propertyChanged. Toolbar clicks check the bill state and open dialogs, and the
 * close or confirm callbacks of those dialogs run the actual operations. Changing the group is two
 * steps: the new and old keys go into the page cache and a confirmation is shown, then
 * confirmCallBack either applies the new group or restores the old one.
 */
package kd.tmc.fca.formplugin.transbill;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.bean.BizBalanceModelBean;
import kd.tmc.fbp.common.enums.AcctClassifyEnum;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.property.FcaTransBillProp;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.model.BalanceModelService;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayChanEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.enums.FcaTransSourceTypeEnum;
import kd.tmc.fca.common.helper.AcctGroupRelInnerAcctHelper;
import kd.tmc.fca.common.helper.AmtCalcHelper;
import kd.tmc.fca.common.helper.AmtValidateHelper;
import kd.tmc.fca.common.helper.SystemParameterHelper;
import kd.tmc.fca.common.util.SysParameterHelp;

/**
 * @Description: 网银划拨
 */
public class TransBillEdit extends AbstractBillPlugIn {
    private static Log logger = LogFactory.getLog(TransBillEdit.class);
    /**
     * Serves three roles: the page-cache key for the newly picked account group id, the
     * close-callback action of the group F7, and the confirm-dialog callback id. closedCallBack
     * and confirmCallBack both branch on it.
     */
    public static final String CHANGE_ACCTGROUP_CALLBACK = "CHANGE_ACCTGROUP_CALLBACK";
    /**
     * Page-cache key for the group id held before the pick. A No answer writes this value back,
     * and it is an empty string when the bill had no group.
     */
    public static final String CHANGE_ACCTGROUP_CALLBACK_OLD = "CHANGE_ACCTGROUP_CALLBACK_OLD";
    /**
     * Action id of the discard-reason dialog. On close, the reason and the selected grid rows are
     * passed to the discarddetail operation.
     */
    public static final String DISCARD_PAY_CALLBACK = "DISCARD_PAY_CALLBACK";
    /**
     * Action id of the pay-date dialog opened before barpayconfirm. The date it returns becomes
     * the paydate variable of that operation.
     */
    public static final String PAY_CALLBACK = "PAY_CALLBACK";
    /**
     * Parameter name read for each company by enableBankAcct. It decides whether the parent bank
     * account field can be picked directly.
     */
    public static final String ISUNACCTGROUP = "isunacctgroup";
    /**
     * Toolbar keys kept visible for a saved bill that already has an id. handleTbmainButton hides
     * every other key of FcaTransBillProp.TBMAIN_AUTH_BUTTONS, and the next four arrays do the
     * same for submitted, audited, paying and paid bills.
     */
    private static final String[] savedButtons = new String[]{
            "bar_refresh",
            "bar_save",
            "bar_del",
            "bardiscard",
            "bar_submit",
            "barcopy",
            "barcheck",
            "tblchecksource"
    };
    private static final String[] submittedButtons = new String[]{
            "bar_refresh",
            "bar_unsubmit",
            "bar_audit",
            "barcopy",
            "barcheck",
            "tblchecksource"
    };
    private static final String[] auditedButtons = new String[]{
            "bar_refresh",
            "bar_unaudit",
            "barpay",
            "barpaybei",
            "barpayconfirm",
            "barchange",
            "barchangepaytype",
            "bardiscarddetail",
            "barcheck",
            "tblchecksource"
    };
    private static final String[] payingButtons = new String[]{
            "bar_refresh",
            "barcopy",
            "barcheck",
            "tblchecksource"
    };
    private static final String[] payedButtons = new String[]{
            "bar_refresh",
            "bar_refresh",
            "barpaycancel",
            "barcopy",
            "barcheck",
            "tblchecksource",
            "tblcheckbak"
    };
    /**
     * Voucher toolbar keys. handleBtnShow shows them only for the status codes it lists and hides
     * them for every other status.
     */
    private static final String[] voucherButtons = new String[]{"generatevoucher", "deletevoucher", "previewvoucher"};

    /**
     * Registers every F7 filter and the group select hook once per form. Each filter lambda reads
     * the model when its F7 opens, so it sees the values current at that moment. When a needed
     * field is empty, the lambda shows a tip, cancels the open and returns no filter.
     */
    @Override
    public void registerListener(EventObject e) {
        // The company F7 registered next is limited to getAuthAcctGroupList: companies the user is
        // authorized for that own at least one enabled account group.
        super.registerListener(e);
        // 资金组织
        TmcViewInputHelper.addF7Filter(this.getView(), "company",
                evt -> new QFilter("id", "in", getAuthAcctGroupList()));
        // 设置账户组F7过滤
        TmcViewInputHelper.addF7Filter(this.getView(), "acctgrpid",
                evt -> {
                    // The group F7 cannot open until a company is set. When it opens, it gets the
                    // CHANGE_ACCTGROUP_CALLBACK close callback so closedCallBack can ask for
                    // confirmation, and it lists only the groups of the chosen company.
                    DynamicObject company = (DynamicObject)getModel().getValue("company");
                    if (company == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择资金组织。",
                                "TransBillEdit_32", "tmc-fca-formplugin"));
                        evt.setCancel(true);
                        return null;
                    }
                    // 赋值关闭回调方法到账户组的F7字段
                    evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, CHANGE_ACCTGROUP_CALLBACK));
                    return new QFilter("company", "=", company.getLong("id"));
                });
        // 账户组更改前处理
        DynamicObject accountGroup = (DynamicObject) this.getModel().getValue("acctgrpid");
        BasedataEdit accountGroupF7 =  getView().getControl("acctgrpid");
        // This hook and the F7 close callback lead to the same steps: both ids are cached and the
        // confirmation is shown. The model value is not changed here, because confirmCallBack
        // applies it only after a Yes.
        accountGroupF7.addAfterF7SelectListener(afterF7SelectEvent -> {
            Object returnData = afterF7SelectEvent.getInputValue();
            // 此时值还么变
            String pk = accountGroup == null ? "" : accountGroup.getPkValue().toString();
            // 加入变更确认弹框和更新方法
            boolean isChange = returnData != null && !Objects.equals(returnData.toString(), pk);
            if (isChange) {
                // 缓存新旧账户组
                getPageCache().put(CHANGE_ACCTGROUP_CALLBACK, returnData.toString());
                getPageCache().put(CHANGE_ACCTGROUP_CALLBACK_OLD, pk);
                showChangeConfirmDialog(CHANGE_ACCTGROUP_CALLBACK);
            }
        });
        // 开户银行和母账户银行行账号
        if (this.enableBankAcct()) {
            // The field is unlocked only when the company's isunacctgroup parameter is on.
            // Otherwise it stays disabled, and propertyChanged copies it from the chosen account
            // group.
            this.getView().setEnable(true, "accountbank");
            TmcViewInputHelper.addF7Filter(this.getView(), "accountbank", evt -> {
                DynamicObject company = (DynamicObject) this.getModel().getValue("company");
                DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
                // Company and currency are both needed because getAcctBankIds filters by owning
                // organization and currency. An empty id list makes the F7 offer nothing.
                if (company != null && currency != null) {
                    return new QFilter("id", "in", getAcctBankIds(company, currency));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写资金组织、币种。", "TransBillEdit_25", "tmc-fca-formplugin"));
                    evt.setCancel(true);
                    return null;
                }
            });
        } else {
            this.getView().setEnable(false, "accountbank");
        }

        // 分录子账户
        TmcViewInputHelper.addF7Filter(this.getView(), "subacct", evt -> {
            // The sub-account F7 needs the company, the parent bank account and the group. It
            // offers only the bank accounts referenced by the group's entry rows.
            DynamicObject acctGroup = (DynamicObject) this.getModel().getValue("acctgrpid");
            DynamicObject company = (DynamicObject) this.getModel().getValue("company");
            DynamicObject bankAcct = (DynamicObject) this.getModel().getValue("accountbank");
            if (company != null && bankAcct != null && acctGroup != null) {
                ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
                String sourceType = (String) this.getModel().getValue("sourcetype");
                // Several sub-accounts can be picked at once only for manual and auto-transfer
                // sources. Every other source type picks one per row.
                boolean isMultiSelect = FcaTransSourceTypeEnum.MANUAL.getValue().equals(sourceType) || FcaTransSourceTypeEnum.AUTOTRAN.getValue().equals(sourceType);
                showParameter.setMultiSelect(isMultiSelect);
                List<DynamicObject> subAcctList = acctGroup.getDynamicObjectCollection("entrys")
                        .stream()
                        .map(dynamicObject -> (DynamicObject)dynamicObject.get("bankacct"))
                        .collect(Collectors.toList());
                // If the group has no entries, the id filter is empty and no account is offered.
                if (subAcctList.isEmpty()) {
                    return new QFilter("id", "in", subAcctList);
                }
                // Group rows whose bankacct reference is null are dropped before their ids go into
                // the filter. Closed and frozen accounts are then excluded as well.
                QFilter bankAcctIdFilter = new QFilter(
                        "id",
                        "in",
                        subAcctList.stream()
                                .filter(Objects::nonNull)
                                .map(dynamicObject -> dynamicObject.get("id"))
                                .collect(Collectors.toList())
                );
                // 排除已销户和冻结的账户
                bankAcctIdFilter.and(new QFilter("acctstatus", "not in", new String[]{BankAcctStatusEnum.CLOSED.getValue(), BankAcctStatusEnum.FREEZE.getValue()}));
                return bankAcctIdFilter;
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请填写以下信息后再录入明细：母账户资金组织，母子账户组，母账户银行账号。", "TransBillEdit_0", "tmc-fca-formplugin"));
                evt.setCancel(true);
                return null;
            }
        });
        // 内部账户 子账户资金组织是内部单位，账户分类只能是内部账户
        TmcViewInputHelper.addF7Filter(this.getView(), "inneracct",  evt -> {
            // Inner accounts depend on the row's sub-account company, so the F7 refuses to open
            // without it. Candidates must belong to that company, match the bill currency and pass
            // getAccountFilter.
            if (Objects.isNull(this.getModel().getValue("subacct_company"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“子账户资金组织“。", "TransBillEdit_26", "tmc-fca-formplugin"));
                evt.setCancel(true);
                return null;
            }
            // 子账户资金组织为当前单据选中子账户的资金组织
            QFilter companyFilter = new QFilter("company", "=", ((DynamicObject)this.getModel().getValue("subacct_company")).getPkValue());
            // 币别相同
            QFilter cnyFilter = new QFilter("currency.fbasedataid.id","=",((DynamicObject)this.getModel().getValue("currency")).getPkValue());
            QFilter innerAccQFilter = new QFilter("finorgtype", "=", "1");
            companyFilter.and(innerAccQFilter).and(cnyFilter).and(getAccountFilter());
            // When the header company is set, banks are further limited to the financial-org
            // records of type "1" linked to that company. If there are none, the bank condition is
            // left off rather than narrowing the list to nothing.
            DynamicObject company = (DynamicObject)this.getModel().getValue("company");
            if (company != null) {
                QFilter typeFilter = new QFilter("finorgtype.type", "=", "1");
                QFilter orgFilter = new QFilter("org.id", "=", company.getPkValue());
                DynamicObjectCollection bdFinorginfo = QueryServiceHelper.query("bd_finorginfo", "id", new QFilter[]{typeFilter.and(orgFilter)});
                if (bdFinorginfo.isEmpty()) {
                    return companyFilter;
                }
                List<Long> bds = bdFinorginfo.stream().map(finOrg -> finOrg.getLong("id")).collect(Collectors.toList());
                companyFilter.and(new QFilter("bank", "in", bds));
            }
            return companyFilter;
        });
    }

    /**
     * For a new bill, the parent bank field is locked unless enableBankAcct allows editing. With a
     * company already defaulted, the first enabled group is filled with its bank and currency, and
     * the business date is derived from the creation time when empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 新增
        DynamicObject org = (DynamicObject)this.getModel().getValue("company");
        // The field is disabled first and enabled again only when the parameter allows it, so its
        // state is set explicitly whatever the layout said. afterBindData repeats the same pair.
        this.getView().setEnable(false, "accountbank");
        if (this.enableBankAcct()) {
            this.getView().setEnable(true, "accountbank");
        }
        if (org != null) {
            // 初始化账户组、银行账户和币种
            this.initAcctGroupAndBankAndCur();
            // 业务日期默认取创建日期
            if (null == this.getModel().getValue("transbilldate")) {
                this.filltranbillDate();
            }
        }
    }

    /**
     * Completes imported rows directly on the entry objects, without the model setters. Each row
     * with a sub-account gets that sub-account's company. When the sub-account's bank is found in
     * bd_finorginfo, the row also gets the receiving country id, province and city.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entrys");
        // 主子账户资金组织和收款方国家地区
        if (EmptyUtil.isNoEmpty(entryEntity)) {
            // 子账户银行id
            Set<Object> bankIdSet = entryEntity.stream()
                    .map(o -> {
                        // Rows without a sub-account or bank add 0 to the id set, so a single
                        // bd_finorginfo query covers all rows.
                        DynamicObject subAcct = o.getDynamicObject("subacct");
                        if (EmptyUtil.isNoEmpty(subAcct)) {
                            DynamicObject bank = subAcct.getDynamicObject("bank");
                            if (EmptyUtil.isNoEmpty(bank)) {
                                return bank.getPkValue();
                            }
                        }
                        return 0;
                    }).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(bankIdSet)) {
                DynamicObjectCollection bankIdDos = QueryServiceHelper.query("bd_finorginfo", "id,bebank.id beBankId,bebank.country.id countryid,bebank.provincetxt,bebank.citytxt", new QFilter[]{new QFilter("id", "in", bankIdSet)});
                // Keyed by finorginfo id and looked up below with each sub-account's bank primary
                // key. Rows whose bank is not found keep their current location fields.
                Map<Long, DynamicObject> idMapBank = bankIdDos.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
                if (EmptyUtil.isNoEmpty(idMapBank)) {
                    for (DynamicObject entry : entryEntity) {
                        DynamicObject subAcct = entry.getDynamicObject("subacct");
                        if (EmptyUtil.isNoEmpty(subAcct)) {
                            // These writes go straight to the entry object rather than through
                            // setValue, as the import flow populates the rows itself.
                            entry.set("subacct_company", subAcct.getDynamicObject("company"));
                            DynamicObject bank = subAcct.getDynamicObject("bank");
                            if (EmptyUtil.isNoEmpty(bank)) {
                                DynamicObject bankDo = idMapBank.get(bank.getPkValue());
                                if (EmptyUtil.isNoEmpty(bankDo)) {
                                    entry.set("entrycountry_id", bankDo.getLong("countryid"));
                                    entry.set("entryprovince", bankDo.get("bebank.provincetxt"));
                                    entry.set("entrycity", bankDo.get("bebank.citytxt"));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the refresh chain after binding and then restores the dirty flag captured first.
     * Without that, the values these helpers write would make a bill that was only opened look
     * changed.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean isChanged = this.getModel().getDataChanged();
        this.handleSourceType();
        this.handleTbmainButton();
        this.setEntrySumAmount();
        this.handleBtnShow();
        this.calcRefTransAmts();
        this.calcTotalAmtAndCount();

        Object billstatus = this.getModel().getValue("billstatus");
        // Bank location details are recomputed only while the bill can still be edited (saved or
        // submitted), or when isBotpNew reports a bill coming from a non-manual source without a
        // primary key.
        if (this.isBotpNew() || BillStatusEnum.SAVE.getValue().equals(billstatus) || BillStatusEnum.SUBMIT.getValue().equals(billstatus)) {
            DynamicObject accountBank = (DynamicObject)this.getModel().getValue("accountbank");
            if (accountBank != null) {
                // 初始化银行信息和收款方信息
                this.initBankInfo(accountBank.getDynamicObject("bank"), "", 0);
            }
            // 单据上收款方国家、省份城市
            this.setEntryRecBankInfo();
        }

        // Only the down-transfer form shows the usable balance of the parent account, so only that
        // form queries it.
        String formId = this.getModel().getDataEntity().getDataEntityType().getName();
        if ("fca_transdownbill".equals(formId)) {
            // 更新可用余额
            updateBalance();
        }
        this.getView().setEnable(false, "accountbank");
        if (this.enableBankAcct()) {
            this.getView().setEnable(true, "accountbank");
        }
        this.getModel().setDataChanged(isChanged);
    }

    /**
     * After an operation, rebuilds the row-control rules, refreshes the bill when the operation
     * changed its state, and recomputes the toolbar and voucher buttons.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String opKey = afterDoOperationEventArgs.getOperateKey();
        super.afterDoOperation(afterDoOperationEventArgs);
        this.handleSourceType();
        // Operation and toolbar keys after which the main toolbar is rebuilt. Most of them also
        // trigger a reload below. Only the key set is used; the null values carry nothing.
        Map<String, Void> refButtons = new HashMap();
        refButtons.put("barpayconfirm", null);
        refButtons.put("paycancel", null);
        refButtons.put("barpaybei", null);
        refButtons.put("discard", null);
        refButtons.put("discarddetail", null);
        refButtons.put("bar_submit", null);
        refButtons.put("bar_unsubmit", null);
        refButtons.put("unsubmit", null);
        refButtons.put("bar_audit", null);
        refButtons.put("bar_unaudit", null);
        refButtons.put("unaudit", null);
        refButtons.put("bardiscarddetail", null);
        refButtons.put("save", null);
        refButtons.put("audit", null);
        refButtons.put("submit", null);
        // A listed operation whose validation succeeded reloads the bill through refresh. Save and
        // submit are excluded from the reload but still rebuild the toolbar.
        if (refButtons.containsKey(opKey) && afterDoOperationEventArgs.getOperationResult().getValidateResult().isSuccess() && !"save".equals(opKey) && !"submit".equals(opKey)) {
            this.getView().invokeOperation("refresh");
        }

        if (refButtons.containsKey(opKey)) {
            this.handleTbmainButton();
        }
        // Voucher buttons are re-evaluated after every operation, not only the listed ones.
        this.handleBtnShow();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Routes field changes. The parent bank account refreshes bank details, pay channels and,
        // on the down form, the balance. Sub-account, pay channel, group and inner account each
        // have their own branch. transamt and state only recompute the totals.
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if ("accountbank".equals(propName)) {
            this.updateAcctBank();
            // 修改支付渠道
            this.initPayChannel();
            String formId = this.getModel().getDataEntity().getDataEntityType().getName();
            if ("fca_transdownbill".equals(formId)) {
                // 更新可用余额
                updateBalance();
            }
        } else if (!"transamt".equals(propName) && !"state".equals(propName)) {
            if ("subacct".equals(propName)) {
                // Only changeSet[0] is read, so the row index and new value come from the first
                // change in the set.
                Object newValue = changeSet[0].getNewValue();
                int currentIndex = changeSet[0].getRowIndex();
                if (newValue != null) {
                    // subacct_company is written before calcRefTransAmt because the up-form
                    // calculation reads the row's sub-account company. initPayChannel runs
                    // afterwards so the row's channel follows the new sub-account's bank interface
                    // flag.
                    DynamicObject newSubAcct = (DynamicObject)newValue;
                    // 更新子账户资金组织
                    this.getModel().setValue("subacct_company", newSubAcct.getDynamicObject("company").getPkValue(), currentIndex);
                    // 更新收款方信息
                    this.initBankInfo(newSubAcct.getDynamicObject("bank"), "entry", currentIndex);
                } else {
                    this.getModel().setValue("subacct_company", null, currentIndex);
                    // 更新收款方信息
                    this.initBankInfo(null, "entry", currentIndex);
                }
                // 更新可划拨金额
                this.calcRefTransAmt(currentIndex);
                // 修改支付渠道
                this.initPayChannel();
            } else if ("paychanel".equals(propName)) {
                // 支付渠道修改时，同步到其他未作废且非银企直联的明细
                this.updatePayChannel(changeSet[0]);
            } else if ("acctgrpid".equals(propName)) {
                // A cleared group empties the detail rows and then clears the parent bank account
                // and currency. A new group copies its own parent bank account and currency into
                // the header.
                DynamicObject acctGroup = (DynamicObject)changeSet[0].getNewValue();
                if (acctGroup == null) {
                    this.clearEntry();
                    this.getModel().setValue("accountbank", null);
                    this.getModel().setValue("currency", null);
                } else {
                    this.getModel().setValue("accountbank", acctGroup.get("accountbank"));
                    this.getModel().setValue("currency", acctGroup.get("currency"));
                }
            } else if ("inneracct".equals(propName)){
                // 内部账户变更时同步内部账户银行
                Object newValue = changeSet[0].getNewValue();
                // The inner account bank on the same row is set to the same object as the inner
                // account.
                this.getModel().setValue("inneracctbank", newValue, changeSet[0].getRowIndex());
            }
        } else {
            // Only transamt and state changes arrive here, and both affect the totals.
            this.calcTotalAmtAndCount();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Handles items that need no prior check. The key is lower-cased with an English locale
        // before matching, so case differences in item keys do not matter.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "tracebankupbill":
            case "tracebankdownbill":
                // 单据追溯
                this.traceBankbill(key);
                break;
            case "barchangepaytype2":
                this.changepay();
                break;
            case "barpaycancel":
                this.cancelPay();
                break;
            case "transdetailbill":
                this.transDetailBill();
                break;
        }
    }

    /**
     * Guards toolbar items before their operations run. A cancelled event stops the click. The
     * pay-confirm and discard-detail branches open a dialog instead, and its close callback runs
     * the operation.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        Object billStatus = this.getModel().getValue("billstatus");
        if (StringUtils.equals(itemKey, "barpayconfirm")) {
            // Confirming payment requires an audited bill, whatever the source type.
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("单据状态必须为已审核才能确认付款。", "TransBillEdit_30", "tmc-fca-formplugin"));
                evt.setCancel(true);
                return;
            }

            // 付款被动、收款主动来源的单据直接确认付款，其余先弹出付款日期
            Object sourceType = this.getModel().getValue("sourcetype");
            // Sources other than pay-passive and receive-initiative open fca_transpaydlg modally
            // with an empty paydate. The chosen date comes back through PAY_CALLBACK in
            // closedCallBack.
            if (!FcaTransSourceTypeEnum.PAYPASSIVE.getValue().equals(sourceType) && !FcaTransSourceTypeEnum.RECINITIATIVE.getValue().equals(sourceType)) {
                FormShowParameter para = new FormShowParameter();
                para.setFormId("fca_transpaydlg");
                para.setCloseCallBack(new CloseCallBack(this, PAY_CALLBACK));
                para.getOpenStyle().setShowType(ShowType.Modal);
                para.setCustomParam("paydate", null);
                this.getView().showForm(para);
            } else {
                this.getView().invokeOperation("barpayconfirm");
            }

        } else if (StringUtils.equals(itemKey, "bardiscarddetail")) {
            // When matching is by header, the header match flag must be "0", the value the message
            // calls unmatched. When it is not by header, the per-row checks below apply.
            String matchFlag = (String)this.getModel().getValue("matchflag");
            boolean isMatchByHead = (Boolean)this.getModel().getValue("ismatchbyhead");
            if (isMatchByHead && !"0".equalsIgnoreCase(matchFlag)) {
                this.getView().showErrorNotification(ResManager.loadKDString("匹配标识为“未匹配”才能作废。", "TransBillEdit_27", "tmc-fca-formplugin"));
                evt.setCancel(true);
            } else {
                // At least one grid row must be selected, and checkChgOrDiscard must pass (audited
                // and not in a pay-channel change) before the rows are examined.
                int[] selectRows = ((EntryGrid)this.getControl("entrys")).getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择划拨明细，再作废支付明细。", "TransBillEdit_2", "tmc-fca-formplugin"));
                    evt.setCancel(true);
                } else {
                    boolean flag = this.checkChgOrDiscard(ResManager.loadKDString("作废支付明细", "TransBillEdit_3", "tmc-fca-formplugin"));
                    if (!flag) {
                        evt.setCancel(true);
                    } else {
                        // The selected indexes go into a map so each entry's position can be
                        // tested in one pass over the collection.
                        Map<Integer, Integer> selectRowMap = new HashMap(selectRows.length);
                        for (int row : selectRows) {
                            selectRowMap.put(row, null);
                        }
                        DynamicObjectCollection entries = this.getModel().getEntryEntity("entrys");
                        int index = 0;
                        // index++ is post-increment, so inside the checks index is the 1-based row
                        // number: selecting grid row 2 reports the 3rd detail. Each selected row
                        // must not be discarded or deleted, must have pay status INIT or PAYFAIL,
                        // and must have entry match flag "0". The first failure cancels the click.
                        for (DynamicObject entry : entries) {
                            if (!selectRowMap.containsKey(index++)) {
                                continue;
                            }
                            String payStatus = entry.getString("paystatus");
                            String state = entry.getString("state");
                            if (FcaTransDetailStatusEnum.DISCARD.getValue().equals(state)
                                    || FcaTransDetailStatusEnum.DELETE.getValue().equals(state)) {
                                this.getView().showErrorNotification(String.format(ResManager.loadKDString("您选择的第%1$d条划拨明细已经%2$s，无法作废该条明细。", "TransBillEdit_4", "tmc-fca-formplugin"), index, FcaTransDetailStatusEnum.getName(state)));
                                evt.setCancel(true);
                                return;
                            }
                            if (!FcaTransPayStatusEnum.INIT.getValue().equals(payStatus)
                                    && !FcaTransPayStatusEnum.PAYFAIL.getValue().equals(payStatus)) {
                                this.getView().showErrorNotification(String.format(ResManager.loadKDString("您选择的第%1$d条划拨付款状态不为交易失败或准备提交，不能作废明细。", "TransBillEdit_6", "tmc-fca-formplugin"), index));
                                evt.setCancel(true);
                                return;
                            }
                            if (!"0".equals(entry.getString("entrymatchflag"))) {
                                this.getView().showErrorNotification(String.format(ResManager.loadKDString("您选择的第%1$d条明细匹配标识不为未匹配，不能作废明细。", "TransBillEdit_31", "tmc-fca-formplugin"), index));
                                evt.setCancel(true);
                                return;
                            }

                        }
                        // The reason dialog opens only when every selected row passed.
                        // DISCARD_PAY_CALLBACK then runs discarddetail on the same selection.
                        FormShowParameter para = new FormShowParameter();
                        para.setFormId("fca_transdiscarddlg");
                        para.setCloseCallBack(new CloseCallBack(this, DISCARD_PAY_CALLBACK));
                        para.getOpenStyle().setShowType(ShowType.Modal);
                        this.getView().showForm(para);
                    }
                }
            }
        } else if ("barchangepaytype2".equals(itemKey)) {
            // The changepaychannel operation runs on the saved bill by primary key before the
            // click goes on. A failed result cancels the item, so the itemClick change form does
            // not open.
            OperationResult operationResult = TmcOperateServiceHelper.execOperate("changepaychannel", this.getModel().getDataEntity().getDataEntityType().getName(), new Object[]{this.getModel().getDataEntity().getPkValue()}, OperateOption.create());
            if (!operationResult.isSuccess()) {
                evt.setCancel(true);
            }
        } else if ("bardiscard".equals(itemKey)) {
            // Discarding the whole bill requires the header match flag "0", with no row checks.
            String matchFlag = (String)this.getModel().getValue("matchflag");
            if (!"0".equalsIgnoreCase(matchFlag)) {
                this.getView().showErrorNotification(ResManager.loadKDString("匹配标识为“未匹配”才能作废。", "TransBillEdit_27", "tmc-fca-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Intercepts row operations. Adding a row needs a parent bank account, and deleting rows is
     * cancelled when deleteEntry rejects the selection.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String opKey = operate.getOperateKey();
        if (StringUtils.equals(opKey, "newentry")) {
            Object bankAcct = this.getModel().getValue("accountbank");
            if (bankAcct == null) {
                this.getView().showTipNotification(ResManager.loadKDString("在添加明细前，请先录入母账户银行账号。", "TransBillEdit_11", "tmc-fca-formplugin"));
                args.setCancel(true);
            }
        } else if (StringUtils.equals(opKey, "deleteentry")) {
            EntryGrid entry = this.getControl("entrys");
            int[] rows = entry.getSelectRows();
            boolean flag = this.deleteEntry(rows);
            if (!flag) {
                args.setCancel(true);
            }
        }

    }

    /**
     * 校验单据已审核且不在变更支付渠道流程中
     */
    private boolean checkChgOrDiscard(String title) {
        // title is placed into both error texts, so one check serves every action that needs an
        // audited bill outside a pay-channel change.
        Object billStatus = this.getModel().getValue("billstatus");
        if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("只有已审核的单据才能%s。", "TransBillEdit_12", "tmc-fca-formplugin"), title));
            return false;
        } else {
            boolean ischangepaych = (Boolean)this.getModel().getValue("ischangepaych");
            if (ischangepaych) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("该单据正在变更支付渠道流程中，无法%s。", "TransBillEdit_13", "tmc-fca-formplugin"), title));
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Removed rows can change both the total amount and the count.
        logger.info("TransBillEdit afterDeleteRow begin.............");
        this.calcTotalAmtAndCount();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // A new row first gets its pay channel, and on the down form also its default pay status
        // and state, before the totals are counted.
        logger.info("TransBillEdit afterAddRow begin.............");
        this.initPayChannel();
        this.calcTotalAmtAndCount();
    }

    /**
     * Dispatches Yes/No answers by callback id. A Yes applies a pending group change or runs the
     * unaudit, unsubmit or paycancel operation. A No restores the previous group.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            if (CHANGE_ACCTGROUP_CALLBACK.equals(callBackId)) {
                // 账户组更改
                String pk = this.getPageCache().get(CHANGE_ACCTGROUP_CALLBACK);
                // Both cache entries are needed only until the answer arrives, so they are removed
                // as soon as it does.
                this.getPageCache().remove(CHANGE_ACCTGROUP_CALLBACK);
                this.getPageCache().remove(CHANGE_ACCTGROUP_CALLBACK_OLD);
                // 赋值修改的账户组
                this.getModel().setValue("acctgrpid", pk);
                // 清除当前的明细
                this.clearEntry();
                // 重新附带一下账户组的银行和币种的赋值
                DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("acctgrpid");
                // If the model holds no group after the assignment, bank and currency are cleared
                // and the bank details are not refreshed.
                if (dynamicObject == null) {
                    this.getModel().setValue("accountbank", null);
                    this.getModel().setValue("currency", null);
                    return;
                }
                this.getModel().setValue("accountbank", dynamicObject.get("accountbank"));
                this.getModel().setValue("currency", dynamicObject.get("currency"));
                this.updateAcctBank();
            } else if ("bar_unaudit".equals(callBackId)) {
                // Both barpaycancel and CONFIRM_CANCELPAY_CALLBACK lead to paycancel. The second
                // id is the one cancelPay attaches to its prompt.
                this.getView().invokeOperation("unaudit");
            } else if ("bar_unsubmit".equals(callBackId)) {
                this.getView().invokeOperation("unsubmit");
            } else if ("barpaycancel".equals(callBackId)) {
                this.getView().invokeOperation("paycancel");
            } else if ("CONFIRM_CANCELPAY_CALLBACK".equals(callBackId)) {
                this.getView().invokeOperation("paycancel");
            }
        } else if (CHANGE_ACCTGROUP_CALLBACK.equals(callBackId)) {
            // A No answer writes back the old group id, an empty string when there was none. The
            // cache entries are then removed.
            String oldPk = this.getPageCache().get(CHANGE_ACCTGROUP_CALLBACK_OLD);
            this.getModel().setValue("acctgrpid", oldPk);
            this.getPageCache().remove(CHANGE_ACCTGROUP_CALLBACK_OLD);
            this.getPageCache().remove(CHANGE_ACCTGROUP_CALLBACK);
        }

    }

    /**
     * Handles results of the modal dialogs and of the group F7 by action id, turning them into
     * operations or into the group-change confirmation.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        if (StringUtils.equals(action, DISCARD_PAY_CALLBACK)) {
            // Without return data, nothing is done for the discard dialog.
            ParamMap data = (ParamMap)closedCallBackEvent.getReturnData();
            if (data != null) {
                String reason = (String)data.get("reason");
                // The selection is read again from the grid when the dialog closes, so it must be
                // the one checked in beforeItemClick. Rows 0 and 2 become discardIndex "0,2".
                // After a successful discarddetail the bill is refreshed.
                int[] selectRows = ((EntryGrid)this.getControl("entrys")).getSelectRows();
                OperateOption create = OperateOption.create();
                List<String> rowIndexes = Arrays.stream(selectRows).mapToObj(String::valueOf).collect(Collectors.toList());
                create.setVariableValue("discardIndex", String.join(",", rowIndexes));
                create.setVariableValue("reason", reason);
                OperationResult operationResult = this.getView().invokeOperation("discarddetail", create);
                if (operationResult.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
            }
        } else if (StringUtils.equals(action, PAY_CALLBACK)) {
            ParamMap data = (ParamMap)closedCallBackEvent.getReturnData();
            if (data != null) {
                // The date is passed as an eight-digit yyyyMMdd string in the paydate variable of
                // barpayconfirm.
                Date payDate = (Date)data.get("payDate");
                OperateOption op = OperateOption.create();
                op.setVariableValue("paydate", DateUtils.formatString(payDate, "yyyyMMdd"));
                this.getView().invokeOperation("barpayconfirm", op);
            }
        } else if (StringUtils.equals(action, CHANGE_ACCTGROUP_CALLBACK)) {
            // Comes from the group F7 close. Only the first selected row is used. Picking the
            // current group returns early, and any other pick caches both ids and asks for
            // confirmation.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            DynamicObject accountGroup = (DynamicObject)this.getModel().getValue("acctgrpid");
            if (EmptyUtil.isNoEmpty(returnData)) {
                ListSelectedRow selectedRow = returnData.get(0);
                Object pk = selectedRow.getPrimaryKeyValue();
                String pkOld = accountGroup == null ? "" : accountGroup.getPkValue().toString();
                if (pk.toString().equals(pkOld)) {
                    return;
                }
                this.getPageCache().put(CHANGE_ACCTGROUP_CALLBACK, pk.toString());
                this.getPageCache().put(CHANGE_ACCTGROUP_CALLBACK_OLD, pkOld);
                showChangeConfirmDialog(CHANGE_ACCTGROUP_CALLBACK);
            }
        }
    }

    /**
     * 删除选中的行
     */
    private boolean deleteEntry(int[] rows) {
        // Every selected row is checked before any is changed, so one row that is not in normal
        // state rejects the whole deletion. The message shows rows[i] + 1, so index 4 is reported
        // as row 5.
        DynamicObjectCollection entities = this.getModel().getEntryEntity("entrys");
        for (int i = 0; i < rows.length; ++i) {
            DynamicObject entry = entities.get(rows[i]);
            Object state = entry.get("state");
            if (!FcaTransDetailStatusEnum.NORMAL.getValue().equals(state)) {
                this.getView().showErrorNotification((new StringBuilder(ResManager.loadKDString("第", "TransBillEdit_14", "tmc-fca-formplugin")))
                        .append(rows[i] + 1)
                        .append(ResManager.loadKDString("行不是正常状态，不允许删除。", "TransBillEdit_15", "tmc-fca-formplugin")).toString());
                return false;
            }
        }
        // Accepted rows are marked DELETE in init mode rather than removed here. Returning true
        // lets deleteentry continue, and calcTotalAmtAndCount skips DELETE rows.
        this.getModel().beginInit();
        for (int i = 0; i < rows.length; ++i) {
            int row = rows[i];
            this.getModel().setValue("state", FcaTransDetailStatusEnum.DELETE.getValue(), row);
        }
        this.getModel().endInit();
        return true;
    }

    /**
     * 账户组变更前的弹框
     * @param key 弹框唯一标识
     */
    private void showChangeConfirmDialog(String key) {
        // The key doubles as the confirm callback id, so confirmCallBack branches on the same
        // constant.
        ConfirmCallBackListener listener = new ConfirmCallBackListener(key, this);
        this.getView().showConfirm(ResManager.loadKDString("如果修改会清空和刷新已有明细信息，请确认是否继续？", "TransBillEdit_16", "tmc-fca-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
    }

    /**
     * 把当前的明细清除
     */
    private void clearEntry() {
        // After all rows are removed, one fresh row is added through newentry when company, parent
        // bank account and currency are all set, and its pay channel is initialized.
        this.getModel().deleteEntryData("entrys");
        DynamicObject accountbank = (DynamicObject)this.getModel().getValue("accountbank");
        DynamicObject company = (DynamicObject)this.getModel().getValue("company");
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        if (company != null && accountbank != null && currency != null) {
            this.getView().invokeOperation("newentry");
            this.initPayChannel();
        }
    }

    /**
     * Copies the location details of the parent account's bank into the header country, province
     * and city, and stores that bank in the bank field. A cleared account clears all four.
     */
    private void updateAcctBank() {
        DynamicObject newBankAcct = (DynamicObject)this.getModel().getValue("accountbank");
        if (newBankAcct != null) {
            this.initBankInfo(newBankAcct.getDynamicObject("bank"), "", 0);
            this.getModel().setValue("bank", newBankAcct.getDynamicObject("bank").getPkValue());
        } else {
            this.initBankInfo(null, "", 0);
            this.getModel().setValue("bank", null);
        }
    }

    private boolean updatePayChannel(ChangeData payChannelObj) {
        // A channel chosen on a row without a sub-account is reset on that row and refused.
        // Otherwise the new value is copied to every row that is not discarded and not already
        // BEI, the edited row included. The boolean result is not read by propertyChanged.
        String newPayChannel = (String)payChannelObj.getNewValue();
        if (payChannelObj.getDataEntity().get("subacct") == null) {
            // 清除本行的支付渠道信息
            this.getModel().beginInit();
            // seq is 1-based, so seq 3 addresses row index 2. The reset is written in init mode so
            // that writing paychanel does not run this handler again, and updateView refreshes the
            // cell.
            this.getModel().setValue("paychanel", null, payChannelObj.getDataEntity().getInt("seq") - 1);
            this.getModel().endInit();
            this.getView().updateView("paychanel", payChannelObj.getDataEntity().getInt("seq") - 1);
            this.getView().showErrorNotification(ResManager.loadKDString("请选择子账户银行账号，然后再选择支付渠道。", "TransBillEdit_17", "tmc-fca-formplugin"));
            return false;
        } else {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
            int index = 0;
            for (DynamicObject entry : entrys) {
                String state = entry.getString("state");
                String payChanel = entry.getString("paychanel");
                if (!FcaTransDetailStatusEnum.DISCARD.getValue().equals(state) && !FcaTransPayChanEnum.BEI.getValue().equals(payChanel)) {
                    this.getModel().beginInit();
                    this.getModel().setValue("paychanel", newPayChannel, index);
                    this.getModel().endInit();
                    this.getView().updateView("paychanel", index);
                }
                ++index;
            }

            return true;
        }
    }

    /**
     * The up form sets each row's channel from its own sub-account. The down form uses the parent
     * account for every row.
     */
    private void initPayChannel() {
        String entityName = this.getModel().getDataEntityType().getName();
        if ("fca_transupbill".equals(entityName)) {
            this.initPayChannelUp();
        } else {
            this.initPayChannelDown();
        }
    }

    /**
     * Works in two passes, because rows with nothing set take a default found while scanning the
     * other rows.
     */
    private void initPayChannelUp() {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
        if (EmptyUtil.isEmpty(entrys)) {
            return;
        }
        // Collects rows that have a sub-account but neither a channel nor the bank interface flag.
        // They are filled after the loop.
        List<Integer> noSetList = new ArrayList();
        String defaultPayChanel = FcaTransPayChanEnum.ONLINE.getValue();

        for(int i = 0; i < entrys.size(); ++i) {
            DynamicObject entry = entrys.get(i);
            if (entry.get("subacct") != null) {
                String payChanel = entry.getString("paychanel");
                DynamicObject subAcct = entry.getDynamicObject("subacct");
                boolean isOpenBei = subAcct.getBoolean("issetbankinterface");
                if (!EmptyUtil.isEmpty(payChanel)) {
                    if (!isOpenBei) {
                        // The last row seen with its own channel and no bank interface sets the
                        // default; ONLINE stays the default if no row does. For example, a row
                        // with channel X and no interface followed by an empty row without
                        // interface leaves the second row with X.
                        defaultPayChanel = payChanel;
                        this.getView().setEnable(true, i, new String[]{"paychanel"});
                    } else {
                        // A sub-account with the bank interface flag is forced to BEI even when
                        // another channel was chosen. The same happens when its channel is empty.
                        this.getModel().beginInit();
                        this.getModel().setValue("paychanel", FcaTransPayChanEnum.BEI.getValue(), i);
                        this.getModel().endInit();
                        this.getView().updateView("paychanel", i);
                    }
                } else if (isOpenBei) {
                    this.getModel().beginInit();
                    this.getModel().setValue("paychanel", FcaTransPayChanEnum.BEI.getValue(), i);
                    this.getModel().endInit();
                    this.getView().updateView("paychanel", i);
                } else {
                    noSetList.add(i);
                }
            }
        }

        if (!EmptyUtil.isEmpty(noSetList)) {
            for (Integer i : noSetList) {
                this.getModel().beginInit();
                this.getModel().setValue("paychanel", defaultPayChanel, i);
                this.getModel().endInit();
                this.getView().updateView("paychanel", i);
            }
        }
    }

    /**
     * Every row gets the channel implied by the parent account: BEI when it has the bank interface
     * flag, ONLINE otherwise. Empty pay status and state are set to INIT and NORMAL, and the
     * channel cell stays editable. Without a parent account or rows, nothing changes.
     */
    private void initPayChannelDown() {
        DynamicObject acct = (DynamicObject)this.getModel().getValue("accountbank");
        if (acct == null) {
            return;
        }
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
        if (EmptyUtil.isEmpty(entrys)) {
            return;
        }
        boolean isOpenBei = acct.getBoolean("issetbankinterface");
        String payChannel;
        if (isOpenBei) {
            payChannel = FcaTransPayChanEnum.BEI.getValue();
        } else {
            payChannel = FcaTransPayChanEnum.ONLINE.getValue();
        }
        for(int i = 0; i < entrys.size(); ++i) {
            this.getModel().beginInit();
            this.getModel().setValue("paychanel", payChannel, i);
            this.getModel().endInit();
            this.getView().updateView("paychanel", i);
            // Pay status and state are written outside init mode, unlike the channel above.
            if (EmptyUtil.isEmpty(this.getModel().getValue("paystatus", i))) {
                this.getModel().setValue("paystatus", FcaTransPayStatusEnum.INIT.getValue(), i);
            }
            if (EmptyUtil.isEmpty(this.getModel().getValue("state", i))) {
                this.getModel().setValue("state", FcaTransDetailStatusEnum.NORMAL.getValue(), i);
            }
            this.getView().setEnable(true, i, new String[]{"paychanel"});
        }
    }

    /**
     * 获取有权限且已启用账户组的资金组织
     */
    private List<Object> getAuthAcctGroupList() {
        // The authorized bank-org ids for the current user, app and entity are matched against
        // enabled account groups, and the ids of the companies owning them are returned.
        List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(
                RequestContext.get().getCurrUserId(),
                this.getView().getFormShowParameter().getAppId(),
                this.getModel().getDataEntityType().getName(),
                "47150e89000000ac"
        );
        QFilter companyIdFilter = new QFilter("company", "in", authOrgList);
        QFilter enableFilter = new QFilter("enable", "=", true);
        DynamicObjectCollection authAcctGroupList = QueryServiceHelper.query(
                "fca_acctgroup",
                "company",
                new QFilter[]{companyIdFilter, enableFilter}
        );
        // distinct is needed because one company can own several groups. An empty result leaves
        // the company F7 with nothing to offer.
        return authAcctGroupList.stream()
                .map(o -> o.get("company"))
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Rows that are discarded or deleted are left out. For example, rows of 100 normal, 50
     * discarded and 30 normal give amount 130 and transcount 2.
     */
    private void calcTotalAmtAndCount() {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
        BigDecimal totalAmt = BigDecimal.ZERO;
        int totalCount = 0;
        for (DynamicObject entry : entrys) {
            String state = entry.getString("state");
            logger.info(" calcTotalAmtAndCount  totalCount: " + totalCount + "  state:" + state + "  TRANSAMT:  " + entry.getBigDecimal("transamt"));
            if (!FcaTransDetailStatusEnum.DISCARD.getValue().equals(state) && !FcaTransDetailStatusEnum.DELETE.getValue().equals(state)) {
                totalAmt = totalAmt.add(entry.getBigDecimal("transamt"));
                ++totalCount;
            }
        }

        this.getModel().setValue("amount", totalAmt);
        // The footer is refreshed between the two writes because setEntrySumAmount reads the
        // amount just set.
        this.setEntrySumAmount();
        this.getModel().setValue("transcount", totalCount);
    }

    private void setEntrySumAmount() {
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        // The footer sum uses the currency's amount precision, or 2 when no currency is set.
        int amtPrecision = 2;
        if (currency != null) {
            amtPrecision = currency.getInt("amtprecision");
        }

        BigDecimal amount = (BigDecimal)this.getModel().getValue("amount");
        EntryGrid entryGrid = this.getView().getControl("entrys");
        Map<String, String> floatButtomData = new HashMap();
        floatButtomData.put("transamt", TmcBusinessBaseHelper.formatDecimal(amount, amtPrecision));
        entryGrid.setFloatButtomData(floatButtomData);
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
        int index = 0;
        boolean discardFlag = false;
        // index is incremented before use, so index - 1 is the 0-based row whose subacct,
        // transamt, remark and paychanel cells are locked.
        for (DynamicObject entry : entrys) {
            ++index;
            String state = entry.getString("state");
            if (FcaTransDetailStatusEnum.DISCARD.getValue().equals(state)) {
                discardFlag = true;
                this.getView().setEnable(false, index - 1, new String[]{"subacct", "transamt", "remark", "paychanel"});
            }
        }
        // Any discarded row also locks company, parent bank account and currency, so the header
        // cannot move away from rows that can no longer change.
        if (discardFlag) {
            TmcViewInputHelper.registerDisableStatus(this.getView(), new String[]{"company", "accountbank", "currency"});
        }
    }

    /**
     * 指定行的可划拨金额
     */
    private void calcRefTransAmt(int rowIndex) {
        // The transferable amount stays zero unless the parent account, the row's sub-account and
        // the currency are set and AmtValidateHelper finds a strategy for the group and
        // sub-account. The up form additionally passes the row's sub-account company id.
        DynamicObject bankAcct = (DynamicObject)this.getModel().getValue("accountbank");
        DynamicObject subAcct = (DynamicObject)this.getModel().getValue("subacct", rowIndex);
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        DynamicObject subAcctCompany = (DynamicObject)this.getModel().getValue("subacct_company", rowIndex);
        DynamicObject accountGroup = (DynamicObject)this.getModel().getValue("acctgrpid");
        BigDecimal refAmt = BigDecimal.ZERO;
        if (bankAcct != null && subAcct != null && currency != null) {
            DynamicObject strategy = AmtValidateHelper.getStrategy(accountGroup, subAcct);
            if (strategy != null) {
                String entityName = this.getModel().getDataEntityType().getName();
                if ("fca_transupbill".equals(entityName)) {
                    refAmt = AmtCalcHelper.getBillTransUpRefTransAmt(subAcct, currency.getPkValue(), strategy, (Long)subAcctCompany.getPkValue());
                } else {
                    refAmt = AmtCalcHelper.getBillTransDownRefTransAmt(subAcct, currency.getPkValue(), strategy);
                }
            }
        }
        // The result is written even when zero, so an amount left from an earlier sub-account is
        // cleared.
        this.getModel().setValue("referamt", refAmt, rowIndex);
    }

    /**
     * Each call ties the listed controls to the bill statuses given. GENERATE bills pass no status
     * for new and copy row and only SAVE for delete row. Other sources tie refresh balance and row
     * editing to SAVE and referamt to SAVE or SUBMIT. Pay fields are tied to audited, paying and
     * paid, and the entry grid is disabled for discarded, submitted, audited, paying and paid
     * bills.
     */
    private void handleSourceType() {
        Object sourceType = this.getModel().getValue("sourcetype");
        if (FcaTransSourceTypeEnum.GENERATE.getValue().equals(sourceType)) {
            TmcViewInputHelper.registerShowingStatus(this.getView(), this.getModel(), new String[]{"newentry", "copyentry"}, "billstatus", new String[0]);
            TmcViewInputHelper.registerShowingStatus(this.getView(), this.getModel(), new String[]{"delentry"}, "billstatus", new String[]{BillStatusEnum.SAVE.getValue()});
        } else {
            TmcViewInputHelper.registerShowingStatus(this.getView(), this.getModel(), new String[]{"refreshbalance", "newentry", "copyentry", "delentry"}, "billstatus", new String[]{BillStatusEnum.SAVE.getValue()});
            TmcViewInputHelper.registerShowingStatus(this.getView(), this.getModel(), new String[]{"referamt"}, "billstatus", new String[]{BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue()});
        }

        TmcViewInputHelper.registerShowingStatus(this.getView(), this.getModel(), new String[]{"paystatus", "payuser", "submitpaytime", "payreturninfo", "payreturntime",  "paydate"}, "billstatus", new String[]{BillStatusEnum.AUDIT.getValue(), BillStatusEnum.PAYING.getValue(), BillStatusEnum.PAYED.getValue()});
        TmcViewInputHelper.registerDisableStatus(this.getView(), this.getModel(), new String[]{"entrys"}, "billstatus", new String[]{BillStatusEnum.DISCARD.getValue(), BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue(), BillStatusEnum.PAYING.getValue(), BillStatusEnum.PAYED.getValue()});
    }

    /**
     * All authorized buttons are made visible first, then every key missing from the status's
     * array is hidden. A status not listed here leaves the array empty and hides them all.
     */
    private void handleTbmainButton() {
        String billStatus = (String)this.getModel().getValue("billstatus");
        String[] propNameArr = new String[0];
        Object id = this.getModel().getValue("id");
        if (BillStatusEnum.SAVE.getValue().equals(billStatus)) {
            // A saved bill with a null or zero id is still new, so it shows only save and submit.
            if (id != null && (Long)id != 0L) {
                propNameArr = savedButtons;
            } else {
                propNameArr = new String[]{"bar_save", "bar_submit"};
            }
        } else if (BillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
            propNameArr = submittedButtons;
        } else if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            propNameArr = auditedButtons;
        } else if (BillStatusEnum.PAYING.getValue().equals(billStatus)) {
            propNameArr = payingButtons;
        } else if (BillStatusEnum.PAYED.getValue().equals(billStatus)) {
            propNameArr = payedButtons;
        } else if (BillStatusEnum.DISCARD.getValue().equals(billStatus)) {
            propNameArr = new String[]{"bar_refresh", "barcopy"};
        }

        TmcViewInputHelper.registerVisibleStatus(this.getView(), FcaTransBillProp.TBMAIN_AUTH_BUTTONS, true);
        String[] dePropNames = this.getDePropNames(propNameArr);
        TmcViewInputHelper.registerVisibleStatus(this.getView(), dePropNames, false);
        this.getView().updateView("tbmain");
    }

    /**
     * Returns TBMAIN_AUTH_BUTTONS minus the given keys, in its own order. A key in the array that
     * is not in TBMAIN_AUTH_BUTTONS has no effect.
     */
    private String[] getDePropNames(String[] propNameArr) {
        List<String> propList = new ArrayList();
        Map<String, String> propNameMap = new HashMap(propNameArr.length);
        for (String p : propNameArr) {
            propNameMap.put(p, null);
        }

        for (String p : FcaTransBillProp.TBMAIN_AUTH_BUTTONS) {
            if (!propNameMap.containsKey(p)) {
                propList.add(p);
            }
        }

        return propList.toArray(new String[propList.size()]);
    }

    /**
     * 变更
     */
    private void changepay() {
        // Opens a new fca_transchgbill in a new tab, passing this bill's id and entity name as
        // sourceId and sourceType.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setCustomParam("sourceId", (Long)this.getModel().getValue("id"));
        showParameter.setCustomParam("sourceType", this.getModel().getDataEntityType().getName());
        showParameter.setFormId("fca_transchgbill");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(showParameter);
    }

    /**
     * 单据追溯
     */
    private void traceBankbill(String sourceBillType) {
        // The up-bill trace key opens bei_banktransupbill; every other key opens
        // bei_banktransdownbill.
        String targetBillType = null;
        if (sourceBillType.equalsIgnoreCase("tracebankupbill")) {
            targetBillType = "bei_banktransupbill";
        } else {
            targetBillType = "bei_banktransdownbill";
        }

        // A bill with a null or zero id has never been saved, so there is nothing to trace.
        Long billId = (Long)this.getModel().getValue("id");
        if (billId != null && billId != 0L) {
            // Downstream bills are found by sourcebillid, newest first. One hit opens that bill
            // read-only, several open a list filtered to their ids without filter panels, and none
            // shows a tip.
            DynamicObjectCollection targetBills = QueryServiceHelper.query(targetBillType, "id", new QFilter[]{new QFilter("sourcebillid", "=", billId)}, "createtime desc");
            if (targetBills.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有生成对应的下游单据。", "TransBillEdit_19", "tmc-fca-formplugin"));
            } else if (targetBills.size() == 1) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setPkId(targetBills.get(0).get("id"));
                showParameter.setFormId(targetBillType);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setCustomParam("isshowtoolbarap", "no");
                this.getView().showForm(showParameter);
            } else {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setIsolationOrg(false);
                showParameter.setBillFormId(targetBillType);
                List<QFilter> qFilters = new ArrayList();
                Set<Object> pks = new HashSet(targetBills.size());
                for (DynamicObject targetBill : targetBills) {
                    pks.add(targetBill.get("id"));
                }

                qFilters.add(new QFilter("id", "in", pks));
                showParameter.getListFilterParameter().setQFilters(qFilters);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);
                showParameter.setCustomParam("isshowtoolbarap", "no");
                this.getView().showForm(showParameter);
            }

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("数据不存在。", "TransBillEdit_18", "tmc-fca-formplugin"));
        }
    }

    private void transDetailBill() {
        // Inner transaction details store the entry id as text in bankcheckflag, so each row's
        // primary key is turned into a string for the query. One match opens the detail bill;
        // several open a filtered list.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
        if (entrys != null && !entrys.isEmpty()) {
            List<String> entryIdList = new ArrayList(10);
            for (DynamicObject entry : entrys) {
                entryIdList.add(entry.getPkValue().toString());
            }

            DynamicObjectCollection targetBills = QueryServiceHelper.query("ifm_transdetail", "id, bankcheckflag", new QFilter[]{new QFilter("bankcheckflag", "in", entryIdList)});
            if (targetBills.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有关联的内部交易明细。", "TransBillEdit_29", "tmc-fca-formplugin"));
            } else if (targetBills.size() == 1) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("ifm_transdetail");
                showParameter.setPkId(targetBills.get(0).get("id"));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            } else {
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId("ifm_transdetail");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                QFilter filter = new QFilter("bankcheckflag", "in", entryIdList);
                parameter.getListFilterParameter().setFilter(filter);
                this.getView().showForm(parameter);
            }

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请填写划拨明细信息。", "TransBillEdit_28", "tmc-fca-formplugin"));
        }
    }

    private void handleBtnShow() {
        // The status is read from the data entity, not through getValue.
        DynamicObject transBill = this.getModel().getDataEntity();
        String billstatus = transBill.getString("billstatus");
        // Uses a substring test, so each status code that appears in "C,P,D" shows the voucher
        // buttons.
        String targetKey = "C,P,D";
        this.getView().setVisible(targetKey.contains(billstatus), voucherButtons);
    }

    /**
     * 取消付款
     */
    private void cancelPay() {
        // Reloads the bill by billno to read isvoucher. Both prompts carry
        // CONFIRM_CANCELPAY_CALLBACK, whose Yes runs paycancel; the voucher prompt also names the
        // bill. If no bill with this number is found, nothing happens.
        String billno = (String)this.getModel().getValue("billno");
        String entityName = this.getModel().getDataEntityType().getName();
        DynamicObject payObj = BusinessDataServiceHelper.loadSingle(entityName, "id,billno,isvoucher,billstatus", new QFilter[]{new QFilter("billno", "=", billno)});
        if (payObj != null) {
            boolean isVoucher = payObj.getBoolean("isvoucher");

            if (isVoucher) {
                this.getView().showConfirm(String.format(ResManager.loadKDString("单据“%s”已生成凭证，是否继续取消付款？", "TransBillEdit_20", "tmc-fca-formplugin", new Object[0]), billno), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
            } else {
                this.getView().showConfirm(String.format(ResManager.loadKDString("是否确定取消付款？", "TransBillEdit_21", "tmc-fca-formplugin", new Object[0]), billno), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
            }

        }
    }

    private void updateBalance() {
        // Usable balance is the running balance for the company's balancevalue type, adjusted by
        // AmtCalcHelper for this entity, account, currency, company and bill id. Missing company,
        // parent account or currency, or any exception, gives zero.
        Long orgId = this.getPk("company");
        DynamicObject bankAcct = (DynamicObject) this.getModel().getValue("accountbank");
        Long currencyId = this.getPk("currency");
        try {
            // beginInit sits inside the try, so the finally's endInit and updateView pair with it
            // on every path, including the early return.
            this.getModel().beginInit();
            if (orgId == null || bankAcct == null || currencyId == null) {
                this.getModel().setValue("balance", BigDecimal.ZERO);
                return;
            }
            // 获取结余类型
            String balanceType = SystemParameterHelper.getAppStringParameter(TmcAppEnum.FCS.getId(), orgId, "balancevalue");
            // The bill's own id is passed so the helper can tell this bill's amounts apart when it
            // computes the usable balance.
            String entityKey = this.getModel().getDataEntity().getDataEntityType().getName();
            Long pkId = this.getModel().getDataEntity().getLong("id");
            BalanceModelService balanceModelService = new BalanceModelService();
            // getRunningBalance is read first, and its amount is the base that AmtCalcHelper
            // adjusts.
            BizBalanceModelBean bizBalanceModelBean = balanceModelService.getRunningBalance(balanceType, bankAcct.getLong("id"), currencyId);
            BigDecimal currentBalance = bizBalanceModelBean.getAmount();
            BigDecimal usableBalance = AmtCalcHelper.getBalanceModelAmount(entityKey, bankAcct, currencyId, orgId, pkId, currentBalance);
            this.getModel().setValue("balance", usableBalance);
        } catch (Exception err) {
            this.getModel().setValue("balance", BigDecimal.ZERO);
            logger.error("母账户可用余额刷新错误", err);
        } finally {
            this.getModel().endInit();
            this.getView().updateView("balance");
        }
    }

    private void filltranbillDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Formatting to yyyy-MM-dd and parsing back drops the time of day, so the business
            // date is midnight of the creation day. A parse failure is only logged.
            Date date = sdf.parse(sdf.format(this.getModel().getValue("createtime")));
            this.getModel().setValue("transbilldate", date);
        } catch (ParseException parseException) {
            logger.error("e:", parseException);
        }
    }

    private DynamicObject getDynamicObject(String key) {
        Object value = this.getModel().getValue(key);
        return value != null ? (DynamicObject)value : null;
    }

    /**
     * Returns null when the field is empty; otherwise the base data's primary key, cast to Long.
     */
    private Long getPk(String key) {
        DynamicObject baseData = this.getDynamicObject(key);
        return baseData == null ? null : (Long)baseData.getPkValue();
    }

    /**
     * Recomputes referamt for every row, one calcRefTransAmt call per row. With no rows it does
     * nothing.
     */
    private void calcRefTransAmts() {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
        if (EmptyUtil.isEmpty(entrys)) {
            return;
        }
        for (int i = 0; i < entrys.size(); ++i) {
            this.calcRefTransAmt(i);
        }
    }

    /**
     * Limits inner-account candidates to accounts whose status is normal or closing and whose
     * classification is inner account.
     */
    private QFilter getAccountFilter() {
        QFilter statusFilter = new QFilter("acctstatus", "in", new String[]{"normal", "closing"});
        QFilter acctClassifyFilter = new QFilter("acctclassify", "=", AcctClassifyEnum.INNER_ACCOUNT.getValue());
        return statusFilter.and(acctClassifyFilter);
    }

    /**
     * Does the same lookup as afterImportData but writes through the model setters. Rows missing a
     * sub-account or bank add 0L to the id list.
     */
    private void setEntryRecBankInfo() {
        DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getValue("entrys");
        if (entrys != null && !entrys.isEmpty()) {
            // 子账户银行id
            List<Long> bankIds = entrys.stream()
                    .map(entry -> {
                        DynamicObject acctBank = entry.getDynamicObject("subacct");
                        if (acctBank != null) {
                            DynamicObject bank = acctBank.getDynamicObject("bank");
                            if (bank != null) {
                                return (Long) bank.getPkValue();
                            }
                        }
                        return 0L;
                    }).collect(Collectors.toList());
            DynamicObjectCollection banks = QueryServiceHelper.query("bd_finorginfo",
                    "id,bebank.id beBankId,bebank.country.id countryid,bebank.provincetxt,bebank.citytxt",
                    new QFilter[]{new QFilter("id", "in", bankIds)});
                    // Keyed by the query's id value and looked up with each sub-account's bank
                    // primary key. When nothing was found the map stays empty and no row changes.
                    Map<Object, DynamicObject> idMapObject = new HashMap(10);
            if (banks != null && !banks.isEmpty()) {
                        for (DynamicObject bank : banks) {
                            idMapObject.put(bank.get("id"), bank);
                        }
            }

            for(DynamicObject entry : entrys) {
                DynamicObject subAcct = entry.getDynamicObject("subacct");
                if (subAcct != null) {
                    DynamicObject bankDo = subAcct.getDynamicObject("bank");
                    if (bankDo != null) {
                        DynamicObject bank = idMapObject.get(bankDo.getPkValue());
                        if (bank != null) {
                            // seq is 1-based, so seq 1 writes row index 0.
                            int index = entry.getInt("seq") - 1;
                            this.getModel().setValue("entrycountry", bank.getLong("countryid"), index);
                            this.getModel().setValue("entryprovince", bank.get("bebank.provincetxt"), index);
                            this.getModel().setValue("entrycity", bank.get("bebank.citytxt"), index);
                        }
                    }
                }
            }
        }

    }

    /**
     * True for a bill whose source type is not manual (compared case-insensitively) and whose show
     * parameter carries no pkId, i.e. a bill created from another source and not stored yet.
     */
    private boolean isBotpNew() {
        BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
        String sourceBillType = (String)this.getModel().getValue("sourcetype");
        return !sourceBillType.equalsIgnoreCase("manual") && EmptyUtil.isEmpty(billShowParameter.getPkId());
    }

    /**
     * 获取当前组织的银行账户信息
     * @param com 组织
     * @param currency 币别
     */
    private List<Long> getAcctBankIds(DynamicObject com,DynamicObject currency){
        // 所有可用的实体账户
        QFilter qFilter = AcctGroupRelInnerAcctHelper.virtualAcctQfNew();
        // Accounts must also pass virtualAcctQfNew, be neither closed nor frozen, have a
        // finorgtype other than "1", hold the bill currency, and be visible to the company under
        // the base-data control of bd_accountbanks.
        qFilter.and(new QFilter("acctstatus", "not in", new String[]{BankAcctStatusEnum.CLOSED.getValue(), BankAcctStatusEnum.FREEZE.getValue()}));
        qFilter.and(new QFilter("finorgtype","!=","1"));
        qFilter.and(new QFilter("currency.fbasedataid.id","in",currency.getPkValue()));
        // 当前单据的组织
        qFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", com.getLong("id")));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{qFilter});
        // An empty result returns an empty list, which the F7 filter turns into no selectable
        // account.
        if (dynamicObjects.isEmpty()) {
            return new ArrayList();
        } else {
            return dynamicObjects.stream().map((dynamicObject) -> {
                return dynamicObject.getLong("id");
            }).collect(Collectors.toList());
        }
    }

    /**
     * Without a company the parent bank field cannot be edited, because the parameter is read per
     * company.
     */
    private boolean enableBankAcct() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("company");
        if (org == null) {
            return false;
        } else {
            return SysParameterHelp.getFcaParameterBoolean(org.getLong("id"), ISUNACCTGROUP);
        }
    }

    /**
     * 初始化以下字段的默认值
     * 账户组、开户银行和币种
     */
    private void initAcctGroupAndBankAndCur() {
        // 获取当前账户组
        DynamicObjectCollection acctGroups = this.getAuthAcctGroup();
        // With no enabled group for the company, group, bank and currency stay empty.
        if (acctGroups.isEmpty()) {
            return;
        }
        // 默认赋值第一行信息
        this.getModel().setValue("acctgrpid",acctGroups.get(0).get("id"));
        // The first row is the default group if one exists, otherwise the newest, because
        // getAuthAcctGroup sorts by isdefault and then creation time, both descending.
        this.getModel().setValue("accountbank",acctGroups.get(0).get("accountbank"));
        this.getModel().setValue("currency",acctGroups.get(0).get("currency"));
        // Fills the header bank location and bank from the parent account just set.
        this.updateAcctBank();
    }

    /**
     * 获取当前资金组织的 账户组信息
     */
    private DynamicObjectCollection getAuthAcctGroup() {
        // Returns an empty collection when no company is set, so the caller's isEmpty check
        // applies.
        DynamicObject comp = (DynamicObject)this.getModel().getValue("company");
        Object compId = comp != null ? comp.getPkValue() : null;
        if (compId == null) {
            return new DynamicObjectCollection();
        }
        QFilter companyFilter = new QFilter("company", "=", compId);
        QFilter enableFilter = new QFilter("enable", "=", true);
        // Sorting puts the default group first and the newest next, so row 0 is the one filled in
        // by initAcctGroupAndBankAndCur.
        return QueryServiceHelper.query("fca_acctgroup",
                "id, accountbank, currency",
                new QFilter[]{companyFilter, enableFilter},
                "isdefault desc, createtime desc");

    }

    /**
     * 初始化银行信息
     */
    private void initBankInfo(Object bank, String entry, int currentIndex) {
        // entry is a prefix: "" targets the header country, province and city, and "entry" targets
        // entrycountry, entryprovince and entrycity on currentIndex. A null bank clears the three
        // fields; otherwise one bd_finorginfo lookup feeds setRecBankInfo.
        String countryProp = entry + "country";
        String provinceProp = entry + "province";
        String cityProp = entry + "city";
        if (bank == null) {
            if (EmptyUtil.isEmpty(entry)) {
                this.getModel().setValue(countryProp, null);
                this.getModel().setValue(provinceProp, null);
                this.getModel().setValue(cityProp, null);
            } else {
                this.getModel().setValue(countryProp, null, currentIndex);
                this.getModel().setValue(provinceProp, null, currentIndex);
                this.getModel().setValue(cityProp, null, currentIndex);
            }
        } else {
            DynamicObject bankDo = (DynamicObject)bank;
            // queryOne yields null when the bank has no finorginfo record, and setRecBankInfo then
            // leaves the fields as they are.
            DynamicObject bankInfo = QueryServiceHelper.queryOne("bd_finorginfo", "bebank.id,bebank.country,bebank.provincetxt,bebank.citytxt", new QFilter[]{new QFilter("id", "=", bankDo.getPkValue())});
            this.setRecBankInfo(bankInfo, entry, currentIndex);
        }
    }

    /**
     * Writes the queried country id, province and city into the fields chosen by the prefix, at
     * header level or on currentIndex.
     */
    private void setRecBankInfo(DynamicObject bankInfo, String entry, int currentIndex) {
        if (bankInfo != null) {
            String countryProp = entry + "country";
            String provinceProp = entry + "province";
            String cityProp = entry + "city";
            // The values are read under the exact names the query in initBankInfo selects.
            Long country = bankInfo.getLong("bebank.country");
            String provinceTxt = bankInfo.getString("bebank.provincetxt");
            // The city is read under the name the query selects (bebank.citytxt).
            String cityTxt = bankInfo.getString("bebank.citytxt");
            if (EmptyUtil.isEmpty(entry)) {
                this.getModel().setValue(countryProp, country);
                this.getModel().setValue(provinceProp, provinceTxt);
                this.getModel().setValue(cityProp, cityTxt);
            } else {
                this.getModel().setValue(countryProp, country, currentIndex);
                this.getModel().setValue(provinceProp, provinceTxt, currentIndex);
                this.getModel().setValue(cityProp, cityTxt, currentIndex);
            }
        }

    }

}
