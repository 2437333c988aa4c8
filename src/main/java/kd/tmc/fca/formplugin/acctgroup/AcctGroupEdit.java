/*
 * Backs an edit form that groups sub-accounts under a head bank account. The header holds the fund
 * organization ('company'), the head account ('accountbank') and the currency. The grids hold each
 * sub-account's transfer strategy, automatic up/down transfer settings and inner account. In
 * 'portal_acct' mode rows live in 'entrys'; in 'income_twoline' mode dataReplay splits 'entrys' by
 * account type into three tab grids on binding, and entryDeal merges them back before save. Header
 * changes pass through a Yes/No confirmation whose pending and previous keys sit in the page
 * cache. Batch filling opens a modal form, and closedCallBack writes its result into one grid.
 */
package kd.tmc.fca.formplugin.acctgroup;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.AcctTypeEnum;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.constant.FcaBizConstant;
import kd.tmc.fca.common.enums.FcaAcctControlModelEnum;
import kd.tmc.fca.common.enums.FcaOperNameEnum;
import kd.tmc.fca.common.enums.FcaTransTypeEnum;
import kd.tmc.fca.common.helper.AcctGroupRelInnerAcctHelper;

/**
 * 子账户组织规则
 * 
 */
public class AcctGroupEdit extends AbstractBasePlugIn implements RowClickEventListener {

    /**
     * Serves both as the close-callback id of the company F7 and as the page-cache key holding the
     * newly picked company primary key until confirmCallBack applies or drops it.
     */
    public static final String CHANGE_COMPANY_CALLBACK = "CHANGE_COMPANY_CALLBACK";
    /**
     * Page-cache key for the company primary key in place before the change (an empty string when
     * there was none); confirmCallBack restores it if the user does not answer Yes.
     */
    public static final String CHANGE_COMPANY_CALLBACK_OLD = "CHANGE_COMPANY_CALLBACK_OLD ";
    /**
     * Callback id and page-cache key for the pending head account ('accountbank') primary key; the
     * _OLD key on the next line holds the key it would replace.
     */
    public static final String CHANGE_ACCOUNT_BANK_CALLBACK = "CHANGE_ACCOUNTBANK_CALLBACK";
    public static final String CHANGE_ACCOUNT_BANK_CALLBACK_OLD = "CHANGE_ACCOUNTBANK_CALLBACK_OLD";
    /**
     * The same pair for the header currency: the new primary key goes under this key, the previous
     * one under the _OLD key.
     */
    public static final String CHANGE_CURRENCY_CALLBACK = "CHANGE_CURRENCY_CALLBACK";
    public static final String CHANGE_CURRENCY_CALLBACK_OLD = "CHANGE_CURRENCY_CALLBACK_OLD";
    /**
     * Confirm id for the prompt raised when 'managemode' changes; Yes clears every grid and No
     * switches the mode back to its former value.
     */
    public static final String CONFIRM_CLEAN_CALLBACK = "CONFIRM_CLEAN_CALLBACK";
    /**
     * Custom parameter handed to the batch input form, carrying the callback id so the form knows
     * which grid it is filling.
     */
    public static final String CHOOSE_WHICHENTRY = "CHOOSE_WHICHENTRY";
    /**
     * Page-cache flag that dataReplay sets before each generated row; afterAddRow consumes and
     * removes it, so rows copied from saved data keep their cells enabled.
     */
    public static final String ISAUTOADDROW = "isautoaddrow";
    /**
     * Substrings matched against the field key the batch form returns. 'strategy' maps to a
     * transfer strategy column, and 'autoup' and 'autodown' map to the automatic transfer columns.
     * 'auto' tells batchFillEntry that the content is a transfer setting carrying an operation
     * name.
     */
    public static final String STRATEGY = "strategy";
    public static final String AUTOUP = "autoup";
    public static final String AUTODOWN = "autodown";
    public static final String AUTO = "auto";

    private static final Log LOGGER = LogFactory.getLog(AcctGroupEdit.class);

    /**
     * Reads company, head account and currency once, at registration. Every filter and callback
     * lambda below works with those captured values rather than re-reading the model. The
     * grid-level filters are registered only when all three are present at this point.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //当前用户有权限的账户所属公司list
        List<Object> acctcompanyIdList = this.getAuthAcctList().stream().map(o -> o.get("company")).distinct().collect(Collectors.toList());
        DynamicObject bankacct = (DynamicObject) this.getModel().getValue("accountbank");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        // 资金组织过滤
        TmcViewInputHelper.addF7Filter(this.getView(), "company",
            evt -> {
                // 存在目标对象，说明之前已选择，需要提示修改风险
                if (EmptyUtil.isNoEmpty(company)) {
                    // When a company is already chosen, the F7 closes through
                    // CHANGE_COMPANY_CALLBACK, so closedCallBack can ask for confirmation before
                    // the grids are wiped.
                    FormShowParameter sp = evt.getFormShowParameter();
                    sp.setCloseCallBack(new CloseCallBack(this, CHANGE_COMPANY_CALLBACK));
                }
                // The company F7 offers only the companies collected in acctcompanyIdList.
                return new QFilter("id", QCP.in, acctcompanyIdList);
            });
        BasedataEdit companyF7 = this.getView().getControl("company");
        // Runs after a value is typed or picked in the company field. It compares the returned
        // input with the captured company's key as strings: returned 1001 against pk "1001" counts
        // as unchanged, while any value against an empty pk "" counts as a change.
        companyF7.addAfterF7SelectListener(
            afterF7SelectEvent -> {
                Object returnData = afterF7SelectEvent.getInputValue();
                String pk = company != null ? company.getPkValue().toString() : "";
                // 是否变更
                boolean isChange = returnData != null && !Objects.equals(returnData.toString(), pk);
                LOGGER.info("isChange:{},returnData:{},pk:{}", isChange, returnData, pk);
                if (isChange) {
                    // Both keys are stored before the prompt opens, because confirmCallBack reads
                    // them back from the page cache under these keys.
                    this.getPageCache().put(CHANGE_COMPANY_CALLBACK, returnData.toString());
                    this.getPageCache().put(CHANGE_COMPANY_CALLBACK_OLD, pk);
                    showChangeConfirmDialog(CHANGE_COMPANY_CALLBACK);
                }
            });

        TmcViewInputHelper.addF7Filter(this.getView(), "accountbank",
            evt -> {
                // The head account F7 is refused with a tip until a company exists, since the
                // filter needs the company id.
                if (company == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择资金组织。", "AcctGroupEdit_0", "tmc-fca-common", new Object[0]));
                    evt.setCancel(true);
                    return null;
                }
                if (EmptyUtil.isNoEmpty(bankacct)) {
                    FormShowParameter sp = evt.getFormShowParameter();
                    sp.setCloseCallBack(new CloseCallBack(this, CHANGE_ACCOUNT_BANK_CALLBACK));
                }
                // Beyond the company condition, only accounts whose status is normal and which are
                // not virtual are offered.
                return new QFilter("company", QCP.equals, company.getLong("id"))//当前资金组织下 且 应用
                    .and(new QFilter("acctstatus", QCP.equals, BankAcctStatusEnum.NORMAL.getValue()))
                    .and(new QFilter("isvirtual", QCP.equals, "0"));
            });
        BasedataEdit accountBankF7 = this.getView().getControl("accountbank");
        accountBankF7.addAfterF7SelectListener(
            afterF7SelectEvent -> {
                Object returnData = afterF7SelectEvent.getInputValue();
                String pk = bankacct != null ? bankacct.getPkValue().toString() : "";
                // 是否变更
                boolean isChange = returnData != null && !Objects.equals(returnData.toString(), pk);
                // Same confirm flow as for the company, keyed by the head account callback id.
                if (isChange) {
                    this.getPageCache().put(CHANGE_ACCOUNT_BANK_CALLBACK, returnData.toString());
                    this.getPageCache().put(CHANGE_ACCOUNT_BANK_CALLBACK_OLD, pk);
                    showChangeConfirmDialog(CHANGE_ACCOUNT_BANK_CALLBACK);
                }
            });

        TmcViewInputHelper.addF7Filter(this.getView(), "currency",
            evt -> {
                // Currency choice needs a head account first, because the choices come from that
                // account's currencies.
                if (bankacct == null) {
                    this.getView().showTipNotification(new FcaBizConstant().getChooseAcctFirst());
                    evt.setCancel(true);
                    return null;
                }
                if (currency != null) {
                    FormShowParameter sp = evt.getFormShowParameter();
                    sp.setCloseCallBack(new CloseCallBack(this, CHANGE_CURRENCY_CALLBACK));
                }
                // 'currency' on the account is a multi-select collection whose elements carry the
                // currency id in 'fbasedataid.id'. The F7 therefore offers exactly the account's
                // currencies, e.g. an account holding two currencies yields a two-id IN list.
                DynamicObjectCollection currencies = (DynamicObjectCollection) bankacct.get("currency");
                List<Long> currencyId = new ArrayList<>(currencies.size());
                for (DynamicObject curr : currencies) {
                    currencyId.add(curr.getLong("fbasedataid.id"));
                }
                return new QFilter("id", QCP.in, currencyId);
            });
        BasedataEdit currencyF7 = this.getView().getControl("currency");
        currencyF7.addAfterF7SelectListener(
            afterF7SelectEvent -> {
                Object returnData = afterF7SelectEvent.getInputValue();
                String pk = currency != null ? currency.getPkValue().toString() : "";
                boolean isChange = returnData != null && !Objects.equals(returnData.toString(), pk);
                // Same confirm flow again, keyed by the currency callback id.
                if (isChange) {
                    this.getPageCache().put(CHANGE_CURRENCY_CALLBACK, returnData.toString());
                    this.getPageCache().put(CHANGE_CURRENCY_CALLBACK_OLD, pk);
                    showChangeConfirmDialog(CHANGE_CURRENCY_CALLBACK);
                }
            });

        // The grids and every row-level F7 filter depend on all three header values. With any one
        // missing, the grids stay disabled and none of the filters below is registered.
        if (EmptyUtil.isNoEmpty(currency) && EmptyUtil.isNoEmpty(company) && !EmptyUtil.isEmpty(bankacct)) {
            this.getView().setEnable(true, "entrys");
            this.getView().setEnable(true, "tbl_in");
            this.getView().setEnable(true, "tbl_out");
            this.getView().setEnable(true, "tbl_inout");

            // Primary keys of currency and head account are read as Long for the lookups below.
            Long currId = (Long) currency.getPkValue();
            Long nowacctId = (Long) bankacct.getPkValue();
            // acctId lists accounts of authorized companies that carry the header currency. The
            // shared sub-account filter built from it also drops the head account itself and keeps
            // only normal, non-virtual accounts; 'isclearcorefilter' is passed to the list form as
            // a custom parameter alongside it.
            List<Long> acctId = this.acctCurrency(acctcompanyIdList, currId);
            //具有当前账户的权限并且和当前币种币种一致
            QFilter accountFilter = new QFilter("company", "in", acctcompanyIdList)
                .and("id", QCP.in, acctId)
                .and("id", QCP.not_equals, nowacctId)
                .and(new QFilter("acctstatus", QCP.equals, BankAcctStatusEnum.NORMAL.getValue()))
                .and(new QFilter("isvirtual", QCP.equals, "0"));
            TmcViewInputHelper.addF7Filter(this.getView(), "bankacct",
                evt -> {
                    evt.getFormShowParameter().setCustomParam("isclearcorefilter", "true");
                    return accountFilter;
                });
            // The tab grids add an account-type condition on top of the shared filter: the income
            // tab accepts only IN accounts, the expense tab only OUT and the income-expense tab
            // only INOUT.
            TmcViewInputHelper.addF7Filter(this.getView(), "bankacct_in",
                evt -> {
                    evt.getFormShowParameter().setCustomParam("isclearcorefilter", "true");
                    return new QFilter("accttype", "in", new String[] {AcctTypeEnum.IN.getValue()}).and(accountFilter);
                });
            TmcViewInputHelper.addF7Filter(this.getView(), "bankacct_out",
                evt -> {
                    evt.getFormShowParameter().setCustomParam("isclearcorefilter", "true");
                    return new QFilter("accttype", "in", new String[] {AcctTypeEnum.OUT.getValue()}).and(accountFilter);
                });
            TmcViewInputHelper.addF7Filter(this.getView(), "bankacct_inout",
                evt -> {
                    evt.getFormShowParameter().setCustomParam("isclearcorefilter", "true");
                    return new QFilter("accttype", "in", new String[] {AcctTypeEnum.INOUT.getValue()}).and(accountFilter);
                });
            //过滤转拨策略
            QFilter strategyFilter = new QFilter("currency", "=", currency.getLong("id"))
                .and(new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()));
            // Transfer strategies offered in all four grids are the enabled ones defined for the
            // header currency.
            TmcViewInputHelper.addF7Filter(this.getView(), "transtrategy",
                evt -> strategyFilter);
            TmcViewInputHelper.addF7Filter(this.getView(), "transtrategy_in",
                evt -> strategyFilter);
            TmcViewInputHelper.addF7Filter(this.getView(), "transtrategy_out",
                evt ->  strategyFilter);
            TmcViewInputHelper.addF7Filter(this.getView(), "transtrategy_inout",
                evt -> strategyFilter);
            //自动上划,下划
            QFilter autoTransUpFilter = new QFilter("type", QCP.equals, FcaTransTypeEnum.TRANSUP.getValue())
                .and(new QFilter("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue()));
            // Automatic transfer settings are split by type: the up columns accept enabled TRANSUP
            // settings, the down columns enabled TRANSDOWN settings.
            QFilter autoTransDownFilter = new QFilter("type", QCP.equals, FcaTransTypeEnum.TRANSDOWN.getValue())
                .and(new QFilter("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue()));

            // Reads the focused row's sub-account when the F7 opens. Without one it shows an error
            // yet still opens with the plain filter. If the account has 'issetbankinterface'
            // false, settings whose 'opername' is DOSUBMITBEI are excluded, the same rule
            // batchFillEntry enforces for batch input.
            TmcViewInputHelper.addF7Filter(this.getView(), "autotransup",
                evt -> {
                    DynamicObject accountbank = (DynamicObject) this.getModel().getValue("bankacct");
                    if (EmptyUtil.isEmpty(accountbank)) {
                        this.getView().showErrorNotification(new FcaBizConstant().getChooseAcctFirst());
                    } else {
                        boolean issetbankinterface = accountbank.getBoolean("issetbankinterface");
                        if (!issetbankinterface) {
                            return new QFilter("opername", "!=", FcaOperNameEnum.DOSUBMITBEI.getValue()).and(autoTransUpFilter);
                        }
                    }
                    return autoTransUpFilter;
                });
            TmcViewInputHelper.addF7Filter(this.getView(), "autotransdown",
                evt -> {
                    DynamicObject accountbank = (DynamicObject) this.getModel().getValue("bankacct");
                    if (EmptyUtil.isEmpty(accountbank)) {
                        this.getView().showErrorNotification(new FcaBizConstant().getChooseAcctFirst());
                    } else {
                        boolean issetbankinterface = accountbank.getBoolean("issetbankinterface");
                        if (!issetbankinterface) {
                            return new QFilter("opername", "!=", FcaOperNameEnum.DOSUBMITBEI.getValue()).and(autoTransDownFilter);
                        }
                    }
                    return autoTransDownFilter;
                });

            // The same rule per tab: income rows pick up settings, expense rows pick down
            // settings, income-expense rows pick both, each judged by that tab's own sub-account.
            TmcViewInputHelper.addF7Filter(this.getView(), "autotransup_in",
                evt -> {
                    DynamicObject accountbank_in = (DynamicObject) this.getModel().getValue("bankacct_in");
                    if (EmptyUtil.isEmpty(accountbank_in)) {
                        this.getView().showErrorNotification(new FcaBizConstant().getChooseAcctFirst());
                    } else {
                        boolean issetbankinterface = accountbank_in.getBoolean("issetbankinterface");
                        if (!issetbankinterface) {
                            return new QFilter("opername", "!=", FcaOperNameEnum.DOSUBMITBEI.getValue()).and(autoTransUpFilter);
                        }
                    }
                    return autoTransUpFilter;
                });
            TmcViewInputHelper.addF7Filter(this.getView(), "autotransdown_out",
                evt-> {
                    DynamicObject accountbank_out = (DynamicObject) this.getModel().getValue("bankacct_out");
                    if (EmptyUtil.isEmpty(accountbank_out)) {
                        this.getView().showErrorNotification(new FcaBizConstant().getChooseAcctFirst());
                    } else if (!accountbank_out.getBoolean("issetbankinterface")) {
                        return new QFilter("opername", "!=", FcaOperNameEnum.DOSUBMITBEI.getValue()).and(autoTransDownFilter);
                    }
                    return autoTransDownFilter;
                });
            TmcViewInputHelper.addF7Filter(this.getView(), "autotransdown_inout",
                evt -> {
                    DynamicObject accountBankInout = (DynamicObject) this.getModel().getValue("bankacct_inout");
                    if (accountBankInout == null) {
                        this.getView().showErrorNotification(new FcaBizConstant().getChooseAcctFirst());
                    } else if (!accountBankInout.getBoolean("issetbankinterface")) {
                        return new QFilter("opername", "!=", FcaOperNameEnum.DOSUBMITBEI.getValue()).and(autoTransDownFilter);
                    }
                    return autoTransDownFilter;
                });
            TmcViewInputHelper.addF7Filter(this.getView(), "autotransup_inout",
                evt -> {
                    DynamicObject accountbank_inout = (DynamicObject) this.getModel().getValue("bankacct_inout");
                    if (EmptyUtil.isEmpty(accountbank_inout)) {
                        this.getView().showErrorNotification(new FcaBizConstant().getChooseAcctFirst());
                    } else if (!accountbank_inout.getBoolean("issetbankinterface")) {
                        return new QFilter("opername", "!=", FcaOperNameEnum.DOSUBMITBEI.getValue()).and(autoTransUpFilter);
                    }
                    return autoTransUpFilter;
                });
            //内部账户
            DynamicObject son_bank_acct = (DynamicObject) this.getModel().getValue("bankacct");
            // Inner accounts ('ifm_inneracct') of authorized companies carrying the header
            // currency, further limited to those whose 'finorg.org' is the header company.
            List<Long> innerId = this.innerCurrency(acctcompanyIdList, currId);
            QFilter innerFilter = new QFilter("finorg.org", QCP.equals, company.getPkValue())
                .and(new QFilter("id", QCP.in, innerId));
            // Index of the focused 'entrys' row, used to enable its inner account cell when that
            // row already holds a sub-account.
            int entryson = this.getModel().getEntryCurrentRowIndex("entrys");

            // The 'inneracct' filter is registered only when the focused row has a sub-account. It
            // is narrowed to inner accounts of that sub-account's company, fixed at registration
            // for later opens.
            if (!EmptyUtil.isEmpty(son_bank_acct)) {
                this.getView().setEnable(true, entryson, "inneracct");
                DynamicObject company_son = (DynamicObject) son_bank_acct.get("company");
                QFilter innerFilter_door = innerFilter.and(new QFilter("company", QCP.equals, company_son.getLong("id")));
                TmcViewInputHelper.addF7Filter(this.getView(),"inneracct",evt -> {
                    return innerFilter_door;
                });
            }
            // For tab rows the filter is built at each open from the row's current sub-account.
            // Without a sub-account the F7 is cancelled, unlike the automatic transfer F7s above,
            // which still open.
            TmcViewInputHelper.addF7Filter(this.getView(), "inneracct_in",
                evt -> {
                    DynamicObject bankAcctIn = (DynamicObject) this.getModel().getValue("bankacct_in");
                    if (bankAcctIn == null) {
                        this.getView().showErrorNotification(new FcaBizConstant().getChooseAcctFirst());
                        evt.setCancel(true);
                        return null;
                    }
                    DynamicObject company_son = (DynamicObject) bankAcctIn.get("company");
                    QFilter qFilter = new QFilter("finorg.org", QCP.equals, company.getPkValue()).and(new QFilter("id", QCP.in, innerId))
                        .and(new QFilter("company", QCP.equals, company_son.getLong("id")));
                    return qFilter;
                });

            TmcViewInputHelper.addF7Filter(this.getView(), "inneracct_out",
                evt -> {
                    DynamicObject bankAcctOut = (DynamicObject) this.getModel().getValue("bankacct_out");
                    if (bankAcctOut == null) {
                        this.getView().showErrorNotification(new FcaBizConstant().getChooseAcctFirst());
                        evt.setCancel(true);
                        return null;
                    }
                    DynamicObject company_son = (DynamicObject) bankAcctOut.get("company");
                    QFilter qFilter = new QFilter("finorg.org", QCP.equals, company.getPkValue()).and(new QFilter("id", QCP.in, innerId))
                        .and(new QFilter("company", QCP.equals, company_son.getLong("id")));
                    return qFilter;
                });

            TmcViewInputHelper.addF7Filter(this.getView(), "inneracct_inout",
                evt -> {
                    DynamicObject bankAcctInOut = (DynamicObject) this.getModel().getValue("bankacct_inout");
                    if (bankAcctInOut == null) {
                        this.getView().showErrorNotification(new FcaBizConstant().getChooseAcctFirst());
                        evt.setCancel(true);
                        return null;
                    }
                    DynamicObject company_son = (DynamicObject) bankAcctInOut.get("company");
                    QFilter qFilter = new QFilter("finorg.org", QCP.equals, company.getPkValue()).and(new QFilter("id", QCP.in, innerId))
                        .and(new QFilter("company", QCP.equals, company_son.getLong("id")));
                    return qFilter;
                });
        } else {
            // Missing header data leaves all four grids read-only.
            this.getView().setEnable(false, "entrys");
            this.getView().setEnable(false, "tbl_in");
            this.getView().setEnable(false, "tbl_out");
            this.getView().setEnable(false, "tbl_inout");
        }
        // Tab switching is hooked whatever the header state, so the row buttons follow the visible
        // tab.
        this.tabChange();
    }

    private void tabChange() {

        //选项卡事件
        Tab tab = this.getControl("sonaccttabap");
        // Each tab selection re-applies the button visibility for the newly selected tab key.
        tab.addTabSelectListener(tabSelectEvent -> {
            String tabKey = tabSelectEvent.getTabKey();
            this.setButtonVisible(tabKey);
        });
    }

    /**
     * Shows the new/delete row buttons of the selected tab and hides the other two pairs. For
     * example, 'expendtabap' shows only newentry_out and deleteentry_out. An unknown or null key
     * changes nothing.
     */
    void setButtonVisible(String tabKey) {
        if ("incometabap".equals(tabKey)) {

            this.getView().setVisible(true, "newentry_in", "deleteentry_in");
            this.getView().setVisible(false, "newentry_out", "deleteentry_out", "newentry_inout", "deleteentry_inout");
        } else if ("expendtabap".equals(tabKey)) {
            this.getView().setVisible(true, "newentry_out", "deleteentry_out");
            this.getView().setVisible(false, "newentry_in", "deleteentry_in", "newentry_inout", "deleteentry_inout");
        } else if ("inouttabap".equals(tabKey)) {
            this.getView().setVisible(true, "newentry_inout", "deleteentry_inout");
            this.getView().setVisible(false, "newentry_in", "deleteentry_in", "newentry_out", "deleteentry_out");
        }
    }

    /**
     * Resolves the bank organizations the current user may access for this app and entity, using a
     * fixed permission item id. It then queries enabled 'bd_accountbanks' rows of those
     * organizations, loading only 'company'; registerListener reduces the result to distinct
     * company ids.
     */
    private List<DynamicObject> getAuthAcctList() {
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
            this.getModel().getDataEntityType().getName(), "47150e89000000ac");//账户维度权限

        QFilter companyIdFilter = new QFilter("company", QCP.in, authOrgList);
        QFilter enableFilter = new QFilter("enable", QCP.equals, true);// 已启用的银行账户
        return QueryServiceHelper.query("bd_accountbanks", "company", new QFilter[] {companyIdFilter, enableFilter});
    }

    /**
     * Loads 'currency' for all bank accounts owned by the given companies and keeps the ids of
     * accounts whose currency set contains currId. Example: account 11 with currencies {1, 2},
     * account 12 with {3} and currId 2 give [11]. An empty load returns an empty list.
     */
    private List<Long> acctCurrency(List<Object> companyIdList, Long currId) {
        List<Long> acctCurrId = new ArrayList<>();
        // 通过公司idlist 查询账户币种id 过滤币种一致
        Map<Object, DynamicObject> acctmaps = TmcDataServiceHelper.loadFromCache("bd_accountbanks", "currency",
                new QFilter[]{new QFilter("company", QCP.in, companyIdList)});
        if (!CollectionUtils.isEmpty(acctmaps)) {
            for (Map.Entry<Object, DynamicObject> acct : acctmaps.entrySet()) {
                DynamicObject value = acct.getValue();
                DynamicObjectCollection currys = (DynamicObjectCollection) value.get("currency");
                List<Long> currIdList = new ArrayList<>();
                for (DynamicObject curr : currys) {
                    currIdList.add(curr.getLong("fbasedataid.id"));
                }
                // List.contains compares with Long.equals, so the currency match is by value, not
                // by reference.
                if (currIdList.contains(currId)) {
                    acctCurrId.add((Long) value.getPkValue());
                }
            }
        }
        return acctCurrId;
    }

    /**
     * Same selection as acctCurrency but over inner accounts: ids of 'ifm_inneracct' records of
     * the given companies whose currency set contains currId, or an empty list when none load.
     */
    private List<Long> innerCurrency(List<Object> companyIdList, Long currId) {
        List<Long> innerCurrId = new ArrayList<>();
        Map<Object, DynamicObject> innerMap = TmcDataServiceHelper.loadFromCache("ifm_inneracct", "currency",
                new QFilter[]{new QFilter("company", QCP.in, companyIdList)});
        if (!CollectionUtils.isEmpty(innerMap)) {
            for (Map.Entry<Object, DynamicObject> inner : innerMap.entrySet()) {
                DynamicObject value = inner.getValue();
                DynamicObjectCollection currys = (DynamicObjectCollection) value.get("currency");
                List<Long> currIdList = new ArrayList<>();
                for (DynamicObject curr : currys) {
                    currIdList.add(curr.getLong("fbasedataid.id"));
                }
                if (currIdList.contains(currId)) {
                    innerCurrId.add((Long) value.getPkValue());
                }
            }
        }
        return innerCurrId;
    }

    /**
     * The 'isFirst' page-cache flag makes the reset run once per page. It clears 'enable', empties
     * all four grids and derives the control mode from the default manage mode.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //通过pagecache中的isFirst标记只执行一次
        if (this.getPageCache().get("isFirst") == null) {
            this.getPageCache().put("isFirst", "true");
            this.getModel().setValue("enable", null);
            this.clearEntry();
            //设置账户管控模式
            this.setAcctControlModel();
        }
    }

    /**
     * 'portal_acct' maps to PORTAL_ACCT; any other value, null included, maps to INCOME_TWOLINE.
     * Called on new data, on a 'managemode' change and when a mode switch is undone.
     */
    void setAcctControlModel() {
        Object value = this.getModel().getValue("managemode");
        if ("portal_acct".equals(value)) {
            this.getModel().setValue("acctctlmode", FcaAcctControlModelEnum.PORTAL_ACCT.getName());
        } else {
            this.getModel().setValue("acctctlmode", FcaAcctControlModelEnum.INCOME_TWOLINE.getName());
        }
        this.getView().updateView("acctctlmode");

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Only the first change-set entry is read, so for entry fields the row index also comes
        // from changeSet[0].
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();

        // 未实际变化直接跳过
        if (newValue == oldValue) {
            return;
        }
        // The company is read before the switch because only the 'accountbank' case needs it, to
        // decide whether to fill it from the account.
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        switch (fieldKey) {
            // The mode is applied first, then the user is asked whether to clear the grids;
            // confirmCallBack handles both answers under CONFIRM_CLEAN_CALLBACK.
            case "managemode": {
                // 设置账户管控模式
                this.setAcctControlModel();
                //提示是否清空
                this.getView().showConfirm(new FcaBizConstant().getTipForclean(), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener(CONFIRM_CLEAN_CALLBACK, this));
                break;
            }
            case "company": {
                // 资金组织
                if (newValue == null) {
                    this.getModel().setValue("accountbank", null);
                }
                break;
            }
            case "currency": {
                // 币种
                if (newValue == null) {
                    //清空分录
                    this.clearEntry();
                }
                break;
            }
            // A picked head account fills an empty company from the account and then sets the
            // currency. A single currency is used directly; with {CNY, USD} the account's
            // 'defaultcurrency' is used. A cleared account clears the currency.
            case "accountbank": {
                DynamicObject accountBanks = (DynamicObject) newValue;
                if (accountBanks != null) {
                    DynamicObjectCollection currencies = (DynamicObjectCollection) accountBanks.get("currency");
                    if (EmptyUtil.isEmpty(company)) {
                        this.getModel().setValue("company", accountBanks.getDynamicObject("company").getPkValue());
                    }
                    if (currencies.size() == 1) {
                        this.getModel().setValue("currency", currencies.get(0).get("fbasedataid.id"));
                    } else {
                        this.getModel().setValue("currency", accountBanks.get("defaultcurrency"));
                    }
                } else {
                    this.getModel().setValue("currency", null);
                }
                break;
            }
            // A new sub-account invalidates the row's dependent cells, so they are emptied before
            // their edit state is set from the new value. fillInnerAccounts then refreshes inner
            // accounts across the model.
            case "bankacct": {
                DynamicObject acctbanks_door = (DynamicObject) e.getChangeSet()[0].getNewValue();
                int rowIndex_door = e.getChangeSet()[0].getRowIndex();
                this.getModel().setValue("transtrategy", null, rowIndex_door);
                this.getModel().setValue("inneracct", null, rowIndex_door);
                this.getModel().setValue("autotransup", null, rowIndex_door);
                this.getModel().setValue("autotransdown", null, rowIndex_door);
                this.setEnableAutotransAndInner(acctbanks_door, rowIndex_door, "door");
                AcctGroupRelInnerAcctHelper.fillInnerAccounts(this.getModel());
                break;
            }
            // Income rows clear only the columns shown on that tab: strategy, inner account and
            // the up transfer column.
            case "bankacct_in": {
                DynamicObject son_bank_acct_in = (DynamicObject) e.getChangeSet()[0].getNewValue();
                int rowIndex_in = e.getChangeSet()[0].getRowIndex();
                this.getModel().setValue("transtrategy_in", null, rowIndex_in);
                this.getModel().setValue("inneracct_in", null, rowIndex_in);
                this.getModel().setValue("autotransup_in", null, rowIndex_in);
                this.setEnableAutotransAndInner(son_bank_acct_in, rowIndex_in, "in");
                break;
            }
            // Expense rows clear strategy, inner account and the down transfer column.
            case "bankacct_out": {
                DynamicObject son_bank_acct_out = (DynamicObject) e.getChangeSet()[0].getNewValue();
                int rowIndex_out = e.getChangeSet()[0].getRowIndex();
                this.getModel().setValue("transtrategy_out", null, rowIndex_out);
                this.getModel().setValue("inneracct_out", null, rowIndex_out);
                this.getModel().setValue("autotransdown_out", null, rowIndex_out);
                this.setEnableAutotransAndInner(son_bank_acct_out, rowIndex_out, "out");
                break;
            }
            // Income-expense rows clear strategy, inner account and both transfer columns.
            case "bankacct_inout": {
                DynamicObject son_bank_acct_inout = (DynamicObject) e.getChangeSet()[0].getNewValue();
                int rowIndex_inout = e.getChangeSet()[0].getRowIndex();
                this.getModel().setValue("transtrategy_inout", null, rowIndex_inout);
                this.getModel().setValue("inneracct_inout", null, rowIndex_inout);
                this.getModel().setValue("autotransdown_inout", null, rowIndex_inout);
                this.getModel().setValue("autotransup_inout", null, rowIndex_inout);
                this.setEnableAutotransAndInner(son_bank_acct_inout, rowIndex_inout, "inout");
                break;
            }
            default:
        }
    }

    /**
     * Rows added by the user start with their transfer and inner account cells disabled until a
     * sub-account is chosen. Rows generated by dataReplay carry the ISAUTOADDROW flag and are left
     * alone; the flag is removed, so one flag skips one row.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        if (this.getPageCache().getAll().containsKey(ISAUTOADDROW)) {
            this.getPageCache().remove(ISAUTOADDROW);
            return;
        }
        //门户账户
        if ("entrys".equals(entryName)) {
            DynamicObjectCollection entry = this.getModel().getEntryEntity("entrys");
            int length = entry.size();
            if (length > 0) {
                // Acts on the last row, index size-1; for example, a grid grown to three rows
                // disables the cells of index 2.
                this.getView().setEnable(false, length - 1, "autotransup", "autotransdown", "inneracct");
            }
        }
        //收入账户
        if ("tbl_in".equals(entryName)) {
            DynamicObjectCollection entry_in = this.getModel().getEntryEntity("tbl_in");
            int length = entry_in.size();
            if (length > 0) {
                this.getView().setEnable(false, length - 1, "autotransup_in", "inneracct_in");
            }
        }
        //支出账户
        if ("tbl_out".equals(entryName)) {
            DynamicObjectCollection entry_out = this.getModel().getEntryEntity("tbl_out");
            int length = entry_out.size();
            if (length > 0) {
                this.getView().setEnable(false, length - 1, "autotransdown_out", "inneracct_out");
            }
        }
        //收支账户
        if ("tbl_inout".equals(entryName)) {
            DynamicObjectCollection entry_inout = this.getModel().getEntryEntity("tbl_inout");
            int length = entry_inout.size();
            if (length > 0) {
                this.getView().setEnable(false, length - 1, "autotransdown_inout", "autotransup_inout", "inneracct_inout");
            }
        }
    }

    /**
     * Cells become editable when a sub-account is present and read-only when it is empty.
     */
    private void setEnableAutotransAndInner(DynamicObject newValue, int selectRow, String type) {
        //不为空可编辑 否则不可编辑
        this.setEnableAutoTransAndInnerDetail(!EmptyUtil.isEmpty(newValue), selectRow, type);
    }

    /**
     * The mode is read from the data entity. In 'portal_acct' the 'entrys' columns are toggled
     * whatever type is passed; otherwise type picks the tab's columns, and "door" matches none of
     * them.
     */
    private void setEnableAutoTransAndInnerDetail(boolean isEnable, int selectRow, String type) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String managemode = dataEntity.getString("managemode");
        if ("portal_acct".equals(managemode)) {
            this.getView().setEnable(isEnable, selectRow, "autotransup", "autotransdown", "inneracct");
        } else {
            if ("in".equalsIgnoreCase(type)) {
                this.getView().setEnable(isEnable, selectRow, "autotransup_in", "inneracct_in");
            } else if ("out".equalsIgnoreCase(type)) {
                this.getView().setEnable(isEnable, selectRow, "autotransdown_out", "inneracct_out");
            } else if ("inout".equalsIgnoreCase(type)) {
                this.getView().setEnable(isEnable, selectRow, "autotransdown_inout", "autotransup_inout", "inneracct_inout");
            }
        }
    }

    /**
     * Shows the update warning with Yes/No. The answer reaches confirmCallBack under the given
     * key, which is also the page-cache key of the pending value.
     */
    private void showChangeConfirmDialog(String key) {
        ConfirmCallBackListener listener = new ConfirmCallBackListener(key, this);
        this.getView().showConfirm(new FcaBizConstant().getTipForupdate(), MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
    }

    /**
     * Empties all four grids; called after confirmed company, head account, currency or mode
     * changes, and on new data.
     */
    private void clearEntry() {
        this.getModel().deleteEntryData("entrys");
        this.getModel().deleteEntryData("tbl_in");
        this.getModel().deleteEntryData("tbl_out");
        this.getModel().deleteEntryData("tbl_inout");
    }

    /**
     * Batch fill operations check the grid, open the batch form and cancel the operation itself.
     * Save merges the tab rows into 'entrys' before the framework saves.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        EntryGrid doorEntrys = this.getControl("entrys");
        EntryGrid incomeEntrys = this.getControl("tbl_in");
        EntryGrid expendEntrys = this.getControl("tbl_out");
        EntryGrid inoutEntries = this.getControl("tbl_inout");

        DynamicObjectCollection doorDatas = this.getModel().getEntryEntity("entrys");
        DynamicObjectCollection incomeDatas = this.getModel().getEntryEntity("tbl_in");
        DynamicObjectCollection expendDatas = this.getModel().getEntryEntity("tbl_out");
        DynamicObjectCollection inoutDatas = this.getModel().getEntryEntity("tbl_inout");

        // Stays null when no currency is chosen, and is passed to the batch form that way.
        Object currPkValue = null;
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (EmptyUtil.isNoEmpty(currency)) {
            currPkValue = currency.getPkValue();
        }

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        Tab tab = this.getView().getControl("sonaccttabap");
        switch (operateKey) {
            // Every row must already hold a sub-account and at least one row must be selected;
            // otherwise a message is shown and the batch form is not opened.
            case "filldoorentry": {
                for (DynamicObject doorData : doorDatas) {
                    DynamicObject entrbankacct = (DynamicObject) doorData.get("bankacct");
                    if (EmptyUtil.isEmpty(entrbankacct)) {
                        this.getView().showTipNotification(new FcaBizConstant().getIfacctnullcannotdo(), 2000);
                        return;
                    }
                }
                int[] selectDoorRows = doorEntrys.getSelectRows();
                if (selectDoorRows.length == 0) {
                    this.getView().showErrorNotification(new FcaBizConstant().getChoosemoreData());
                    return;
                }
                this.showForm("fca_batch_input", "filldoorentry", currPkValue);
                args.setCancel(true);
                break;
            }
            case "fillentry": {
                // 'fillentry' acts on the tab currently shown. The tab key becomes the callback id
                // that closedCallBack routes on.
                if ("incometabap".equals(tab.getCurrentTab())) {
                    for (DynamicObject incomeData : incomeDatas) {
                        DynamicObject entrbankacct = (DynamicObject) incomeData.get("bankacct_in");
                        if (EmptyUtil.isEmpty(entrbankacct)) {
                            this.getView().showTipNotification(new FcaBizConstant().getIfacctnullcannotdo(), 2000);
                            return;
                        }
                    }
                    int[] selectInRows = incomeEntrys.getSelectRows();
                    if (selectInRows.length == 0) {
                        this.getView().showErrorNotification(new FcaBizConstant().getChoosemoreData());
                        return;
                    }
                    this.showForm("fca_batch_input", "incometabap", currPkValue);
                    args.setCancel(true);
                } else if ("expendtabap".equals(tab.getCurrentTab())) {
                    for (DynamicObject expendData : expendDatas) {
                        DynamicObject entrbankacct = (DynamicObject) expendData.get("bankacct_out");
                        if (EmptyUtil.isEmpty(entrbankacct)) {
                            this.getView().showTipNotification(new FcaBizConstant().getIfacctnullcannotdo(), 2000);
                            return;
                        }
                    }
                    int[] selectOutRows = expendEntrys.getSelectRows();
                    if (selectOutRows.length == 0) {
                        this.getView().showErrorNotification(new FcaBizConstant().getChoosemoreData());
                        return;
                    }
                    this.showForm("fca_batch_input", "expendtabap", currPkValue);
                    args.setCancel(true);
                } else if ("inouttabap".equals(tab.getCurrentTab())) {
                    for (DynamicObject inoutData : inoutDatas) {
                        DynamicObject entrbankacct = (DynamicObject) inoutData.get("bankacct_inout");
                        if (EmptyUtil.isEmpty(entrbankacct)) {
                            this.getView().showTipNotification(new FcaBizConstant().getIfacctnullcannotdo(), 2000);
                            return;
                        }
                    }
                    int[] selectOutRows = inoutEntries.getSelectRows();
                    if (selectOutRows.length == 0) {
                        this.getView().showErrorNotification(new FcaBizConstant().getChoosemoreData());
                        return;
                    }
                    this.showForm("fca_batch_input", "inouttabap", currPkValue);
                    args.setCancel(true);
                }
                break;
            }
            // Runs before the save, so in two-line mode the persisted 'entrys' reflects the tab
            // grids.
            case "save": {
                this.entryDeal();
                break;
            }
            default:
        }
    }


    /**
     * Opens the batch form modally, passing which grid to fill and the header currency key.
     * callBackBtn doubles as the close-callback action id, which is how closedCallBack knows the
     * target grid.
     */
    public void showForm(String formId, String callBackBtn, Object currPkValue) {
        // 写后端弹窗参数
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        // 设置回传标识
        fsp.getCustomParams().put(CHOOSE_WHICHENTRY, callBackBtn);
        fsp.getCustomParams().put("currPkValue", currPkValue);

        CloseCallBack callBack = new CloseCallBack(this, callBackBtn);
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After a save the whole view is refreshed from the model.
        if (StringUtils.equals("save", args.getOperateKey())) {
            this.getView().updateView();
        }
    }

    /**
     * Only in 'income_twoline' mode: rebuilds 'entrys' from the income, expense and income-expense
     * grids in that order, copying 'seq' and the id of each reference. Example: two income rows
     * and one expense row give three 'entrys' rows. The rows are added as one batch between
     * beginInit and endInit.
     */
    private void entryDeal() {
        Object manageMode = this.getModel().getValue("managemode");
        if ("income_twoline".equals(manageMode)) {
            DynamicObjectCollection incomeEntrys = this.getModel().getEntryEntity("tbl_in");
            DynamicObjectCollection expendEntrys = this.getModel().getEntryEntity("tbl_out");
            DynamicObjectCollection inoutEntries = this.getModel().getEntryEntity("tbl_inout");
            this.getModel().deleteEntryData("entrys");
            this.getModel().beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("seq");
            vs.addField("bankacct");
            vs.addField("transtrategy");
            vs.addField("autotransup");
            vs.addField("autotransdown");
            vs.addField("inneracct");
            for (DynamicObject incomeEntry : incomeEntrys) {
                vs.addRow(new Object[] {incomeEntry.get("seq"), incomeEntry.get("bankacct_in.id"), incomeEntry.get("transtrategy_in.id"), incomeEntry.get("autotransup_in.id"), incomeEntry.get("autotransdown_in.id"), incomeEntry.get("inneracct_in.id")});
            }
            for (DynamicObject expendEntry : expendEntrys) {
                vs.addRow(new Object[] {expendEntry.get("seq"), expendEntry.get("bankacct_out.id"), expendEntry.get("transtrategy_out.id"), expendEntry.get("autotransup_out.id"), expendEntry.get("autotransdown_out.id"), expendEntry.get("inneracct_out.id")});
            }
            for (DynamicObject inoutEntry : inoutEntries) {
                vs.addRow(new Object[] {inoutEntry.get("seq"), inoutEntry.get("bankacct_inout.id"), inoutEntry.get("transtrategy_inout.id"), inoutEntry.get("autotransup_inout.id"), inoutEntry.get("autotransdown_inout.id"), inoutEntry.get("inneracct_inout.id")});
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // Creates one 'entrys' row per TableValueSetter row, with values in the field order
            // added above.
            model.batchCreateNewEntryRow("entrys", vs);
            model.endInit();
            this.getView().updateView("entrys");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Portal mode shows the 'advconap' panel, two-line mode the 'advconapinout' panel.
        Object value = this.getModel().getValue("managemode");
        if ("portal_acct".equals(value)) {
            this.getView().setVisible(true, "advconap");
            this.getView().setVisible(false, "advconapinout");
        } else {
            this.getView().setVisible(false, "advconap");
            this.getView().setVisible(true, "advconapinout");
        }
        // Tab grids are rebuilt from 'entrys' before the data is shown.
        this.dataReplay();

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //隐藏右侧面板
        SplitContainer control = this.getControl("splitcontainerap");
        // The right-hand panel of the split container is always hidden.
        control.hidePanel(SplitDirection.right, true);
        //新增设置不可见
        if ("ADDNEW".equals(this.getView().getFormShowParameter().getStatus().toString())) {
            this.getView().setVisible(false, "bar_print");
            this.getView().setVisible(false, "enable");
            this.getView().setVisible(false, "modifier");
        }
        if ("EDIT".equals(this.getView().getFormShowParameter().getStatus().toString())) {
            this.getView().setVisible(true, "bar_print");
            this.getView().setVisible(true, "enable");
            this.getView().setVisible(true, "modifier");
            this.getView().setEnable(false, "number");
        }
        Tab tab = this.getControl("sonaccttabap");
        String tabKey = tab.getCurrentTab();
        // Button visibility is set for the tab shown at bind time, since the tab listener fires
        // only on later switches.
        this.setButtonVisible(tabKey);
        // dataReplay changed the model while binding; resetting the flag keeps those generated
        // rows from counting as unsaved changes.
        this.getModel().setDataChanged(false);
    }

    /**
     * Refreshes inner accounts. In 'income_twoline' mode it then empties the three tab grids and
     * copies each 'entrys' row into the tab matching its sub-account's 'accttype'. Rows without a
     * sub-account or of another type appear on no tab. Example: IN, INOUT, INOUT gives one
     * 'tbl_in' row and two 'tbl_inout' rows.
     */
    void dataReplay() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String managemode = dataEntity.getString("managemode");
        //门户账户子账户页面数据补充
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
        AcctGroupRelInnerAcctHelper.fillInnerAccounts(this.getModel());

        if ("income_twoline".equals(managemode)) {
            this.getModel().deleteEntryData("tbl_in");
            this.getModel().deleteEntryData("tbl_out");
            this.getModel().deleteEntryData("tbl_inout");
            for (DynamicObject entry : entrys) {
                DynamicObject entrbankacct = entry.getDynamicObject("bankacct");
                DynamicObject transtrategy = entry.getDynamicObject("transtrategy");
                DynamicObject autotransup = entry.getDynamicObject("autotransup");
                DynamicObject autotransdown = entry.getDynamicObject("autotransdown");
                DynamicObject entrinnacct = entry.getDynamicObject("inneracct");
                String accttype = null;
                if (entrbankacct != null) {
                    accttype = entrbankacct.getString("accttype");
                }

                if (AcctTypeEnum.IN.getValue().equals(accttype)) {
                    DynamicObjectCollection incomeEntrys = this.getModel().getEntryEntity("tbl_in");
                    // Set right before each createNewEntryRow, so afterAddRow skips disabling this
                    // generated row.
                    this.getPageCache().put(ISAUTOADDROW, "true");
                    int newEntryRow = this.getModel().createNewEntryRow("tbl_in");
                    // Values are set directly on the row object at the index createNewEntryRow
                    // returned.
                    incomeEntrys.get(newEntryRow).set("bankacct_in", entrbankacct);
                    incomeEntrys.get(newEntryRow).set("transtrategy_in", transtrategy);
                    incomeEntrys.get(newEntryRow).set("autotransup_in", autotransup);
                    incomeEntrys.get(newEntryRow).set("autotransdown_in", autotransdown);
                    incomeEntrys.get(newEntryRow).set("inneracct_in", entrinnacct);
                } else if (AcctTypeEnum.OUT.getValue().equals(accttype)) {
                    this.getPageCache().put(ISAUTOADDROW, "true");
                    int newEntryRow = this.getModel().createNewEntryRow("tbl_out");
                    DynamicObjectCollection expendEntrys = this.getModel().getEntryEntity("tbl_out");
                    expendEntrys.get(newEntryRow).set("bankacct_out", entrbankacct);
                    expendEntrys.get(newEntryRow).set("transtrategy_out", transtrategy);
                    expendEntrys.get(newEntryRow).set("autotransup_out", autotransup);
                    expendEntrys.get(newEntryRow).set("autotransdown_out", autotransdown);
                    expendEntrys.get(newEntryRow).set("inneracct_out", entrinnacct);

                } else if (AcctTypeEnum.INOUT.getValue().equals(accttype)) {
                    this.getPageCache().put(ISAUTOADDROW, "true");
                    int newEntryRow = this.getModel().createNewEntryRow("tbl_inout");
                    DynamicObjectCollection inoutEntries = this.getModel().getEntryEntity("tbl_inout");
                    inoutEntries.get(newEntryRow).set("bankacct_inout", entrbankacct);
                    inoutEntries.get(newEntryRow).set("transtrategy_inout", transtrategy);
                    inoutEntries.get(newEntryRow).set("autotransup_inout", autotransup);
                    inoutEntries.get(newEntryRow).set("autotransdown_inout", autotransdown);
                    inoutEntries.get(newEntryRow).set("inneracct_inout", entrinnacct);
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(actionId, "filldoorentry")) {
            // The batch form returns a map with 'whichchoose', 'returnbatchfield' and
            // 'returnBatchContent'. The field key is mapped onto this grid's column names by
            // substring, checking 'strategy' before 'autoup' and 'autodown'. A key matching none
            // is used as returned, and an empty key writes nothing.
            HashMap<Object, Object> returnData = (HashMap<Object, Object>) closedCallBackEvent.getReturnData();

            if (EmptyUtil.isNoEmpty(returnData)) {
                Object whichchoose = returnData.get("whichchoose");
                String returnbatchfield = (String) returnData.get("returnbatchfield");
                Object returnBatchContent = returnData.get("returnBatchContent");
                String acctBankField = "bankacct";

                if (EmptyUtil.isNoEmpty(returnbatchfield)) {
                    if (returnbatchfield.contains(STRATEGY)) {
                        returnbatchfield = "transtrategy";
                    } else if (returnbatchfield.contains(AUTOUP)) {
                        returnbatchfield = "autotransup";
                    } else if (returnbatchfield.contains(AUTODOWN)) {
                        returnbatchfield = "autotransdown";
                    }
                    this.batchFillEntry("entrys", whichchoose, returnbatchfield, returnBatchContent, acctBankField);
                }
            }
        } else if (StringUtils.equals(actionId, "incometabap")) {
            HashMap<Object, Object> returnData = (HashMap<Object, Object>) closedCallBackEvent.getReturnData();

            if (EmptyUtil.isNoEmpty(returnData)) {
                Object whichchoose = returnData.get("whichchoose");
                String returnbatchfield = (String) returnData.get("returnbatchfield");
                Object returnBatchContent = returnData.get("returnBatchContent");
                // Names the sub-account column that batchFillEntry checks for 'issetbankinterface'
                // on this grid.
                String acctBankField = "bankacct_in";
                if (EmptyUtil.isNoEmpty(returnbatchfield)) {
                    if (returnbatchfield.contains(STRATEGY)) {
                        returnbatchfield = "transtrategy_in";
                    } else if (returnbatchfield.contains(AUTOUP)) {
                        returnbatchfield = "autotransup_in";
                    } else if (returnbatchfield.contains(AUTODOWN)) {
                        returnbatchfield = "autotransdown_in";
                    }
                    this.batchFillEntry("tbl_in", whichchoose, returnbatchfield, returnBatchContent, acctBankField);
                }
            }
        } else if (StringUtils.equals(actionId, "expendtabap")) {
            HashMap<Object, Object> returnData = (HashMap<Object, Object>) closedCallBackEvent.getReturnData();

            if (EmptyUtil.isNoEmpty(returnData)) {
                Object whichchoose = returnData.get("whichchoose");
                String returnbatchfield = (String) returnData.get("returnbatchfield");
                Object returnBatchContent = returnData.get("returnBatchContent");
                String acctBankField = "bankacct_out";

                if (EmptyUtil.isNoEmpty(returnbatchfield)) {
                    if (returnbatchfield.contains(STRATEGY)) {
                        returnbatchfield = "transtrategy_out";
                    } else if (returnbatchfield.contains(AUTOUP)) {
                        returnbatchfield = "autotransup_out";
                    } else if (returnbatchfield.contains(AUTODOWN)) {
                        returnbatchfield = "autotransdown_out";
                    }
                    this.batchFillEntry("tbl_out", whichchoose, returnbatchfield, returnBatchContent, acctBankField);
                }
            }

        } else if (StringUtils.equals(actionId, "inouttabap")) {
            HashMap<Object, Object> returnData = (HashMap<Object, Object>) closedCallBackEvent.getReturnData();

            if (EmptyUtil.isNoEmpty(returnData)) {
                Object whichchoose = returnData.get("whichchoose");
                String returnbatchfield = (String) returnData.get("returnbatchfield");
                Object returnBatchContent = returnData.get("returnBatchContent");
                String acctBankField = "bankacct_inout";

                if (EmptyUtil.isNoEmpty(returnbatchfield)) {
                    if (returnbatchfield.contains(STRATEGY)) {
                        returnbatchfield = "transtrategy_inout";
                    } else if (returnbatchfield.contains(AUTOUP)) {
                        returnbatchfield = "autotransup_inout";
                    } else if (returnbatchfield.contains(AUTODOWN)) {
                        returnbatchfield = "autotransdown_inout";
                    }
                    this.batchFillEntry("tbl_inout", whichchoose, returnbatchfield, returnBatchContent, acctBankField);
                }
            }
        }

        // The F7 returns its selected rows, and the first one's key is compared as a string with
        // the model value. Re-picking the current value returns quietly; otherwise both keys are
        // cached and the confirm is shown.
        if (StringUtils.equals(actionId, CHANGE_ACCOUNT_BANK_CALLBACK)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            DynamicObject bank_acct = (DynamicObject) this.getModel().getValue("accountbank");
            if (EmptyUtil.isNoEmpty(returnData)) {
                ListSelectedRow selectedRow = returnData.get(0);
                Object pk = selectedRow.getPrimaryKeyValue();
                String pkOld = bank_acct != null ? bank_acct.getPkValue().toString() : "";
                if (pk.toString().equals(pkOld)) {
                    return;
                }
                this.getPageCache().put(CHANGE_ACCOUNT_BANK_CALLBACK, pk.toString());
                this.getPageCache().put(CHANGE_ACCOUNT_BANK_CALLBACK_OLD, pkOld);
                this.showChangeConfirmDialog(CHANGE_ACCOUNT_BANK_CALLBACK);
            }
        }

        if (StringUtils.equals(actionId, CHANGE_CURRENCY_CALLBACK)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            if (EmptyUtil.isNoEmpty(returnData)) {
                ListSelectedRow selectedRow = returnData.get(0);
                Object pk = selectedRow.getPrimaryKeyValue();
                String pkOld = currency != null ? currency.getPkValue().toString() : "";
                if (pk.toString().equals(pkOld)) {
                    return;
                }
                this.getPageCache().put(CHANGE_CURRENCY_CALLBACK, pk.toString());
                this.getPageCache().put(CHANGE_CURRENCY_CALLBACK_OLD, pkOld);
                this.showChangeConfirmDialog(CHANGE_CURRENCY_CALLBACK);
            }
        }

        if (StringUtils.equals(actionId, CHANGE_COMPANY_CALLBACK)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            DynamicObject company = (DynamicObject) this.getModel().getValue("company");

            if (EmptyUtil.isNoEmpty(returnData)) {
                ListSelectedRow selectedRow = returnData.get(0);
                Object pk = selectedRow.getPrimaryKeyValue();
                String pkOld = company != null ? company.getPkValue().toString() : "";
                if (pk.toString().equals(pkOld)) {
                    return;
                }
                this.getPageCache().put(CHANGE_COMPANY_CALLBACK, pk.toString());
                this.getPageCache().put(CHANGE_COMPANY_CALLBACK_OLD, pkOld);
                this.showChangeConfirmDialog(CHANGE_COMPANY_CALLBACK);
            }
        }
    }

    /**
     * Writes returnBatchContent into returnbatchfield for the selected rows or, for any other
     * 'whichchoose', for all rows. For an automatic transfer setting whose 'opername' is
     * DOSUBMITBEI, rows whose sub-account lacks 'issetbankinterface' are skipped and recorded. A
     * summary of attempted, succeeded and failed counts follows.
     */
    private void batchFillEntry(String anyentry, Object whichchoose, String returnbatchfield, Object returnBatchContent, String acctBankField) {
        EntryGrid entrys = this.getControl(anyentry);
        DynamicObjectCollection chooseEntrys = this.getModel().getEntryEntity(anyentry);
        String opername = "";
        int opRows = 0;
        // Only transfer settings carry 'opername'; for strategies it stays empty, so no row is
        // skipped.
        if (returnbatchfield.contains(AUTO)) {
            opername = ((DynamicObject) returnBatchContent).getString("opername");
        }

        List<Integer> failRowDetail = new ArrayList<>();

        if ("selectedrows".equals(whichchoose)) {
            int[] selectRows = entrys.getSelectRows();
            opRows = selectRows.length;
            for (int i = 0; i < selectRows.length; i++) {
                //是否开通银企,判断批量填充
                if (FcaOperNameEnum.DOSUBMITBEI.getValue().equals(opername)) {
                    if (chooseEntrys.get(selectRows[i]).getDynamicObject(acctBankField).getBoolean("issetbankinterface")) {
                        chooseEntrys.get(selectRows[i]).set(returnbatchfield, returnBatchContent);
                    } else {
                        failRowDetail.add(selectRows[i]);
                        continue;
                    }
                } else {
                    chooseEntrys.get(selectRows[i]).set(returnbatchfield, returnBatchContent);
                }
            }
        } else {

            for (int i = 0; i < chooseEntrys.size(); i++) {
                // Assigned inside the loop, so with no rows opRows stays 0 and the summary reports
                // zero rows.
                opRows = chooseEntrys.size();
                if (FcaOperNameEnum.DOSUBMITBEI.getValue().equals(opername)) {
                    if (chooseEntrys.get(i).getDynamicObject(acctBankField).getBoolean("issetbankinterface")) {
                        chooseEntrys.get(i).set(returnbatchfield, returnBatchContent);
                    } else {
                        failRowDetail.add(i);
                        continue;
                    }
                } else {
                    chooseEntrys.get(i).set(returnbatchfield, returnBatchContent);
                }
            }

        }
        StringBuilder sbt = new StringBuilder();
        StringBuilder sbc = new StringBuilder();
        // Example: five rows handled, with indexes 1 and 3 failing. The summary reads 5 total, 3
        // succeeded, 2 failed, and the details name rows 2 and 4.
        String total = String.format(ResManager.loadKDString("共操作分录%1$d行，成功%2$d行，失败%3$d行。", "AcctGroupEdit_0",
            "tmc-fca-formplugin", new Object[0]), opRows, opRows - failRowDetail.size(), failRowDetail.size());
        sbt.append(total);
        if (failRowDetail.size() > 0) {
            for (int i = 0; i < failRowDetail.size(); i++) {
                int failrow = failRowDetail.get(i);
                // failrow + 1 turns the zero-based index into the row number the user sees.
                String content = String.format(ResManager.loadKDString("第%d行设置失败。子账户必须开通银企，才能选择“执行操作”为提交银企的自动划拨设置。",
                    "AcctGroupEdit_1", "tmc-fca-formplugin", new Object[0]), failrow + 1);
                sbc.append(content);
                if (i != failRowDetail.size() - 1) {
                    // Separator between detail lines, with none after the last.
                    sbc.append("</br>");
                }
            }
            // Failures go to a modal result form; a run without failures shows only a two-second
            // success notice. The grid is refreshed in both cases.
            batchInputTip(sbt.toString(), sbc.toString());
            this.getView().updateView(anyentry);
        } else {
            this.getView().showSuccessNotification(sbt.toString(), 2000);
            this.getView().updateView(anyentry);
        }

    }

    /**
     * Opens 'bos_operationresult' modally without a title bar. The summary is passed as 'title',
     * and the detail lines, prefixed with a scrolling, word-wrapping div, as 'errorMsg'.
     */
    void batchInputTip(String title, String content) {
        FormShowParameter parameters = new FormShowParameter();
        // 设置目标单据的标识
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);

        parameters.setCustomParam("title", title);

        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        parameters.setCustomParam("errorMsg", buf.append(content));

        this.getView().showForm(parameters);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Yes applies the pending value from the page cache and clears the grids; any other result
        // restores the cached old value. Both paths remove the two cache keys.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            if (callBackId.equals(CHANGE_COMPANY_CALLBACK)) {
                String pk = this.getPageCache().get(CHANGE_COMPANY_CALLBACK);
                LOGGER.info("pk:{}", pk);
                this.getPageCache().remove(CHANGE_COMPANY_CALLBACK);
                this.getPageCache().remove(CHANGE_COMPANY_CALLBACK_OLD);
                // Setting the company and then clearing head account and currency makes the user
                // pick both again for the new company.
                this.getModel().setValue("company", pk);
                this.getModel().setValue("accountbank", null);
                this.getModel().setValue("currency", null);
                this.clearEntry();
            }
            if (callBackId.equals(CHANGE_ACCOUNT_BANK_CALLBACK)) {
                String pk = this.getPageCache().get(CHANGE_ACCOUNT_BANK_CALLBACK);
                this.getPageCache().remove(CHANGE_ACCOUNT_BANK_CALLBACK);
                this.getPageCache().remove(CHANGE_ACCOUNT_BANK_CALLBACK_OLD);
                // Setting the head account raises the 'accountbank' case of propertyChanged, which
                // fills the currency from the new account before the grids are cleared.
                this.getModel().setValue("accountbank", pk);
                this.clearEntry();
            }
            if (callBackId.equals(CHANGE_CURRENCY_CALLBACK)) {
                String pk = this.getPageCache().get(CHANGE_CURRENCY_CALLBACK);
                this.getPageCache().remove(CHANGE_CURRENCY_CALLBACK);
                this.getPageCache().remove(CHANGE_CURRENCY_CALLBACK_OLD);
                this.getModel().setValue("currency", pk);
                this.clearEntry();
            }
            // The new mode is kept: the matching panel is shown and the grids are emptied, since
            // their rows belong to the other layout.
            if (callBackId.equals(CONFIRM_CLEAN_CALLBACK)) {
                Object value = this.getModel().getValue("managemode");
                if ("income_twoline".equals(value)) {
                    this.getView().setVisible(false, "advconap");
                    this.getView().setVisible(true, "advconapinout");
                } else {
                    this.getView().setVisible(true, "advconap");
                    this.getView().setVisible(false, "advconapinout");
                }
                this.clearEntry();
            }
        } else {
            if (callBackId.equals(CHANGE_COMPANY_CALLBACK)) {
                String pk = this.getPageCache().get(CHANGE_COMPANY_CALLBACK_OLD);
                LOGGER.info("pk:{}", pk);
                // Restores the previous company key, which is an empty string when no company was
                // chosen before.
                this.getModel().setValue("company", pk);
                this.getPageCache().remove(CHANGE_COMPANY_CALLBACK);
                this.getPageCache().remove(CHANGE_COMPANY_CALLBACK_OLD);
            }
            if (callBackId.equals(CHANGE_ACCOUNT_BANK_CALLBACK)) {
                String pk = this.getPageCache().get(CHANGE_ACCOUNT_BANK_CALLBACK_OLD);
                this.getModel().setValue("accountbank", pk);
                this.getPageCache().remove(CHANGE_ACCOUNT_BANK_CALLBACK);
                this.getPageCache().remove(CHANGE_ACCOUNT_BANK_CALLBACK_OLD);
            }
            if (callBackId.equals(CHANGE_CURRENCY_CALLBACK)) {
                String pk = this.getPageCache().get(CHANGE_CURRENCY_CALLBACK_OLD);
                this.getModel().setValue("currency", pk);
                this.getPageCache().remove(CHANGE_CURRENCY_CALLBACK);
                this.getPageCache().remove(CHANGE_CURRENCY_CALLBACK_OLD);
            }
            if (callBackId.equals(CONFIRM_CLEAN_CALLBACK)) {
                Object value = this.getModel().getValue("managemode");
                // The mode is switched back inside beginInit/endInit so propertyChanged does not
                // raise the clear prompt again. updateView then shows the restored value.
                this.getModel().beginInit();
                if ("income_twoline".equals(value)) {
                    this.getModel().setValue("managemode", "portal_acct");
                    this.setAcctControlModel();
                    this.getView().setVisible(true, "advconap");
                    this.getView().setVisible(false, "advconapinout");
                } else {
                    this.getModel().setValue("managemode", "income_twoline");
                    this.setAcctControlModel();
                    this.getView().setVisible(false, "advconap");
                    this.getView().setVisible(true, "advconapinout");
                }
                this.getModel().endInit();
                this.getView().updateView("managemode");
            }
        }
    }
}
