/*
 * Handles pay confirmation, pay cancellation, detail discarding and whole-bill discarding on
 * transfer bills. For each bill, process first calls checkStatus with the same operation key. A
 * bill in the wrong status gets an error entry and is skipped. Otherwise the matching switch
 * branch changes the bill or its entries, and the bill is saved on its own. The OperationResult
 * must be set before process runs.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;

/**
 * 划拨单（上划单、下拨单）的付款与作废操作：
 * 确认付款（barpayconfirm）：已审核的单据变为已付款，正常状态的明细记录付款日期（选项 paydate，yyyyMMdd，没有时取当天）；
 * 取消付款（paycancel）：已付款的单据退回已审核，清空明细的付款日期；
 * 作废支付明细（discarddetail）：选项 discardIndex 所列行号（如 "0,1"）的明细置为作废，作废原因（reason）单据上没有字段保存；
 * 作废（discard）：暂存的单据置为废弃。
 * 状态不符的单据记入操作结果的错误信息，其余单据照常处理。
 */
public class TransBillPayService {

    private static final String PROJECT = "tmc-fca-common";

    /**
     * Must be set before process; it collects error entries and the keys of saved bills.
     */
    private OperationResult operationResult;

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    /**
     * Any operation key other than the three named ones is treated as whole-bill discard, in both
     * the status check and the update.
     */
    public void process(String operateKey, DynamicObject[] bills, OperateOption option) {
        for (DynamicObject bill : bills) {
            String error = checkStatus(operateKey, bill);
            if (error != null) {
                operationResult.addErrorInfo(new OperateErrorInfo(bill.getPkValue(), error));
                // A single rejected bill marks the whole result unsuccessful; nothing in this
                // class sets it back to true.
                operationResult.setSuccess(false);
                continue;
            }
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entrys");
            switch (operateKey) {
                case "barpayconfirm":
                    // The option text is parsed by toDate, so a value that is not yyyyMMdd throws
                    // a parse exception.
                    Date payDate = option.containsVariable("paydate") ? toDate(option.getVariableValue("paydate")) : DateUtils.getCurrentDate();
                    for (DynamicObject entry : entrys) {
                        // Entries in discard or delete state keep their existing pay date.
                        if (FcaTransDetailStatusEnum.NORMAL.getValue().equals(entry.getString("state"))) {
                            entry.set("paydate", payDate);
                        }
                    }
                    bill.set("billstatus", BillStatusEnum.PAYED.getValue());
                    break;
                case "paycancel":
                    // Every entry is cleared, whatever its state.
                    for (DynamicObject entry : entrys) {
                        entry.set("paydate", null);
                    }
                    bill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                    break;
                case "discarddetail":
                    // Indexes are zero-based positions in entrys, trimmed before parsing; "0, 2"
                    // discards the first and third entries. An index beyond the list throws.
                    for (String index : option.getVariableValue("discardIndex").split(",")) {
                        entrys.get(Integer.parseInt(index.trim())).set("state", FcaTransDetailStatusEnum.DISCARD.getValue());
                    }
                    break;
                // Only the bill status changes; entries are untouched.
                default:
                    bill.set("billstatus", BillStatusEnum.DISCARD.getValue());
            }
            // Saving one bill at a time lets earlier bills keep their changes even if a later bill
            // fails.
            SaveServiceHelper.save(new DynamicObject[]{bill});
            operationResult.getSuccessPkIds().add(bill.getPkValue());
        }
    }

    /** 单据状态不允许该操作时返回原因 */
    private String checkStatus(String operateKey, DynamicObject bill) {
        // Reads the status held in memory, so it reflects the bill as passed in.
        String billStatus = bill.getString("billstatus");
        String billNo = bill.getString("billno");
        // Confirm and detail discard require audited, cancel requires paid, and any other key
        // requires saved.
        switch (operateKey) {
            case "barpayconfirm":
                return BillStatusEnum.AUDIT.getValue().equals(billStatus) ? null
                    : ResManager.loadKDString("单据{0}状态必须为已审核才能确认付款。", "TransBillPayService_0", PROJECT, new Object[]{billNo});
            case "paycancel":
                return BillStatusEnum.PAYED.getValue().equals(billStatus) ? null
                    : ResManager.loadKDString("单据{0}状态必须为已付款才能取消付款。", "TransBillPayService_1", PROJECT, new Object[]{billNo});
            case "discarddetail":
                return BillStatusEnum.AUDIT.getValue().equals(billStatus) ? null
                    : ResManager.loadKDString("单据{0}状态必须为已审核才能作废支付明细。", "TransBillPayService_2", PROJECT, new Object[]{billNo});
            default:
                return BillStatusEnum.SAVE.getValue().equals(billStatus) ? null
                    : ResManager.loadKDString("单据{0}状态必须为暂存才能作废。", "TransBillPayService_3", PROJECT, new Object[]{billNo});
        }
    }

    /** yyyyMMdd 文本转为当天 0 点 */
    private static Date toDate(String yyyyMMdd) {
        // BASIC_ISO_DATE takes eight digits without separators, and the start of day is taken in
        // the JVM's default time zone.
        LocalDate day = LocalDate.parse(yyyyMMdd, DateTimeFormatter.BASIC_ISO_DATE);
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
