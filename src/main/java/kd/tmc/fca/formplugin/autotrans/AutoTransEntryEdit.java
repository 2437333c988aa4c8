/*
 * Restricts and cascades the base-data pickers on an auto-transfer entry form. registerListener
 * attaches three before-selection hooks. The pay currency picker requires a pay organization. The
 * payer account picker requires both organization and currency and filters accounts by them, and
 * the payee account picker requires a payee organization and filters by it. propertyChanged keeps
 * the chain consistent by clearing values chosen under an organization or currency that has since
 * changed. Each hook reads the model when its picker opens, so filters use the field values
 * current at that moment.
 */
package kd.tmc.fca.formplugin.autotrans;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 定时划转分录编辑插件
 */
public class AutoTransEntryEdit extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each hook reads the model on its own when its picker opens, so the order of these three
        // registrations does not matter.
        this.setPayCurrencyListener();
        this.setPayerAccBankListener();
        this.setPayeeAccBankListener();

    }

    /**
     * 设置付款币种监听
     */
    private void setPayCurrencyListener() {
        BasedataEdit payCurrencyEdit = getControl("e_paycurrency");
        IDataModel model = this.getModel();
        payCurrencyEdit.addBeforeF7SelectListener(evt -> {
            DynamicObject payOrg = (DynamicObject) model.getValue("e_payorg");
            // Cancelling the event stops the picker from opening, so no currency can be chosen
            // before an organization; the tip names the missing field.
            if (EmptyUtil.isEmpty(payOrg)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写付款组织。",
                        "TransBillEdit_22", "tmc-fca-formplugin"));
                evt.setCancel(true);
            }
        });
    }

    /**
     * 设置付款方银行账号监听
     */
    private void setPayerAccBankListener() {
        BasedataEdit payerAccBankBillEdit = getControl("e_payeraccbank");
        IDataModel model = this.getModel();
        payerAccBankBillEdit.addBeforeF7SelectListener(evt -> {
            DynamicObject payOrg = (DynamicObject) model.getValue("e_payorg");
            DynamicObject payCurrency = (DynamicObject) model.getValue("e_paycurrency");
            // Both fields feed the account filter below, so the picker is blocked if either is
            // missing, and the return keeps the filter from being built with a null organization.
            if (EmptyUtil.isEmpty(payOrg) || EmptyUtil.isEmpty(payCurrency)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写付款组织和付款币种。",
                        "TransBillEdit_23", "tmc-fca-formplugin"));
                evt.setCancel(true);
                return;
            }

            // 组装自定义参数
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
            // Only accounts of the payer organization in normal status are offered.
            QFilter qFilter = new QFilter("acctstatus", QCP.equals, "normal")
                    .and(new QFilter("company", QCP.equals, payOrg.getPkValue()));
            // The in-condition on currency.fbasedataid.id matches accounts whose currency list
            // contains the selected currency, e.g. payer org A with currency X offers only normal
            // accounts of A that list X.
            DynamicObject currency = (DynamicObject) this.getModel().getValue("e_paycurrency");
            if (currency != null) {
                qFilter.and(new QFilter("currency.fbasedataid.id", QCP.in, currency.getPkValue()));
            }
            // 把过滤参数写入listFilterParameter
            parameter.getListFilterParameter().setFilter(qFilter);
        });

    }

    /**
     * 设置收款方银行账号监听
     */
    private void setPayeeAccBankListener() {
        BasedataEdit payeeAccBankBillEdit = getControl("e_payeeaccbank");
        IDataModel model = this.getModel();
        payeeAccBankBillEdit.addBeforeF7SelectListener(evt -> {
            DynamicObject payeeOrg = (DynamicObject) model.getValue("e_payee");
            // Cancelling here blocks the picker until a payee organization exists, and the return
            // avoids building the company condition from a null value.
            if (EmptyUtil.isEmpty(payeeOrg)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写收款组织。",
                        "TransBillEdit_24", "tmc-fca-formplugin"));
                evt.setCancel(true);
                return;
            }

            // 组装自定义参数
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
            // Only accounts of the payee organization in normal status are offered.
            QFilter qFilter = new QFilter("acctstatus", QCP.equals, "normal")
                    .and(new QFilter("company", QCP.equals, payeeOrg.getPkValue()));

            // 把过滤参数写入listFilterParameter
            parameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Clears the fields that depend on the changed one, because a value picked under the old
     * filter may no longer pass it. Changing e_payorg empties e_paycurrency and e_payeraccbank.
     * Changing only e_paycurrency keeps the organization but drops the payer account. Changing
     * e_payee drops the payee account, and any other field clears nothing.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "e_payorg":
                this.getModel().setValue("e_paycurrency", null);
                this.getModel().setValue("e_payeraccbank", null);
                break;
            case "e_paycurrency":
                this.getModel().setValue("e_payeraccbank", null);
                break;
            case "e_payee":
                this.getModel().setValue("e_payeeaccbank", null);
                break;
            default:
                break;
        }
    }
}
