/*
 * A conversion plugin that adjusts each payment bill generated from a down-transfer bill. For
 * every cas_paybill target, it reloads the source down-transfer bill using the first source row's
 * id and copies the bank check flags into bankcheckentity rows. It then sets billstatus and
 * bankpaystatus, and fills in a payment identify when none is set or the set one has type 0.
 */
package kd.tmc.fca.formplugin.transbill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
* 下拨单下推付款单
**/
public class CasInnerAccPayBillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("cas_paybill");

        for(ExtendedDataEntity entity : entitys) {
            DynamicObject payBill = entity.getDataEntity();
            // ConvertSource holds the source rows the target was built from. Only the first row's
            // id is used, so a target built from several rows reads just that first bill.
            List<DynamicObject> srcRows = (List)entity.getValue("ConvertSource");
            Object pkValue = ((DynamicProperty)e.getFldProperties().get("id")).getValue(srcRows.get(0));
            DynamicObject transDownBill = BusinessDataServiceHelper.loadSingle(pkValue, "fca_transdownbill");
            Map<Long, DynamicObject> map = new HashMap<>(transDownBill.getDynamicObjectCollection("entrys").size());
            transDownBill.getDynamicObjectCollection("entrys").forEach((srcEntry) -> {
                map.put(srcEntry.getLong("id"), srcEntry);
            });
            // The flag text is copied only when the bill type has the bankcheckflag_tag property.
            if (payBill.containsProperty("bankcheckflag_tag")) {
                String bankCheckFlag = payBill.getString("bankcheckflag_tag");
                this.setBankCheckFlagEntity(payBill, bankCheckFlag);
            }
            //待银行提交
            payBill.set("billstatus", "C");
            //传输支付
            payBill.set("bankpaystatus", "TS");
            // A missing identify, or one whose type is 0, is replaced by the cached identify with
            // type 1 and enable 1.
            if (payBill.getDynamicObject("paymentidentify") == null || "0".equals(payBill.getDynamicObject("paymentidentify").getString("type"))) {
                DynamicObject paymentIdentify = BusinessDataServiceHelper.loadSingleFromCache("cas_paymentidentify", new QFilter[]{new QFilter("type", "=", "1"), new QFilter("enable", "=", "1")});
                payBill.set("paymentidentify", paymentIdentify);
            }
        }

    }

    /**
     * 设置银行结算标识
     * @param dynamicObject 付款单
     * @param strBankCheckFlag 银行结算标识
     */
    private void setBankCheckFlagEntity(DynamicObject dynamicObject, String strBankCheckFlag) {
        // Splits the comma-separated flags and adds one bankcheckentity row for each flag not
        // already present, comparing case-insensitively and skipping empty pieces. For example,
        // "A,,a,B" on an empty entity adds rows A and B, because the newly added A already matches
        // a.
        if (!EmptyUtil.isEmpty(strBankCheckFlag) && dynamicObject.containsProperty("bankcheckentity")) {
            DynamicObjectCollection bankCheckEntity = dynamicObject.getDynamicObjectCollection("bankcheckentity");
            String[] split = strBankCheckFlag.split(",");

            for(String flag : split) {
                if (!EmptyUtil.isEmpty(flag) && !bankCheckEntity.stream().anyMatch((bankCheckRow) -> {
                    return flag.equalsIgnoreCase(bankCheckRow.getString("ebankcheckflag"));
                })) {
                    DynamicObject entry = bankCheckEntity.addNew();
                    entry.set("ebankcheckflag", flag);
                }
            }

        }
    }
}
