/*
 * Shows an auto-transfer execution log and links it to the documents it produced. afterBindData
 * shows one of two entry grids according to the log's type. For up and down transfers it loads the
 * generated bills in one query and rewrites each successful row's detail with that bill's current
 * payment status or a note that the bill is gone. hyperLinkClick and click resolve a bill number
 * or the plan number to a stored record and open it through showForm, warning the user when none
 * is found. beforeClosed turns off the change check, since the detail rewrite edits the model on
 * load.
 */
package kd.tmc.fca.formplugin.autotrans;

import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.enums.ExecstatusEnum;
import kd.tmc.fca.common.enums.FcaOperNameEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.enums.FcaTransTypeEnum;

/**
 * 定时划转日志编辑插件
 */
public class AutoTransLogEdit extends AbstractBasePlugIn implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Both grids send bill-number link clicks to hyperLinkClick, which tells them apart by
        // field name and log type.
        EntryGrid entryGrid = this.getControl("entry");
        entryGrid.addHyperClickListener(this);

        EntryGrid entry2Grid = this.getControl("entry2");
        entry2Grid.addHyperClickListener(this);

        ((TextEdit) this.getView().getControl("autotrans")).addButtonClickListener(this);
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        DynamicObject autoTransLog = this.getModel().getDataEntity();
        String type = autoTransLog.getString("type");
        boolean isTransfer = FcaTransTypeEnum.TRANSFER.getValue().equals(type);

        // Transfer logs use entry2 and other types use entry, so exactly one of the two grids is
        // visible.
        this.getView().setVisible(!isTransfer, "entry");
        this.getView().setVisible(isTransfer, "entry2");

        // Only up and down transfer rows get their detail refreshed; transfer logs keep the stored
        // text.
        if (isTransfer) {
            return;
        }

        DynamicObjectCollection entrys = autoTransLog.getDynamicObjectCollection("entry");
        // Only successful rows produced a bill, so only their numbers are collected, letting one
        // batch load replace a query per row.
        List<String> bills = entrys.stream()
                .filter(v -> v.getString("status").equals(ExecstatusEnum.SUCCESS.getValue()))
                .map(v -> v.getString("billno"))
                .collect(Collectors.toList());
        // With no successful rows there is nothing to refresh and no query is run.
        if (EmptyUtil.isEmpty(bills)) {
            return;
        }

        // Maps the log type to the bill entity, e.g. "transup" loads fca_transupbill and
        // "transdown" loads fca_transdownbill.
        String entityName = type.equals("transup") ? "fca_transupbill"
                : type.equals("transdown") ? "fca_transdownbill" : "";
        // 查询划拨单
        DynamicObject[] transBills = TmcDataServiceHelper.load(entityName,
                "billno,entrys,paystatus,subacct",
                new QFilter[] {new QFilter("billno", QCP.in, bills)});

        int size = entrys.size();
        for (int i = 0; i < size; i++) {
            DynamicObject entry = entrys.get(i);
            String billno = entry.getString("billno");
            String status = entry.getString("status");

            if (status.equals(ExecstatusEnum.SUCCESS.getValue())) {
                String execDetl = "";
                // An empty load result means none of the collected bills still exist, so every
                // successful row reports that its bill was deleted.
                if (EmptyUtil.isEmpty(transBills)) {
                    execDetl = ResManager.loadKDString("划拨单已成功生成，单据已删除。","AutoTransLogEdit_2",
                            "tmc-fca-formplugin");

                } else {
                    // A number that is missing from the loaded bills means that bill was deleted
                    // after the log was written.
                    DynamicObject transBill = Stream.of(transBills)
                            .filter(v -> v.getString("billno").equals(billno))
                            .findFirst().orElse(null);
                    if (null == transBill) {
                        execDetl = ResManager.loadKDString("划拨单已成功生成，单据已删除。","AutoTransLogEdit_2",
                                "tmc-fca-formplugin");
                    } else {
                        DynamicObjectCollection billEntrys = transBill.getDynamicObjectCollection("entrys");
                        // A bill can hold several entries; the one whose sub-account equals this
                        // log row's sbankacct carries the payment status for this row.
                        Optional<DynamicObject> option = billEntrys.stream()
                                .filter(v -> v.getDynamicObject("subacct").getPkValue()
                                        .equals(entry.getDynamicObject("sbankacct").getPkValue()))
                                .findFirst();
                        if (option.isPresent()) {
                            String payStatus = FcaTransPayStatusEnum.getName(option.get().getString("paystatus"));
                            // When the status code has no display name the row's stored detail is
                            // kept; otherwise the name is put into the current-payment-status
                            // message.
                            execDetl = EmptyUtil.isEmpty(payStatus) ? entry.getString("detail") :
                                    String.format(ResManager.loadKDString("划拨单生成成功，当前付款状态：%s。", "AutoTransLogEdit_3",
                                            "tmc-fca-formplugin"), payStatus);
                        }
                    }
                }
                // Index i is the row's position in the same entry collection, so the text lands on
                // the row it was computed for. If no bill entry matched the account, execDetl
                // keeps its initial value.
                this.getModel().setValue("detail", execDetl, i);
            }
        }
    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // afterBindData writes detail values into the model on load; with the check off, closing
        // does not treat them as user edits.
        e.setCheckDataChange(false);
    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = evt.getFieldName();
        switch (key) {
            case "e_billno":
            // "e_billno" comes from entry2 and "billno" from entry; both share the lookup below,
            // and other fields fall through with no action.
            case "billno":
                String type = this.getModel().getDataEntity().getString("type");
                String entityName = null;
                String billNoKey = "billno";
                String entryKey = "entry";
                if (FcaTransTypeEnum.TRANSUP.getValue().equals(type)) {
                    entityName = "fca_transupbill";
                } else if (FcaTransTypeEnum.TRANSDOWN.getValue().equals(type)) {
                    entityName = "fca_transdownbill";
                } else if (FcaTransTypeEnum.TRANSFER.getValue().equals(type)) {
                    // Transfer rows sit in entry2 and keep their number under e_billno, so both
                    // keys switch before the row is read.
                    billNoKey = "e_billno";
                    entryKey = "entry2";
                    // For transfers the target depends on the operation the log recorded. Both
                    // transfer-apply operations open cas_transferapply, and both transfer-save
                    // operations open cas_paybill_spanmainpart. Any other operation leaves
                    // entityName null, so the click does nothing.
                    String operateName = this.getModel().getDataEntity().getString("opername");
                    // 转账申请
                    if (FcaOperNameEnum.SAVE_TRANSFER_APPLY.getValue().equals(operateName)
                            || FcaOperNameEnum.SUBMIT_TRANSFER_APPLY.getValue().equals(operateName)) {
                        entityName = "cas_transferapply";
                    } else if (FcaOperNameEnum.SAVE_TRANSFER.getValue().equals(operateName)
                            || FcaOperNameEnum.SAVE_TRANSFER_SUBMIT_BEI.getValue().equals(operateName)) {
                        entityName = "cas_paybill_spanmainpart";
                    }
                }

                if (EmptyUtil.isNoEmpty(entityName)) {
                    int rowIndex = evt.getRowIndex();
                    DynamicObject entryRow = this.getModel().getEntryRowEntity(entryKey, rowIndex);
                    // Loading only the id by bill number both confirms the bill still exists and
                    // yields the primary key that showForm needs.
                    DynamicObject transBill = TmcDataServiceHelper.loadSingle(entityName,"id",
                            new QFilter[] {new QFilter("billno", QCP.equals, entryRow.getString(billNoKey))});
                    if (EmptyUtil.isEmpty(transBill)) {
                        this.getView().showTipNotification(ResManager
                                .loadKDString("单据已删除。","AutoTransLogEdit_1","tmc-fca-formplugin"), 2000);
                        return;
                    }
                    this.showForm(entityName, transBill);
                }
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control key = (Control) evt.getSource();
        String keyName = key.getKey();
        if ("autotrans".equals(keyName)) {
            // The log holds the plan's number rather than its id, so the plan is looked up by
            // number to get the primary key for opening it.
            String number = this.getModel().getDataEntity().getString("autotrans");
            DynamicObject autotrans = TmcDataServiceHelper.loadSingle("fca_autotrans", "id,number",
                    new QFilter[] {new QFilter("number", QCP.equals, number)});
            if (EmptyUtil.isEmpty(autotrans)) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("单据已删除。","AutoTransLogEdit_1","tmc-fca-formplugin"), 2000);
                return;
            }
            this.showForm("fca_autotrans", autotrans);
        }
    }

    /**
     * 打开表单
     * @param entityName  实体名称
     * @param targetObj  目标对象
     */
    private void showForm(String entityName, DynamicObject targetObj) {
        BillShowParameter parameter = new BillShowParameter();
        // The target bill opens in edit status by primary key, in a new main tab so the log view
        // stays open.
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setFormId(entityName);
        parameter.setPkId(targetObj.getPkValue());

        // 设置在新页签打开
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }
}
