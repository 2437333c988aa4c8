/*
 * Keeps the per-row internal account and balance fields of a transfer bill's entrys grid in step
 * with the chosen accounts. On binding it fills inneracct for every row and recalculates both
 * balance pairs for all rows. Changing a sub account clears inneracctbank, resolves inneracct
 * again and recalculates the sub account balance, while changing inneracctbank recalculates the
 * internal balance. The refreshbalance operation is cancelled without a row selection and
 * afterwards recalculates the selected rows.
 */
package kd.tmc.fca.formplugin.transbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.tmc.fbp.common.bean.BizBalanceModelBean;
import kd.tmc.fbp.common.enums.BalanceTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.service.model.BalanceModelService;
import kd.tmc.fca.common.helper.AmtCalcHelper;
import kd.tmc.fca.common.helper.TransBillHelper;

public class TransBillEntryEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entry = getModel().getEntryEntity("entrys");
        // Nothing runs for a bill without entries; otherwise every row index from 0 to size minus
        // one is collected so both balance refreshes cover the whole grid.
        if (!entry.isEmpty()) {
            //保留原有的修改状态，带出数据后恢复
            boolean isChanged = getModel().getDataChanged();
            List<Integer> rowIndexList = new ArrayList(entry.size());
            for (int i = 0; i < entry.size(); i++) {
                rowIndexList.add(i);
            }
            //带出内部账户
            setSubInnerAcctOnLoad();
            //刷新所有行的余额
            int[] selectRows = rowIndexList.stream().mapToInt(Integer::intValue).toArray();
            updateBalance(selectRows);
            updateInnerBalance(selectRows);
            // Restores the flag captured before loading, so these derived values do not mark the
            // bill as edited.
            getModel().setDataChanged(isChanged);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Only the first change-set entry is read; its row index and new value drive the branch
        // below.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (fieldKey) {
            case "subacct":
                // 子户变更时重新带出内部户并刷新余额
                Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = null;
                // A cleared sub account leaves the map null, which makes setSubInnerAcct clear
                // inneracct for the row.
                if (newValue != null ) {
                    DynamicObject subAcct = (DynamicObject) newValue;
                    HashSet<Object> bankAccountIds = new HashSet<>(1);
                    bankAccountIds.add(subAcct.getPkValue());
                    orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);
                }
                // The previously chosen internal bank account is dropped whenever the sub account
                // changes, before the new internal account is resolved.
                getModel().setValue("inneracctbank",null,rowIndex);
                setSubInnerAcct(rowIndex,orgInnerAccountMap);
                updateBalance(new int[]{rowIndex});
                break;
            case "inneracctbank":
                updateInnerBalance(new int[]{rowIndex});
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String opKey = source.getOperateKey();
        if("refreshbalance".equals(opKey)){
            EntryGrid entryEntity = getView().getControl("entrys");
            int[] selectRows = entryEntity.getSelectRows();
            // An empty selection cancels the refresh with a tip instead of running it on no rows.
            if(selectRows.length==0){
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TransBillEntryEdit_0", "tmc-fca-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if("refreshbalance".equals(opKey)) {
            EntryGrid entryEntity = getView().getControl("entrys");
            // The grid selection is read again after the operation, and both balance pairs are
            // recomputed for those rows.
            int[] selectRows = entryEntity.getSelectRows();
            updateBalance(selectRows);
            updateInnerBalance(selectRows);
        }
    }

    /**
     * Recomputes subcurbalance and subvalbalance for the given rows from each row's sub account;
     * without a header company or currency, every given row is cleared instead.
     */
    private void updateBalance(int[] selectRows) {

        boolean isChanged = getModel().getDataChanged();
        DynamicObject org = (DynamicObject) getModel().getValue("company");
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        Long pkId = getModel().getDataEntity().getLong("id");
        if(org != null && currency != null){
            Long currencyId = currency.getLong("id");
            Long orgId = org.getLong("id");
            String entityKey = getModel().getDataEntity().getDataEntityType().getName();
            // The balance type comes from the FCS application parameter balancevalue of the bill's
            // company, whereas the internal balance always uses BALANCE.
            String balanceType = TmcParameterHelper.getAppStringParameter(TmcAppEnum.FCS.getId(),orgId, "balancevalue");
            BalanceModelService balanceModelService = new BalanceModelService();
            getModel().beginInit();
            for(int i :selectRows) {
                DynamicObject bankAcct = (DynamicObject)getModel().getValue("subacct",i);
                if(bankAcct!=null) {
                    BizBalanceModelBean bizBalanceModelBean = balanceModelService.getRunningBalance(balanceType, bankAcct.getLong("id"), currencyId);
                    BigDecimal currentBalance = bizBalanceModelBean.getAmount();
                    // The current balance is the running balance of the account in the bill
                    // currency; AmtCalcHelper derives the usable balance from it using this bill's
                    // entity key and id.
                    BigDecimal usableBalance = AmtCalcHelper.getBalanceModelAmount(entityKey, bankAcct, currencyId, orgId, pkId, currentBalance);
                    getModel().setValue("subcurbalance", currentBalance, i);
                    getModel().setValue("subvalbalance", usableBalance, i);
                }else{
                    getModel().setValue("subcurbalance", null,i);
                    getModel().setValue("subvalbalance", null,i);
                }
            }
            getModel().endInit();
            getView().updateView("entrys");
            // Values are written inside an init block, the grid is redrawn once, and the dirty
            // flag saved on entry is restored.
            getModel().setDataChanged(isChanged);
        }else{
            getModel().beginInit();
            for(int i :selectRows) {
                getModel().setValue("subcurbalance", null,i);
                getModel().setValue("subvalbalance", null,i);
            }
            getModel().endInit();
            getView().updateView("entrys");
            getModel().setDataChanged(isChanged);
        }
    }


    /**
     * Follows the same flow as updateBalance but for inneracctbank, writing innercurbalance and
     * innervalbalance with the fixed BALANCE type.
     */
    private void updateInnerBalance(int[] selectRows) {

        boolean isChanged = getModel().getDataChanged();
        DynamicObject org = (DynamicObject) getModel().getValue("company");
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        Long pkId = getModel().getDataEntity().getLong("id");
        if(org != null && currency != null){
            Long currencyId = currency.getLong("id");
            Long orgId = org.getLong("id");
            String entityKey = getModel().getDataEntity().getDataEntityType().getName();
            BalanceModelService balanceModelService = new BalanceModelService();
            getModel().beginInit();
            for(int i :selectRows) {
                DynamicObject innerBankAcct = (DynamicObject)getModel().getValue("inneracctbank",i);
                if(innerBankAcct!=null) {
                    BizBalanceModelBean bizBalanceModelBean = balanceModelService.getRunningBalance(BalanceTypeEnum.BALANCE.getValue(), innerBankAcct.getLong("id"), currencyId);
                    BigDecimal currentBalance = bizBalanceModelBean.getAmount();
                    BigDecimal usableBalance = AmtCalcHelper.getBalanceModelAmount(entityKey, innerBankAcct, currencyId, orgId, pkId, currentBalance);
                    getModel().setValue("innercurbalance", currentBalance, i);
                    getModel().setValue("innervalbalance", usableBalance, i);
                }else{
                    getModel().setValue("innercurbalance", null,i);
                    getModel().setValue("innervalbalance", null,i);
                }
            }
            getModel().endInit();
            getView().updateView("entrys");
            getModel().setDataChanged(isChanged);
        }else{
            getModel().beginInit();
            for(int i :selectRows) {
                getModel().setValue("innercurbalance", null,i);
                getModel().setValue("innervalbalance", null,i);
            }
            getModel().endInit();
            getView().updateView("entrys");
            getModel().setDataChanged(isChanged);
        }
    }


    /**
     * 根据子户账号设置对应的内部户
     */
    private void setSubInnerAcct(int index,Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap) {

        // inneracct is cleared unless the row's sub account, company and currency all have values.
        if (getModel().getValue("subacct", index) != null && getModel().getValue("company", index) != null && getModel().getValue("currency", index) != null) {
            DynamicObject  innerAccount = null;
            if(orgInnerAccountMap != null){
                DynamicObject subAcct = (DynamicObject)getModel().getValue("subacct", index);
                DynamicObject company = (DynamicObject)getModel().getValue("company");
                DynamicObject currency = (DynamicObject)getModel().getValue("currency");
                // The map is keyed by company primary key, then by sub account primary key; a null
                // map or an unknown company leaves innerAccount null.
                if(orgInnerAccountMap.containsKey(company.getPkValue())){
                    innerAccount = orgInnerAccountMap.get(company.getPkValue()).get(subAcct.getPkValue());
                    // 内部户币别不包含单据币别时不带出
                    if(innerAccount!=null){
                        DynamicObjectCollection currencies = innerAccount.getDynamicObjectCollection("currency");
                        // The internal account's currency field holds several values; their base
                        // data ids are compared with the primary key of the bill currency.
                        List<Object> currencyIdList = currencies.stream().map(c -> c.get("fbasedataid_id")).collect(Collectors.toList());
                        if (!currencyIdList.contains(currency.getPkValue())) {
                            innerAccount = null;
                        }
                    }
                }
            }
            if(innerAccount == null){
                getModel().setValue("inneracct", null, index);
            }else {
                // 取内部户对应的银行账户
                DynamicObject bankAcctByInnerAcct = TmcAccountHelper.getBankAcctByInnerAcct(innerAccount);
                // inneracct receives the bank account behind the internal account, not the
                // internal account itself.
                getModel().setValue("inneracct", bankAcctByInnerAcct, index);
            }
        }else{
            getModel().setValue("inneracct", null, index);
        }

    }


    /**
     * 加载时为各分录带出内部户
     */
    private void setSubInnerAcctOnLoad() {
        DynamicObjectCollection entries = getModel().getEntryEntity("entrys");
        Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = null;
        // The lookup map is built only for bills in saved status, from the sub accounts of rows
        // that have one and no inneracctbank; for other statuses the map stays null and such rows
        // get inneracct cleared.
        if(BillStatusEnum.SAVE.getValue().equals(getModel().getValue("billstatus"))) {
            Set<Object> bankAccountIds = entries.stream().filter(d->d.getDynamicObject("subacct") != null && d.get("inneracctbank") == null).map(r -> r.getDynamicObject("subacct").getPkValue()).collect(Collectors.toSet());
            orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);
        }
        // Example for a saved bill: row 0 has sub account A and no inneracctbank, row 1 has
        // inneracctbank set, and row 2 has no sub account. Row 0 is resolved through the map entry
        // for A, row 1 copies inneracctbank into inneracct, and row 2 is cleared.
        for(int i=0;i < entries.size();i++){
            if(getModel().getValue("inneracctbank",i) == null){
                setSubInnerAcct(i,orgInnerAccountMap);
            }else{
                getModel().beginInit();
                // An existing inneracctbank is copied into inneracct inside an init block, and
                // only that cell is redrawn.
                getModel().setValue("inneracct",getModel().getValue("inneracctbank",i),i);
                getModel().endInit();
                getView().updateView("inneracct",i);
            }
        }

    }


}
