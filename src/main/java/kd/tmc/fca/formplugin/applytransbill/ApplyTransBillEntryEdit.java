/*
 * Fills the read-only balance columns of the "entrys" grid on this bill: current and usable
 * balance for each row's subacct, and for the bank account linked to each row's inneracct.
 * Balances are refreshed for every row after data binding, for a single row when one of the two
 * account fields changes, for newly added rows, and for selected rows on the "refreshbalance"
 * operation. Both update methods write between beginInit and endInit, redraw the grid and then
 * restore the saved data-changed flag, so computed balances do not leave the bill looking edited.
 */
package kd.tmc.fca.formplugin.applytransbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.tmc.fbp.common.bean.BizBalanceModelBean;
import kd.tmc.fbp.common.enums.BalanceTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.service.model.BalanceModelService;
import kd.tmc.fca.common.helper.AmtCalcHelper;

/**
 * @Descripton: 调拨申请单编辑插件
 */
public class ApplyTransBillEntryEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateBalance();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Only the first entry of the change set is read, so one row index is refreshed per
        // property change.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (fieldKey) {
            case "subacct" :
                // Only the changed account's pair of balance columns is recomputed; the other pair
                // on that row is left as it was.
                updateSubBalance(new int[]{rowIndex});
                break;
            case "inneracct" :
                updateInnerBalance(new int[]{rowIndex});
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String opKey = source.getOperateKey();
        // 如果是刷新余额，判断是否选中行
        if ("refreshbalance".equals(opKey)) {
            EntryGrid entryEntity = this.getView().getControl("entrys");
            int[] selectRows = entryEntity.getSelectRows();
            // Cancelling on an empty selection means afterDoOperation only runs refreshbalance
            // with at least one selected row.
            if (selectRows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "ApplyTransBillEntryEdit_0", "tmc-fca-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        // Rows are re-read from the grid here rather than passed from beforeDoOperation; both
        // methods take the same array, so sub and inner balances refresh together.
        if ("refreshbalance".equals(opKey)) {
            EntryGrid entryEntity = this.getView().getControl("entrys");
            int[] selectRows = entryEntity.getSelectRows();
            updateSubBalance(selectRows);
            updateInnerBalance(selectRows);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // 更新新增行余额
        int[] selectRows = Arrays.stream(e.getRowDataEntities()).mapToInt(RowDataEntity::getRowIndex).toArray();
        updateSubBalance(selectRows);
        updateInnerBalance(selectRows);
    }

    /**
     * 更新转出余额和内部账户余额
     * */
    private void updateBalance() {
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entrys");
        // An empty entry skips both updates, so nothing is written or redrawn.
        if (!entry.isEmpty()) {
            // 创建一个集合，包含从0到entry.size()-1的所有数字
            List<Integer> rowIndexList = new ArrayList<>(entry.size());
            // Builds every row index, e.g. three rows give [0, 1, 2], so each row is filled when
            // the bill is shown.
            for (int i = 0; i < entry.size(); i++) {
                rowIndexList.add(i);
            }
            int[] selectRows = rowIndexList.stream().mapToInt(Integer::intValue).toArray();
            updateSubBalance(selectRows);
            updateInnerBalance(selectRows);
        }
    }

    /**
     * 更新转出余额
     * */
    private void updateSubBalance(int[] selectRows) {
        // Saved before any setValue so that it can be put back at the end of either branch.
        boolean isChanged = this.getModel().getDataChanged();
        DynamicObject org = (DynamicObject)this.getModel().getValue("company");
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        Long pkId = this.getModel().getDataEntity().getLong("id");
        if (org != null && currency != null) {
            Long currencyId = currency.getLong("id");
            Long orgId = org.getLong("id");
            String entityKey = this.getModel().getDataEntity().getDataEntityType().getName();
            // The balance type for sub accounts is read per organisation from the FCS application
            // parameter "balancevalue"; inner accounts use the fixed BALANCE type instead.
            String balanceType = TmcParameterHelper.getAppStringParameter(TmcAppEnum.FCS.getId(), orgId, "balancevalue");
            BalanceModelService balanceModelService = new BalanceModelService();
            this.getModel().beginInit();
            for (int i : selectRows) {
                DynamicObject bankAcct = (DynamicObject)this.getModel().getValue("subacct", i);
                if (bankAcct != null) {
                    // 实时的业务余额
                    BizBalanceModelBean bizBalanceModelBean = balanceModelService.getRunningBalance(balanceType, bankAcct.getLong("id"), currencyId);
                    BigDecimal currentBalance = bizBalanceModelBean.getAmount();
                    // Usable balance is derived from the current balance together with the bill
                    // type name, account, currency, organisation and this bill's id.
                    BigDecimal usableBalance = AmtCalcHelper.getBalanceModelAmount(entityKey, bankAcct, currencyId, orgId, pkId, currentBalance);
                    this.getModel().setValue("subcurbalance", currentBalance, i);
                    this.getModel().setValue("subvalbalance", usableBalance, i);
                    continue;
                }
                // A row whose account was cleared gets its balances set to null, so no stale
                // figures from a previous account remain.
                this.getModel().setValue("subcurbalance", null, i);
                this.getModel().setValue("subvalbalance", null, i);
            }
            this.getModel().endInit();
            this.getView().updateView("entrys");
            this.getModel().setDataChanged(isChanged);
            return;
        }
        // Without both company and currency no balance can be looked up, so every requested row is
        // cleared instead.
        this.getModel().beginInit();
        for (int i : selectRows) {
            this.getModel().setValue("subcurbalance", null, i);
            this.getModel().setValue("subvalbalance", null, i);
        }
        this.getModel().endInit();
        this.getView().updateView("entrys");
        this.getModel().setDataChanged(isChanged);
    }
    /**
     * 更新内部账户余额
     * */
    private void updateInnerBalance(int[] selectRows) {
        // Same flow as updateSubBalance, applied to the inner account columns.
        boolean isChanged = this.getModel().getDataChanged();
        DynamicObject org = (DynamicObject)this.getModel().getValue("company");
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        Long pkId = this.getModel().getDataEntity().getLong("id");
        if (org != null && currency != null) {
            Long currencyId = currency.getLong("id");
            Long orgId = org.getLong("id");
            String entityKey = this.getModel().getDataEntity().getDataEntityType().getName();
            BalanceModelService balanceModelService = new BalanceModelService();
            this.getModel().beginInit();
            for (int i : selectRows) {
                DynamicObject innerBankAcct = (DynamicObject)this.getModel().getValue("inneracct", i);
                if (innerBankAcct != null) {
                    // 实时的业务余额，先通过内部账户获取对应的银行账户
                    DynamicObject bankAcct = TmcAccountHelper.getBankAcctByInnerAcct(innerBankAcct);
                    BizBalanceModelBean bizBalanceModelBean = balanceModelService.getRunningBalance(BalanceTypeEnum.BALANCE.getValue(), bankAcct.getLong("id"), currencyId);
                    BigDecimal currentBalance = bizBalanceModelBean.getAmount();
                    BigDecimal usableBalance = AmtCalcHelper.getBalanceModelAmount(entityKey, bankAcct, currencyId, orgId, pkId, currentBalance);
                    this.getModel().setValue("innercurbalance", currentBalance, i);
                    this.getModel().setValue("innervalbalance", usableBalance, i);
                    continue;
                }
                // Clearing here mirrors the sub-account case for rows with no inner account.
                this.getModel().setValue("innercurbalance", null, i);
                this.getModel().setValue("innervalbalance", null, i);
            }
            this.getModel().endInit();
            this.getView().updateView("entrys");
            this.getModel().setDataChanged(isChanged);
            return;
        }
        // The missing-company-or-currency case clears only the inner balance columns, leaving sub
        // balances to updateSubBalance.
        this.getModel().beginInit();
        for (int i : selectRows) {
            this.getModel().setValue("innercurbalance", null, i);
            this.getModel().setValue("innervalbalance", null, i);
        }
        this.getModel().endInit();
        this.getView().updateView("entrys");
        this.getModel().setDataChanged(isChanged);
    }
}
