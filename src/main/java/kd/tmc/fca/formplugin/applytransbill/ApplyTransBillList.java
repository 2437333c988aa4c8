/*
 * Drives the list view for transfer-up and transfer-down apply bills in one of two modes, fixed
 * once in initialize from the custom show parameter "isUnTreated". In the ordinary mode the list
 * sorts by business date and hides a few buttons. In the control-center mode, the hooks for
 * filters, filter panel, columns and toolbar narrow the list to audited bills that still have
 * ungenerated entries, limited to authorized parent organizations. The operation hooks check a
 * push to transfer bills against bill status and account status before it runs, and
 * afterDoOperation handles the pull and rule operations. The static showMessage helper turns an
 * OperationResult into a notification or a message dialog.
 */
package kd.tmc.fca.formplugin.applytransbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.fca.business.opservice.applytransbill.PullPayBillService;
import kd.tmc.fca.common.errorcode.TransErrorCode;
import kd.tmc.fca.common.exception.FcaException;
import kd.tmc.fca.common.resource.FcaBizResource;

/**
 * @Description 上划/请款申请单列表表单插件
 */
public class ApplyTransBillList extends AbstractTmcBillBaseList {

    /**
     * Used only to log the selected organization keys and the company ids that getCompanyOrgFilter
     * found.
     */
    private static Log logger = LogFactory.getLog(ApplyTransBillList.class);
    /**
     * Set once in initialize and read by every later hook; false, the default, means the ordinary
     * list.
     */
    private boolean isUnTreated = false;
    /**
     * Toolbar keys hidden by initToolButtonStatus in control-center mode.
     */
    private static final String[] hideBtnsField = {"tblnew", "tbldel", "tblsubmit", "btlcheck", "barviewflow", "tblprint", "baritemap", "tblcheck"};
    /**
     * In control-center mode these are the only columns kept, and this array fixes their order;
     * the billno column is renamed by entity.
     */
    private static final String[] unTreatedFields = {"fseq", "company.name", "subacct.bankaccountnumber", "subacct.bank.name", "transamt", "parentorg.name", "pbankacct.bankaccountnumber", "billno", "createtime", "transdate", "auditdate", "remark", "description", "e_fundflowitem.name", "sourcebilltype"};
    /**
     * Toolbar keys hidden by initToolButtonStatus in the ordinary mode.
     */
    private static final String[] hideButtons = {"trackdown", "roundingamountdown", "bar_export"};


    @Override
    public void initialize() {
        // The mode is decided after the base initialization, and the remaining hooks rely on this
        // flag instead of reading the parameter again.
        super.initialize();
        // 设置控制中心参数
        this.isUnTreated = this.isFromControlCenter();
        // Row merging is switched off in the list user options only for control-center mode; the
        // ordinary list keeps its own setting.
        if (isUnTreated) {
            ListShowParameter showParameter = (ListShowParameter)this.getView().getFormShowParameter();
            ListUserOption listUserOption = showParameter.getListUserOption();
            listUserOption.setMergeRow(false);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (isUnTreated) {
            List<QFilter> qFilters = e.getQFilters();
            // Control-center mode keeps only audited bills that have at least one entry not yet
            // turned into a bill.
            qFilters.add(new QFilter("entrys.isgeneratebill", "=", '0'));
            qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            String entityId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
            // The permission item depends on the bill entity; any entity other than the two named
            // ones passes an empty string.
            String permItem = entityId.equals("fca_applytransupbill") ? "04PGH52CSKRY" : (entityId.equals("fca_applytransdownbill") ? "04PGNGN13ZLV" : "");
            String appId = this.getView().getFormShowParameter().getAppId();
            List<Long> authIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, "fca_control_index", permItem);
            // The authorized bank organization ids for this user, app and permission item limit
            // the parent organization.
            qFilters.add(new QFilter("parentorg", "in", authIdList));
            // The sort groups rows by parent organization, then by parent account number, with the
            // newest created rows first inside each group.
            e.setOrderBy("parentorg.number,entrys.pbankacct.bankaccountnumber asc,createtime desc,transdate desc");
        } else {
            e.setOrderBy("bizdate desc");
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The container lists are edited in place, so the filter panel shows only the columns kept
        // here.
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumnList = args.getCommonFilterColumns();
        List<FilterColumn> filterColumnList = new ArrayList<>();
        List<FilterColumn> fastFilterColumnList = new ArrayList<>();
        String commFilterFields = "";
        String fastFilterFields = "";
        if (isUnTreated) {
            commFilterFields = "parentorg.name,company.name,createtime,sourcebilltype";
            fastFilterFields = "company.name,billno";
        } else {
            commFilterFields = "company.name,billstatus,bizdate,sourcebilltype";
        }
        int len = commonFilterColumnList.size();

        // The field name is matched with String.contains against the comma-joined list, so a name
        // that is only a substring also passes. For example, "bizdate" is kept because
        // "company.name,billstatus,bizdate,sourcebilltype" contains it.
        for(int i = 0; i < len; ++i) {
            FilterColumn filterColumn = commonFilterColumnList.get(i);
            String fieldName = filterColumn.getFieldName();
            // In control-center mode the company filter starts with no default value.
            if (isUnTreated && StringUtils.startsWith(fieldName, "company.")) {
                filterColumn.setDefaultValue("");
            }
            if (commFilterFields.contains(fieldName)) {
                filterColumnList.add(filterColumn);
            }
        }
        // The list is cleared and refilled rather than replaced, because the container reads this
        // same list object.
        commonFilterColumnList.clear();
        commonFilterColumnList.addAll(filterColumnList);

        // Quick-filter columns are trimmed only in control-center mode; the ordinary list keeps
        // all of them.
        if (isUnTreated) {
            List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
            int fastLen = fastFilterColumns.size();

            for(int i = 0; i < fastLen; ++i) {
                FilterColumn filterColumn = fastFilterColumns.get(i);
                String fieldName = filterColumn.getFieldName();
                if (fastFilterFields.contains(fieldName)) {
                    fastFilterColumnList.add(filterColumn);
                }
            }
            fastFilterColumns.clear();
            fastFilterColumns.addAll(fastFilterColumnList);
        }
    }

    /**
     * 设置自定义filterColumn(包括快速查询区和普通查询区)过滤
     * @param args
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // The event source is cast to CommonFilterColumn, so any other source type would throw
        // ClassCastException.
        CommonFilterColumn filterCol = (CommonFilterColumn)args.getSource();
        List<QFilter> qFilters = args.getQFilters();
        // Any parentorg.* column restricts its values to the organizations built by
        // getParentOrgFilter.
        if (StringUtils.startsWith(filterCol.getFieldName(), "parentorg.")) {
            qFilters.add(this.getParentOrgFilter());
        }
    }

    /**
     * 过滤面板F7选择时限制管理组织范围
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The F7 lookup for parentorg.* fields gets the same organization restriction as
        // filterColumnSetFilter, so the picker and the applied filter agree.
        if (StringUtils.startsWith(fieldName, "parentorg.")) {
            args.getQfilters().add(this.getParentOrgFilter());
        }
    }

    /**
     * Returns a custom filter only for company.name in control-center mode; other fields, and
     * every field in the ordinary mode, get null.
     */
    protected List<QFilter> addCustomFilterForFilterCol(String fieldName) {
        if (!isUnTreated) {
            return null;
        } else {
            switch(fieldName) {
                case "company.name":
                    return this.getCompanyOrgFilter();
                default:
                    return null;
            }
        }
    }

    /**
     * Builds a SQL query for the distinct companies of audited ('C') bills that have an entry with
     * fisgeneratebill = '0'. The up-bill tables are used for any entity id other than the down
     * bill. The result is wrapped as a single "id in" filter.
     */
    private List<QFilter> getCompanyOrgFilter() {
        List<QFilter> filters = new ArrayList<>();
        // 以SQL查询结果作为公司的过滤条件
        String entityId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        String mainTable = "t_fca_apptransup";
        String entityTable = "t_fca_apptransup_entry";
        if ("fca_applytransdownbill".equals(entityId)) {
            mainTable = "t_fca_apptransdown";
            entityTable = "t_fca_apptransdown_entry";
        }
        // 查询已审核且存在未生成单据分录的申请单公司
        StringBuilder selectStr = new StringBuilder("SELECT DISTINCT A.fcompanyid as fcompanyid FROM ").append(mainTable).append(" A ")
        .append(" INNER JOIN ").append(entityTable)
        .append(" B ON B.FId=A.FId AND B.fisgeneratebill = '0'")
        .append(" WHERE A.fbillstatus = 'C'");

        // 获取查询字段区域选择的管理组织 集合
        List<Object> authOrgIds = this.getPageFilterColumnCache("parentorg.name");
        Set<String> authOrgPks =  new HashSet<>();

        Set<Long> parentOrgIds = new HashSet<>();

        if (!EmptyUtil.isEmpty(authOrgIds)) {
            // Blank entries are removed first, so a selection that is empty or all blank falls
            // back to the unrestricted query.
            authOrgIds.removeIf(authOrgId -> authOrgId.toString().equals(""));
            if (!authOrgIds.isEmpty()) {
                // Each cached value is cast to String and later parsed with Long.valueOf, so a
                // value that is not a number would throw NumberFormatException.
                authOrgPks = authOrgIds.stream().map(s -> (String)s).collect(Collectors.toSet());
            }
        }
        if (authOrgPks.isEmpty()) {
            // The lambda adds the fcompanyid column, that is company ids, into parentOrgIds; the
            // value returned from the query is not used.
            DB.query(DBRouteConst.TMC, selectStr.toString(), rs -> {
                while (rs.next()) {
                    parentOrgIds.add(rs.getLong(1));
                }
                return parentOrgIds;
            });
        } else {
            // One placeholder is added per key. For example, three picked organizations append "
            // and fparentorgid in (?,?,?)", and params holds the three keys as Long, taken from
            // the same set.
            String placeholders = String.join(",", Collections.nCopies(authOrgPks.size(), "?"));
            selectStr.append(" and fparentorgid in (").append(placeholders).append(")");
            Object[] params = authOrgPks.stream().map(Long::valueOf).toArray();
            DB.query(DBRouteConst.TMC, selectStr.toString(), params, rs -> {
                while (rs.next()) {
                    parentOrgIds.add(rs.getLong(1));
                }
                return parentOrgIds;
            });
        }
        logger.info("authOrgPks :{}", authOrgPks);
        logger.info("parentOrgIds :{}", parentOrgIds);
        // If the query finds no rows, the filter is "id in" an empty set.
        QFilter parentOrgFilter = new QFilter("id", "in", parentOrgIds);
        filters.add(parentOrgFilter);
        return filters;
    }

    /**
     * 获取parentorg.xxx 字段管理范围的filter
     * @return QFilter
     */
    private QFilter getParentOrgFilter() {
        // Takes the bank organizations this user is authorized for under the entity's permission
        // item. It then loads the account groups whose company is among them and returns "id in"
        // those group companies. An organization therefore qualifies only if it is both authorized
        // and the company of an account group.
        String appId = this.getView().getFormShowParameter().getAppId();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String entityId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        String permItem = entityId.equals("fca_applytransupbill") ? "04PGH52CSKRY" : (entityId.equals("fca_applytransdownbill") ? "04PGNGN13ZLV" : "");
        List<Long> authIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, "fca_control_index", permItem);
        Set<Long> parentOrgIds = new HashSet<>();
        DynamicObject[] acctGroups = TmcDataServiceHelper.load("fca_acctgroup", "company", new QFilter[]{new QFilter("company.id", "in", authIdList)});
        // The loaded array is null-checked, and parentOrgIds stays empty when nothing is loaded.
        if(null != acctGroups) {
            Arrays.asList(acctGroups).stream().forEach(v -> {
                parentOrgIds.add(v.getLong("company.id"));
            });
        }
        QFilter parentOrgFilter = new QFilter("id", "in", parentOrgIds);
        return parentOrgFilter;
    }

    @Override
    protected void initToolButtonStatus() {
        super.initToolButtonStatus();
        // Each mode hides its own set of buttons after the base class has set button status.
        if (isUnTreated) {
            this.getView().setVisible(false, hideBtnsField);
        } else {
            this.getView().setVisible(false, hideButtons);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        String entityId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        String type = op.getType();
        Map<String, Object> parameter = op.getParameter();
        if ("exportlistbyselectfields".equals(operateKey)){
            if(!isUnTreated){
                String appId = this.getView().getFormShowParameter().getAppId();
                RequestContext context = RequestContext.get();
                boolean hasPerm = TmcOrgDataHelper.hasPermission(appId, context.getCurrUserId(), context.getOrgId(), entityId, "4730fc9f000004ae");
                if (!hasPerm) {
                    throw new FcaException(new TransErrorCode().MUSEXPORTLIST());
                }
            }
        }else if ("push".equalsIgnoreCase(type)) {
            if (EmptyUtil.isNoEmpty(parameter) && !operateKey.endsWith("_nofrdcheck")) {
                String targetBill = (String)parameter.get("targetbill");
                if ("fca_transupbill".equalsIgnoreCase(targetBill) || "fca_transdownbill".equalsIgnoreCase(targetBill)) {
                    List<Long> selectedEntryIdList = this.getSelectedEntryIdList();
                    List<Long> selectedIdList = this.getSelectedIdList();
                    // Collects the parent-account ids of the selected entries only. Unselected
                    // entries of a selected bill still get the status checks, but their accounts
                    // are not counted.
                    Set<Long> ids = new HashSet(10);
                    // Whole bills are loaded by the selected bill ids; the selected entries are
                    // matched against their entries further down.
                    DynamicObject[] selectedObj = TmcDataServiceHelper.load(entityId, "billstatus, entrys.pbankacct, entrys.subacct, entrys.isgeneratebill",
                            new QFilter[]{new QFilter("id", "in", selectedIdList)});
                    for (DynamicObject data : selectedObj) {
                        // A bill that is not audited shows a tip and cancels the push, but the
                        // loop goes on, so more than one message can appear.
                        if (!BillStatusEnum.AUDIT.getValue().equals(data.getString("billstatus"))) {
                            this.getView().showTipNotification(ResManager.loadKDString("单据需已审核，才允许下推。", "ApplyTransBillList_9", "tmc-fca-formplugin", new Object[0]));
                            args.setCancel(true);
                        }
                        DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
                        for (DynamicObject obj : entries) {
                            DynamicObject pAccount = obj.getDynamicObject("pbankacct");
                            String pAccountStatus = "";
                            if (pAccount != null) {
                                pAccountStatus = pAccount.getString("acctstatus");
                            }
                            String subAccountStatus = "";
                            DynamicObject subAccount = obj.getDynamicObject("subacct");
                            if (subAccount != null) {
                                subAccountStatus = subAccount.getString("acctstatus");
                            }

                            String dataEntityName = this.getDataEntityName();
                            // A closed parent account cancels the push for any entity, and a
                            // message is shown only for the up or down entity.
                            if (StringUtils.equals(pAccountStatus, BankAcctStatusEnum.CLOSED.getValue())) {
                                if (StringUtils.equals("fca_applytransupbill", dataEntityName)) {
                                    this.getView().showTipNotification(String.format( ResManager.loadKDString("母账户%s当前账户状态为已销户，无法发起上划处理，请确认后再操作。", "ApplyTransBillList_2", "tmc-fca-formplugin", new Object[0]), pAccount == null ? "" : pAccount.getString("bankaccountnumber")));
                                }
                                if (StringUtils.equals("fca_applytransdownbill", dataEntityName)) {
                                    this.getView().showTipNotification(String.format( ResManager.loadKDString("母账户%s当前账户状态为已销户，无法发起下拨处理，请确认后再操作。", "ApplyTransBillList_3", "tmc-fca-formplugin", new Object[0]), pAccount == null ? "" : pAccount.getString("bankaccountnumber")));
                                }
                                args.setCancel(true);
                            }
                            // A frozen parent account blocks only down bills, and a frozen sub
                            // account blocks only up bills. For example, an up bill with a frozen
                            // parent account passes these checks.
                            if (StringUtils.equals(pAccountStatus, BankAcctStatusEnum.FREEZE.getValue())) {
                                if (StringUtils.equals("fca_applytransdownbill", dataEntityName)) {
                                    this.getView().showTipNotification(String.format( ResManager.loadKDString("母账户“%1$s”的账户状态为“冻结”，无法发起下拨处理，请确认后再操作。", "ApplyTransBillList_6", "tmc-fca-formplugin", new Object[0]), pAccount == null ? "" : pAccount.getString("bankaccountnumber")));
                                    args.setCancel(true);
                                }
                            }
                            if (StringUtils.equals(subAccountStatus, BankAcctStatusEnum.CLOSED.getValue())) {
                                if (StringUtils.equals("fca_applytransupbill", dataEntityName)) {
                                    this.getView().showTipNotification(String.format( ResManager.loadKDString("子账户%s当前账户状态为已销户，无法发起上划处理，请确认后再操作。", "ApplyTransBillList_4", "tmc-fca-formplugin", new Object[0]), subAccount == null ? "" : subAccount.getString("bankaccountnumber")));
                                }
                                if (StringUtils.equals("fca_applytransdownbill", dataEntityName)) {
                                    this.getView().showTipNotification(String.format( ResManager.loadKDString("子账户%s当前账户状态为已销户，无法发起下拨处理，请确认后再操作。", "ApplyTransBillList_5", "tmc-fca-formplugin", new Object[0]), subAccount == null ? "" : subAccount.getString("bankaccountnumber")));
                                }
                                args.setCancel(true);
                            }
                            if (StringUtils.equals(subAccountStatus, BankAcctStatusEnum.FREEZE.getValue())) {
                                if (StringUtils.equals("fca_applytransupbill", dataEntityName)) {
                                    this.getView().showTipNotification(String.format(ResManager.loadKDString("子账户“%s”当前账户状态为冻结，无法发起上划处理，请确认后再操作。", "ApplyTransBillList_7", "tmc-fca-formplugin", new Object[0]), subAccount == null ? "" : subAccount.getString("bankaccountnumber")));
                                    args.setCancel(true);
                                }
                            }

                            // An entry counts as selected when its primary key equals one of the
                            // selected entry ids.
                            for (Long id : selectedEntryIdList) {
                                if (obj.getPkValue().equals(id)) {
                                    DynamicObject pBankAcct = obj.getDynamicObject("pbankacct");
                                    if (EmptyUtil.isNoEmpty(pBankAcct)) {
                                        ids.add(pBankAcct.getLong("id"));
                                    }
                                }
                            }
                        }
                    }
                    // Example: two selected entries with parent accounts 1 and 2 give a set of
                    // size 2, so the push is cancelled with the same-account error.
                    if (ids.size() > 1) {
                        this.getView().showTipNotification((new FcaBizResource()).getErrorSameacct());
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();

        // Only these three keys are handled; any other operation key falls through with no action.
        switch (operateKey) {
            case "pullbill":
                PullPayBillService pullPayBillService = new PullPayBillService("fca_applytransdownbill");
                // A new OperationResult is set before process(null) and read back afterwards for
                // showMessage.
                pullPayBillService.setOperationResult(new OperationResult());
                pullPayBillService.process(null);
                showMessage(this.getView(), pullPayBillService.getOperationResult());
                // After the message is shown, the refresh operation reloads the list.
                this.getView().invokeOperation("refresh");
                break;
            case "downrule":
                ListShowParameter downRulePara = new ListShowParameter();
                downRulePara.setBillFormId("fca_downrule");
                // The down rule and pull rule lists each open as a new main tab page.
                downRulePara.getOpenStyle().setShowType(ShowType.MainNewTabPage);

                this.getView().showForm(downRulePara);
                break;
            case "pullrule":
                ListShowParameter pullRulePara = new ListShowParameter();
                pullRulePara.setBillFormId("fca_pullrule");
                pullRulePara.getOpenStyle().setShowType(ShowType.MainNewTabPage);

                this.getView().showForm(pullRulePara);
                break;
        }
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Columns are rebuilt only in control-center mode; the ordinary list keeps the columns it
        // was given.
        if (isUnTreated) {
            List<IListColumn> listColumns = args.getListColumns();
            List<IListColumn> columns = new ArrayList<>();
            List<IListColumn> hideColumns = new ArrayList<>();
            String entityId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
            // The billno caption becomes the bill type name for the two known entities and an
            // empty string for any other entity.
            String caption = entityId.equals("fca_applytransupbill") ? ResManager.loadKDString("上划申请单", "ApplyTransBillList_0", "tmc-fca-formplugin", new Object[0]) : (entityId.equals("fca_applytransdownbill") ? ResManager.loadKDString("请款申请单", "ApplyTransBillList_1", "tmc-fca-formplugin", new Object[0]) : "");
            int fieldLen = unTreatedFields.length;

            // Output columns follow the order of unTreatedFields, not the original list. Fields with
            // no matching column are skipped, and columns not named there are dropped.
            fieldLoop:
            for(int i = 0; i < fieldLen; ++i) {
                String field = unTreatedFields[i];
                int j = 0;
                for(int columnLen = listColumns.size(); j < columnLen; ++j) {
                    IListColumn column = listColumns.get(j);
                    if (field.equals(column.getListFieldKey())) {
                        if (field.equals("billno")) {
                            column.setCaption(new LocaleString(caption));
                        }

                        column.setVisible(11);
                        columns.add(column);
                        // The inner search stops at the first column whose key matches, so a key
                        // that appears twice in the list yields one column.
                        continue fieldLoop;
                    }
                }
            }

            // hideColumns is appended after the ordered columns, and the result replaces the
            // list's column set.
            columns.addAll(hideColumns);
            args.setListColumns(columns);
        }

    }

    public boolean isFromControlCenter() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object isUnTreated = formShowParameter.getCustomParam("isUnTreated");
        // Returns false when the parameter is absent or empty; otherwise the value is cast to
        // Boolean, so a value of any other type throws ClassCastException.
        return EmptyUtil.isEmpty(isUnTreated) ? false : (Boolean)isUnTreated;
    }

    public static void showMessage(IFormView formView, OperationResult operationResult){
        // 成功
        if (operationResult.isSuccess()) {
            // On success, only the result's message is shown, as a success notification with a
            // duration of 5000.
            formView.showSuccessNotification(operationResult.getMessage(), 5000);
        // 失败
        } else {
            // 打印错误描述
            List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
            ValidateResultCollection validateResultCollection = operationResult.getValidateResult();
            // On failure, the result message becomes the title, and the body gathers every
            // operation error plus, for each validation result, a heading line followed by its
            // errors. Each line ends with CRLF.
            StringBuilder title = new StringBuilder(operationResult.getMessage());
            StringBuilder message = new StringBuilder();
            if (!allErrorInfo.isEmpty()) {
                for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                    message.append(operateErrorInfo.getMessage()).append("\r\n");
                }
            }
            if (!validateResultCollection.getValidateErrors().isEmpty()) {
                for (ValidateResult validateResult : validateResultCollection.getValidateErrors()) {
                    message.append(ResManager.loadKDString("单据保存数据校验发生错误：", "ApplyTransBillList_8", "tmc-fca-formplugin", new Object[0])).append("\r\n");
                    for (OperateErrorInfo operateErrorInfo : validateResult.getAllErrorInfo()) {
                        message.append(operateErrorInfo.getMessage()).append("\r\n");
                    }
                }
            }
            // With no error text, only the title is shown as a tip.
            if (message.length() == 0) {
                formView.showTipNotification(title.toString(), 5000);
            } else {
                // The final two characters, the last CRLF, are cut off. For example, errors "A"
                // and "B" build "A\r\nB\r\n", which is shown as "A\r\nB".
                formView.showMessage(title.toString(), message.substring(0, message.length() - 2), MessageTypes.Default);
            }
        }
    }
}
