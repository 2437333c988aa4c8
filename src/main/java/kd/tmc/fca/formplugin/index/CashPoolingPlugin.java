/*
 * Drives a cash pool dashboard form with up to twenty currency cards. Each card is a card entry
 * that lists account groups with their balance and the paid up and down transfer bills whose entry
 * pay dates fall in the window before today, with amounts shown in units of ten thousand. On new
 * data or refresh, loadCardData takes the user's enabled, authorized groups, limited to the groups
 * in the user's fca_cash_poolsetting records when any exist, and createEntryCard fills one card
 * per currency using batch sums from transBillDataBatch. A row click caches the card key and row
 * index in the page cache, and delEntry needs that cache before it can remove a group from both
 * the page and the user's settings. Adding groups goes through a list dialog whose close callback
 * saves new setting records and refreshes, while the transfer and detail buttons open bill lists
 * for the chosen group.
 */
package kd.tmc.fca.formplugin.index;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.helper.AmtCalcHelper;
import kd.tmc.fca.common.helper.DynamicListHelper;

import org.apache.commons.lang3.StringUtils;

/**
 *  现金池界面头尾 
 * */
public class CashPoolingPlugin extends AbstractFormPlugin implements RowClickEventListener{

    /**
     * Number of card slots on the form; every per-card control key is a base name plus a suffix
     * from 1 to this value, such as entryentity3, flexcontent3 or currency3.
     */
    private static final int ENTRYNUMS = 20;
    
    // flex面板属性
    private static final String FLEXCONTENT = "flexcontent";
    
    // 常量：10000
    private static final BigDecimal TENTHOUSAND = new BigDecimal(10000);
    
    // 向上、向下调拨按钮
    private static final String BTNTRANSUP = "btntransup";
    private static final String BTNTRANSDOWN = "btntransdown";
    
    /**
     * Prefix of each card's transaction detail button, suffixed with the card number like the
     * transfer buttons.
     */
    private static final String BTNTRANSDETAIL = "btntransdetail";

    // 刷新、添加、删除按钮
    private static final String BARREFRESH = "bar_refresh";
    private static final String BARADD = "bar_add";
    /**
     * click matches this with contains, so the toolbar key and every per-card key from delete1 to
     * delete20 all lead to delEntry.
     */
    private static final String BARDEL = "delete";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BARADD, BARREFRESH,BARDEL);
        for (int i = 1; i <= ENTRYNUMS; i++) {
            addClickListeners(BTNTRANSUP + i, BTNTRANSDOWN + i, BTNTRANSDETAIL + i,BARDEL + i);
            CardEntry entryentity = this.getControl("entryentity" + i);
            if (entryentity != null) {
                entryentity.addRowClickListener(this);
            }
        }
    }
    @Override
    public void entryRowClick(RowClickEvent evt) {
        CardEntry card = (CardEntry)evt.getSource();
        this.getPageCache().put("entryKey", card.getEntryKey());
        this.getPageCache().put("rowIndex", String.valueOf(evt.getRow()));
        }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control)evt.getSource();
        String key = source.getKey();
        
        // Built on every click but passed on only in the detail branch.
        ListShowParameter fsp = new ListShowParameter();
        // 向上、向下调拨
        if (key.contains(BTNTRANSUP)) {

            // Stripping the prefix leaves the card number, so btntransup3 opens the up transfer
            // bills of card 3's current row.
            showTransBillPage("fca_transupbill", key.replace(BTNTRANSUP, ""));
            
        } else if (key.contains(BTNTRANSDOWN)) {

            showTransBillPage("fca_transdownbill", key.replace(BTNTRANSDOWN, ""));
            
        } else if (key.contains(BTNTRANSDETAIL)) {

            showTransDetail(fsp,key.replace(BTNTRANSDETAIL, ""));
            
        // 刷新、添加现金池、删除cardentry按钮绑定事件
        } else if (key.contains(BARREFRESH)) {

            refresh();
            
        } else if (key.equals(BARADD)) {

            showAddAcctGroupView();
        }
        else if (key.contains(BARDEL)) {
            delEntry();
        }
    }
    
    /**
     *  删除cardentry（含当前页面删除 and 数据库删除）
     */
    public void delEntry(){
        // Reads the card key cached by entryRowClick.
        String entryKey = this.getPageCache().get("entryKey");
        // Nothing to remove until a card row is clicked; a removed row's cache is dropped below.
        if (entryKey == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要移除的账户组。", "CashPoolingPlugin_02", "tmc-fca-formplugin"));
            return;
        }
        // The row index is always cached together with the key, so it is present whenever the key
        // is.
        Integer rowIndex = Integer.valueOf(this.getPageCache().get("rowIndex"));
        // Splitting entryentity3 on entryentity gives an empty first part and 3, so index 1 is the
        // card number that suffixes this card's fields.
        String entryIndex = entryKey.split("entryentity")[1];
        // 获取当前页面行所对应的资金账户组
        DynamicObject entryRow = this.getModel().getEntryRowEntity(entryKey, rowIndex);
        // The group id is what identifies the setting record to delete or to leave out when
        // saving.
        Long acctGroupId = entryRow.getDynamicObject("fcagroup"+entryIndex).getLong("id");
        // 查询当前用户的现金池配置
        DynamicObject[] settings = TmcDataServiceHelper.load("fca_cash_poolsetting", "user,acctgroup",
            new QFilter[]{new QFilter("user","=",RequestContext.get().getCurrUserId())});
        // 按已有配置条数分别处理
        int len = settings.length;
        // How the removal is stored depends on how many setting records the user already has.
        if(len!=0){
            // 长度大于1的情况
            if(len>1){
                // Several records: only the record for this group is deleted, so the others keep
                // showing.
                DeleteServiceHelper.delete("fca_cash_poolsetting",
                    new QFilter[]{new QFilter("user","=",RequestContext.get().getCurrUserId()),
                                  new QFilter("acctgroup","=",acctGroupId)});
            }else{
                // 长度等于1的情况
                settings[0].set("acctgroup",0);
                // One record: it is kept with its group cleared rather than deleted, so the user
                // still has a setting record; getTargetAcctGroups then adds no id for it, because
                // only groups that load as non-empty objects are collected there.
                SaveServiceHelper.save(settings);
            }
        }else {
            // 尚无配置时，保存除当前账户组外的全部账户组
            List<DynamicObject> acctGroups = this.getTargetAcctGroups("id");
            if(null != acctGroups){
                // 取acctGroups中的acctGroup_id的集合acctGroupIds
                List<Long> acctGroupIds = new ArrayList<>(acctGroups.size());
                for (DynamicObject accGroup: acctGroups) {
                    acctGroupIds.add(accGroup.getLong("id"));
                }
                // 删除指定的acctgroupid
                acctGroupIds.remove(acctGroupId);
                this.saveAttentionSetting(acctGroupIds);
            }
        }
        // 删除前端页面指定行
        this.getModel().deleteEntryRow(entryKey, rowIndex);
        // Dropping the cache means a second delete needs a new row click first.
        this.getPageCache().remove("entryKey");
        this.getPageCache().remove("rowIndex");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
        // Once a card has no rows it is hidden and its currency cleared, matching how
        // hideEmptyEntry treats cards with no currency.
        if (null == entryEntity || entryEntity.size() == 0) {
            // 获取行号对应的flex组
            this.getView().setVisible(false, FLEXCONTENT + entryIndex);
            this.getModel().setValue("currency" +entryIndex,null);
        }
    }

    /**
     * Clears all twenty cards before reloading, because createEntryCard only appends rows and sets
     * currencies for cards it fills; cards left without a currency are hidden again by
     * loadCardData.
     */
    private void refresh() {
        // 清空卡片
        for (int i = 1; i <= ENTRYNUMS; i++) {
            this.getModel().deleteEntryData("entryentity" + i);
            this.getModel().setValue("currency" + i, null);
        }
        loadCardData();
    }

    /**
     * Offers only enabled groups of the user's authorized orgs that are not yet in the user's
     * settings, and opens the picker only when at least one such group exists.
     */
    private void showAddAcctGroupView() {
        // 当前用户有权限的资金组织
        List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
            this.getView().getFormShowParameter().getAppId(), "fca_acctgroup", "47150e89000000ac");
        // 排除用户已添加过的账户组
       List<DynamicObject> userSetting = this.getUserSetting();
       List<Object> acctGroupIds = new ArrayList<>();
       // Setting records whose group is empty, such as one kept by delEntry with its group
       // cleared, add nothing to the exclusion list.
       userSetting.stream().filter(o->EmptyUtil.isNoEmpty(o.getDynamicObject("acctgroup")))
           .forEach(v->acctGroupIds.add(v.getDynamicObject("acctgroup").getPkValue()));
       List<QFilter> qfilters = new ArrayList<>();
       qfilters.add(new QFilter("company","in",authOrgIds));
       qfilters.add(new QFilter("id","not in",acctGroupIds));
       qfilters.add(new QFilter("enable","=",true));
       
       boolean isExist = TmcDataServiceHelper.exists("fca_acctgroup", qfilters.toArray(new QFilter[0]));
       if(!isExist){
           // No group is left to add, so a tip is shown for 2000 milliseconds and no dialog opens.
           this.getView().showTipNotification(ResManager.loadKDString("请先维护母子账户组。","CashPoolingPlugin_01","tmc-fca-formplugin",new Object[0]), 2000);
       }else{
           // The same filters are passed to the list dialog, so it offers the groups that the
           // exists check found.
           ListShowParameter lsp = DynamicListHelper.getAcctGroupShowParameter(qfilters);
           if (lsp != null) {
               // The action id addAcctGroup is what closedCallBack matches to save the picked
               // groups.
               CloseCallBack closeCallBack = new CloseCallBack(this, "addAcctGroup");
               lsp.setCloseCallBack(closeCallBack);
               this.getView().showForm(lsp);
           }
       }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if ("addAcctGroup".equals(actionId) && !EmptyUtil.isEmpty(returnData)) {
            // 添加新的资金池
            ListSelectedRowCollection rowDatas = (ListSelectedRowCollection)returnData;
            List<Long> pks = new ArrayList<>();
            for (ListSelectedRow row : rowDatas) {
                pks.add((Long)row.getPrimaryKeyValue());
            }
            saveAttentionSetting(pks);
            refresh();
        }
    }

    /**
     * Loads all fca_cash_poolsetting records of the current user with their user and group fields
     * and returns them as a list; with no records the list is empty.
     */
    private List<DynamicObject> getUserSetting() {

        Long userId = RequestContext.get().getCurrUserId();
        String selectors = "user,acctgroup";
        DynamicObject[] userSettings = BusinessDataServiceHelper.load("fca_cash_poolsetting", selectors,
            new QFilter[]{new QFilter("user", "=", userId)});
        // 填充入用户偏好设置集合
        ArrayList<DynamicObject> attentionSettings = new ArrayList<>(userSettings.length);
        for (int i = 0; i < userSettings.length; i++) {
            attentionSettings.add(userSettings[i]);
        }
        return attentionSettings;
    }

    /**
     * Creates one new setting record for the current user per group id and saves them in one call;
     * no check is made for records that already exist, so an id already present gets another
     * record.
     */
    private void saveAttentionSetting(List<Long> acctGroupIds) {
        long userId = RequestContext.get().getCurrUserId();
        List<DynamicObject> settings = new ArrayList<>(acctGroupIds.size());
        int len = acctGroupIds.size();
        for (int i = 0; i < len; i++) {
            DynamicObject setting = TmcDataServiceHelper.newDynamicObject("fca_cash_poolsetting");
            setting.set("user", userId);
            setting.set("acctgroup", acctGroupIds.get(i));
            settings.add(setting);
        }
        SaveServiceHelper.save(settings.toArray(new DynamicObject[0]));
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        loadCardData();
    }
    
    private void loadCardData() {
        // These group fields feed createEntryCard: currency decides the card, and accountbank
        // gives the bank and balance.
        String selectProperties = "id,currency,accountbank,accountbank.issetbankinterface";
        // 获取已授权且状态为有效的资金账户组数据
        List<DynamicObject> authAcctGroupList = getTargetAcctGroups(selectProperties);
        // 将资金账户组数据放入界面显示
        createEntryCard(authAcctGroupList);
        // 如果头尾没有账户组数据，则隐藏cardentry
        hideEmptyEntry();
    }

    /**
     * A card is hidden when its currency field is empty, which is the case for every card
     * createEntryCard did not fill.
     */
    private void hideEmptyEntry() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        for (int i = 1; i <= ENTRYNUMS; i++) {
            if (null == model.getValue("currency" + i)) {
                view.setVisible(false, FLEXCONTENT + i);
            }
        }
    }
    
    /**
     * 按币种生成卡片，并填充账户组、余额及调拨数据
     * @param authAcctGroupList
     */
    private void createEntryCard(List<DynamicObject> authAcctGroupList) {
        // Fills cards in the HashMap's iteration order of currency ids, so which currency lands on
        // which card is not fixed; each card gets its currency, one row per group with a usable
        // account, the group total, and per row the transfer sums and bill ids.
        IDataModel model = this.getModel();
        //按币种归类
        HashMap<Long, List<DynamicObject>> groupsMap = new HashMap<>();
        // 银行id集合
        HashSet<Long> bankIdSet = new HashSet<Long>();
        //信息归类 归类为currencyid，acctgroup对应的map和银行bankid的set
        groupbyCurrency(authAcctGroupList, groupsMap, bankIdSet);

        // Base URL that is put before logos stored as site paths.
        String serviceUrl = UrlService.getDomainContextUrl();

        DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("bd_finorginfo", "id,logo",
            new QFilter[]{new QFilter("id", "in", bankIdSet)});

        // 查询站点URL地址拼接
        Map<Object,String> bankLogoMap = Arrays.stream(dynamicObjects).filter(o->StringUtils.isNotBlank(o.getString("logo")))
        .filter(o->o.getString("logo").contains("/icons/"))
        .collect(Collectors.toMap(DataEntityBase::getPkValue,o->serviceUrl.concat(o.getString("logo")),(a,b)->a));
        // fca从站点取到的logo有三种数据 1.logo为null，2.logo有数据但是没有/icons/,3.logo符合urlurl规则地址
        Map<Object,String> otherLogoMap = Arrays.stream(dynamicObjects).filter(o->StringUtils.isBlank(o.getString("logo"))||
        !o.getString("logo").contains("/icons/"))
            .collect(Collectors.toMap(DataEntityBase::getPkValue,o->StringUtils.defaultString(o.getString("logo")),(a,b)->a));
        // The two filters split the banks with no overlap, so putAll adds entries without
        // replacing any.
        bankLogoMap.putAll(otherLogoMap);

        // Walked by hand so that currencies beyond the twentieth card can be skipped while still
        // being counted.
        Iterator<Map.Entry<Long, List<DynamicObject>>> currencyGroups = groupsMap.entrySet().iterator();
        int i = 0;
        // Set when at least one currency gets no card.
        Boolean isFlagMore = false;
        // 一次性获取到所有币种需要的数据
        Set<Long> curIds = groupsMap.keySet();
        // 根据币种区分的向上，向下数据
        Map<Long, HashMap<String, Map>> curUpMap = this.transBillDataBatch(curIds, "fca_transupbill");
        Map<Long, HashMap<String, Map>> curDownMap = this.transBillDataBatch(curIds, "fca_transdownbill");
        while (currencyGroups.hasNext()) {
            // i counts every currency seen, so after the loop it equals the number of currencies.
            i = i + 1;
            // Currencies past the twentieth get no card; next is still called so the loop moves
            // on.
            if (i > ENTRYNUMS || i <= 0) {
                isFlagMore = true;
                currencyGroups.next();
                continue;
            }
            // Shows the card, since refresh and hideEmptyEntry may have hidden it before.
            this.getView().setVisible(true, FLEXCONTENT + i);
            Map.Entry<Long, List<DynamicObject>> group = currencyGroups.next();
            Long currencyid = group.getKey();
            List<DynamicObject> value = group.getValue();

            // 填入当前卡片的币种
            model.setValue("currency" + i, currencyid);

            // 当前币币种下账户余额总合
            BigDecimal balanceSum = BigDecimal.ZERO;
            // 向上、向下集合
            HashMap<String, Map> transupbillMap = curUpMap.get(currencyid);
            HashMap<String, Map> transdownbillMap = curDownMap.get(currencyid);
            for (DynamicObject fcagroup : value) {
                // 账户、币种下的账户余额
                DynamicObject accountbank = fcagroup.getDynamicObject("accountbank");
                if (accountbank == null) {
                    // A group with no bank account gets no row and adds nothing to the card total.
                    continue;
                }
                // The balance is added and the row created before the bank check. A group whose
                // account has no bank still counts toward the card total and keeps a row with its
                // group but without logo or amounts.
                BigDecimal currBalance = AmtCalcHelper.getA_CurrBalance(accountbank,currencyid);
                balanceSum = balanceSum.add(currBalance);
                // 创建一条 entryentity 账户组数据
                int rowIndex = model.createNewEntryRow("entryentity" + i);
                // 填入 资金组织
                model.setValue("fcagroup" + i, fcagroup.getPkValue(), rowIndex);

                DynamicObject bank = accountbank.getDynamicObject("bank");
                if(bank == null) {
                    continue;
                }
                model.setValue("banklogo" + i, bankLogoMap.get(bank.getPkValue()), rowIndex);
                // 填入 账户余额 acctbalance
                model.setValue("amount" + i, this.changeToTenThousand(currBalance), rowIndex);
                //向上调拨
                setValueTransbill(transupbillMap, fcagroup, rowIndex, "transupamount"+i, "transupids"+i);
                //向下调拨
                setValueTransbill(transdownbillMap, fcagroup, rowIndex, "transdownamount"+i, "transdownids"+i);
                
            }
            //填入账户集合余额，入前端时转到万元值
            model.setValue("amountall" + i, this.changeToTenThousand(balanceSum));
        }
        // Pushes all values set above to the page in one update.
        this.getView().updateView();
        // With 23 currencies, i ends at 23 and the tip says 3 cards were not shown.
        if (isFlagMore) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("本次仅展示20张卡片，剩余%s张卡片未展示。",
                "CashPoolingPlugin_0","tmc-fca-formplugin",new Object[0]),(i-ENTRYNUMS)));
        }
    }

    /**
     * Turns an amount into units of ten thousand for display; the cards' amounts, totals and
     * transfer sums all pass through it.
     */
    private BigDecimal changeToTenThousand(BigDecimal balance) {
        // Scale 4, rounded half up. 123456789 gives 12345.6789, and 0.5 gives 0.0001.
        return balance.divide(TENTHOUSAND, 4, RoundingMode.HALF_UP);
    }

    /**
     * 功能：对传入的加载过页面的数据 以币种维度归类为 map 和银行id集合
     * @param authAcctGroupList
     * @param groupsMap
     */
    private void groupbyCurrency(List<DynamicObject> authAcctGroupList,
        HashMap<Long, List<DynamicObject>> groupsMap, HashSet<Long> bankIdSet) {
        // Groups without a currency are dropped here, so they appear on no card; every other group
        // is added to its currency's list, and the list is created on first sight of that
        // currency.
        for (DynamicObject acctgroup : authAcctGroupList) {
            if(acctgroup.getDynamicObject("currency") == null) {
                continue;
            }
            Long currencyId = acctgroup.getDynamicObject("currency").getLong("id");
            //将该被过滤的含有accountbank数据和bank数据的银行id放入set
            if (acctgroup.getDynamicObject("accountbank") != null && 
                acctgroup.getDynamicObject("accountbank").getDynamicObject("bank") != null) {
                // Bank ids are collected so createEntryCard can load all bank logos in one query.
                Object id = acctgroup.getDynamicObject("accountbank").getDynamicObject("bank").getPkValue();
                if (id != null) {
                    bankIdSet.add((Long)id);
                }
            }

            if (groupsMap.get(currencyId) == null) {
                List<DynamicObject> acctGroupList = new ArrayList<>();
                acctGroupList.add(acctgroup);
                groupsMap.put(currencyId, acctGroupList);
            } else {
                List<DynamicObject> list = groupsMap.get(currencyId);
                list.add(acctgroup);
            }
        }
    }

    // 往carentry设置调拨值
    private void setValueTransbill(HashMap<String, Map> transbillMap, DynamicObject fcagroup, int rowIndex, String transamount, String transids) {
        // Looks up the group by its id as a string, because transBillDataBatch keys its inner maps
        // by the acctgrpid column read as a string.
        if (transbillMap != null) {
            // A group with no paid bill in the window has no entry, so its transfer fields are
            // left unset.
            Map transbillValueMap = transbillMap.get(fcagroup.getString("id"));
            if (transbillValueMap != null) {
                // 金额已换算为万元
                this.getModel().setValue(transamount,
                    transbillValueMap.get("transsucamt"), rowIndex);
                // Bill ids are joined with commas, so ids 101 and 102 are stored as 101,102.
                List<String> transIds = (List<String>) transbillValueMap.get("transIds");
                if (transIds != null) {
                    this.getModel().setValue(transids,
                        String.join(",", transIds.toArray(new String[transIds.size()])), rowIndex);
                }
            }
        }
    }

    // 返回规则：根据币种维度返回 向某账户组调拨数据，每个账户单据转入成功的金额汇总， 对应的单据列表
    private Map<Long, HashMap<String, Map>> transBillDataBatch(Set<Long> currencyIds,String transBill) {
        // No currencies means no query; callers get an empty map.
        if (EmptyUtil.isEmpty(currencyIds)) {
            return new HashMap<>();
        }
        // 当前日期
        Date currentDate = DateUtils.getCurrentDate();
        // 调拨单业务状态：已付款 为过滤条件
        // 调拨单单据日期：创建的时间日期，要求为当天出账T-1的单据，T是调拨执行日
        List<QFilter> qFilters = new ArrayList<>(4);
        // Only paid bills whose entry pay date falls between the two day bounds count, the lower
        // bound inclusive and the upper exclusive, and only bills in one of the card currencies.
        qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.PAYED.getValue()));
        qFilters.add(new QFilter("entrys.paydate", ">=", DateUtils.getLastDay(currentDate, 1)));
        qFilters.add(new QFilter("entrys.paydate", "<", DateUtils.getLastDay(currentDate, 0)));
        qFilters.add(new QFilter("currency", "in", currencyIds));
        // 定义返回
        Map<Long, HashMap<String, Map>> maps = new HashMap<>(currencyIds.size());
        // Each currency starts with an empty map, so later lookups by a queried currency never
        // return null.
        for (Long currencyId : currencyIds) {
            maps.put(currencyId, new HashMap<>());
        }

        // 按币种查当日付款日期为t-1的向某账户组转账调拨单数据
        try (DataSet transbillDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), transBill,
            "id,acctgrpid,transsucamt,currency.id", qFilters.toArray(new QFilter[0]), "");
            // The query filters on entry pay dates, so one bill can come back once for each matching
            // entry row. Grouping first on id, group, amount and currency leaves one row per bill
            // before the sum. A bill of 50000 with three matching entries therefore adds 50000, shown
            // as 5.0000, not 150000. A data set is read once, so the sums read a copy.
            DataSet sumDataSet = transbillDS.copy()
                .groupBy(new String[] {"id", "acctgrpid", "transsucamt", "currency.id"})
                .finish().groupBy(new String[] {"currency.id", "acctgrpid"}).sum("transsucamt").finish();
            DataSet billIdDataSet = transbillDS.groupBy(new String[] {"currency.id", "acctgrpid", "id"}).finish()) {
            // The first pass builds each group's map with its summed amount in units of ten
            // thousand.
            for (Row row : sumDataSet) {
                Long rowCurId = row.getLong("currency.id");
                String rowAcctgrpid = row.getString("acctgrpid");
                BigDecimal sumAmt = row.getBigDecimal("transsucamt");
                HashMap<String,Map> transbillMap = maps.get(rowCurId);
                HashMap<String, BigDecimal> map = new HashMap<>();
                map.put("transsucamt", this.changeToTenThousand(sumAmt));
                transbillMap.put(rowAcctgrpid, map);
                maps.put(rowCurId, transbillMap);
            }
            // The second pass adds bill ids to those maps; every currency and group pair here also
            // came out of the first pass, since both data sets come from the same rows, so the map
            // looked up exists.
            for (Row row : billIdDataSet) {
                Long rowCurId = row.getLong("currency.id");
                String acctgroup = row.getString("acctgrpid");
                String billId = row.getString("id");
                HashMap<String, Map> transbillMap = maps.get(rowCurId);
                Map map = transbillMap.get(acctgroup);
                List<String> transIds = map.containsKey("transIds") ? (List<String>) map.get("transIds") : new ArrayList<>();
                transIds.add(billId);
                map.put("transIds", transIds);
                transbillMap.put(acctgroup, map);
                maps.put(rowCurId, transbillMap);
            }
        }
        // Result shape: currency id to group id to a map with transsucamt and transIds.
        return maps;
    }

    /**
     * 已授权且状态为有效的资金账户组数据，用户有现金池配置时只取配置中的账户组
     * @param selectProperties 指定查询的属性
     */
    private List<DynamicObject> getTargetAcctGroups(String selectProperties) {
        // 当前用户有权限的资金组织
        List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
            this.getView().getFormShowParameter().getAppId(), "fca_acctgroup", "47150e89000000ac");
        // Base filter: enabled groups of the orgs the user is authorized for.
        List<QFilter> qfilters = new ArrayList<>();
        qfilters.add(new QFilter("enable", "=", true));
        qfilters.add(new QFilter("company", "in", authOrgList));
        List<DynamicObject> userSettings = this.getUserSetting();
        // When userSettings is empty, size is 0, so the second part can't hold; the id filter is
        // therefore added exactly when EmptyUtil reports the list as non-empty.
        if (!EmptyUtil.isEmpty(userSettings) || userSettings.size() == 1 
            && userSettings.get(0).getDynamicObject("acctgroup") == null) {
            // 用户已配置过现金池业务
            List<Object> acctGroupIds = new ArrayList<>();
            // Only settings whose group loads as a non-empty object contribute an id.
            for (DynamicObject userSetting : userSettings) {
                DynamicObject acctgroup = userSetting.getDynamicObject("acctgroup");
                if (EmptyUtil.isNoEmpty(acctgroup)) {
                    acctGroupIds.add(acctgroup.getPkValue());
                }
            }
            // With settings present, only the configured groups are loaded.
            qfilters.add(new QFilter("id","in",acctGroupIds));
        }
        // 查找是否存在子账户组数据
        List<DynamicObject> authAcctGroupList = Stream
            .of(TmcDataServiceHelper.load("fca_acctgroup", selectProperties, qfilters.toArray(new QFilter[0])))
            .collect(Collectors.toList());
        return authAcctGroupList;
    }

    /**
     * Opens the transaction detail list in a new main tab, limited to the current month's bizdate
     * and, when a group is found, to that group's account and the account's company.
     */
    private void showTransDetail(ListShowParameter fsp,String num) {
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setBillFormId("bei_transdetail");
        List<QFilter> qFiltersCol = fsp.getListFilterParameter().getQFilters();
        ArrayList<QFilter> qFilters = new ArrayList<>();
        QFilter firstDayOfCurMonth = new QFilter("bizdate", ">=", DateUtils.getFirstDayOfCurMonth());
        QFilter lastDayOfCurMonth = new QFilter("bizdate", "<", DateUtils.getLastDayOfCurMonth());
        // 当前页面行所对应的资金账户组
        DynamicObject fcagroup = (DynamicObject)this.getModel().getValue("fcagroup"+num);
        // Without a group only the month filters apply.
        if(!EmptyUtil.isEmpty(fcagroup)){
            Object accountbankId = fcagroup.getDynamicObject("accountbank").getPkValue();
            QFilter accountbank = new QFilter("accountbank.id","=",accountbankId);
            DynamicObject accountbankDO = TmcDataServiceHelper.loadSingle(accountbankId, "am_accountbank");
            // The company filter is added only when the account record loads.
            if (!EmptyUtil.isEmpty(accountbankDO)){
                QFilter company = new QFilter("company.id","=",accountbankDO.getDynamicObject("company").getPkValue());
                qFilters.add(company);
            }
            qFilters.add(accountbank);
        }
        qFilters.add(firstDayOfCurMonth);
        qFilters.add(lastDayOfCurMonth);
        // The filters are appended to the list's own filter collection, so they take effect when
        // the form opens.
        qFiltersCol.addAll(qFilters);
        this.getView().showForm(fsp);
    }

    /**
     *  切换到调拨单列表页面，设置需要展示的单据即可
     * @param formId 指定要跳转到的调拨页面的标识
     */
    private void showTransBillPage(String formId,String num) {
        // Uses the card entry's current row to find which group the button refers to.
        int index = this.getModel().getEntryCurrentRowIndex("entryentity"+num);
        // 当前页面行所对应的资金账户组
        DynamicObject entryRow = this.getModel().getEntryRowEntity("entryentity"+num, index);
        DynamicObject acctGroup = entryRow.getDynamicObject("fcagroup"+num);
        // Bill ids are found again here rather than read from the row's stored id field.
        List<Object> billIds = this.loadTransBill(acctGroup, formId);
        ListShowParameter showParameter = new ListShowParameter();
        // The list shows only the bills found, in a new main tab of the given bill form.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", billIds));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId(formId);
        this.getView().showForm(showParameter);
    }

    /**
     *  查询账户组对应的已付款调拨单id
     * @param acctGroup
     * @param entity
     * @return 调拨单id列表
     */
    private List<Object> loadTransBill(DynamicObject acctGroup,String entity) {
        // Applies the same status and pay date window as transBillDataBatch, but matches on the
        // group's currency and bank account rather than on the group id.
        List<Object> billIds = new ArrayList<>();
        Date currentDate = DateUtils.getCurrentDate();
        // 调拨单业务状态：已付款 为过滤条件
        // 调拨单单据日期：创建的时间日期，要求为当天出账T-1的单据，T是调拨执行日
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.PAYED.getValue()));
        // Both date bounds are combined with and into one filter on the entry pay date.
        qFilters.add(new QFilter("entrys.paydate", ">=", DateUtils.getLastDay(currentDate, 1))
            .and("entrys.paydate", "<", DateUtils.getLastDay(currentDate, 0)));
        qFilters.add(new QFilter("currency", "=", acctGroup.getDynamicObject("currency").getPkValue()));
        qFilters.add(new QFilter("accountbank", "=",acctGroup.getDynamicObject("accountbank").getPkValue()));

        DynamicObject[] transBills =
            TmcDataServiceHelper.load(entity, "id", qFilters.toArray(new QFilter[0]));
        // Each loaded bill adds its primary key once; with no match the list is empty.
        Stream.of(transBills).forEach(v -> billIds.add(v.getPkValue()));
        return billIds;
    }

}
