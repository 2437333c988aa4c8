/*
 * Runs after field mapping in a push conversion and completes each target bill from its
 * fca_transdownbill source. For every target entity it reloads the source bill and finds the entry
 * whose id equals sourcebillentryid. It copies that entry's inner account bank into the payer
 * account and payer bank fields, fixes the payee form types and sets the status to audited. It
 * also fills in a default payment identify when needed.
 */
package kd.tmc.fca.formplugin.transbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银企互联-转账明细下推处理
 *
 */
public class TransIfmBillDownConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity entity : billDataEntities) {
            DynamicObject payBill = entity.getDataEntity();
            Long entryId = payBill.getLong("sourcebillentryid");
            // One source bill is loaded for each target entity, using the source ids that the
            // field mapping has already written onto the target.
            DynamicObject dt = BusinessDataServiceHelper.loadSingle(payBill.getLong("sourcebillid"),"fca_transdownbill");
            DynamicObjectCollection entryDt = dt.getDynamicObjectCollection("entrys");
            DynamicObject innerAcct = new  DynamicObject();
            // If several entries matched, the last one would win; when none matches, innerAcct
            // keeps its initial blank object rather than null.
            for(DynamicObject entry : entryDt){
                if(entryId.compareTo((Long)entry.getPkValue()) == 0){
                    innerAcct = entry.getDynamicObject("inneracctbank");
                }
            }
            if(EmptyUtil.isNoEmpty(innerAcct)) {
                // The account is reloaded from bd_accountbanks by its id, and the reloaded
                // record's bank reference then feeds payerbank.
                DynamicObject inneracctbank = BusinessDataServiceHelper.loadSingle(innerAcct.getLong("id"), "bd_accountbanks");
                payBill.set("payeracctbank", inneracctbank);
                payBill.set("payerbank", inneracctbank.getDynamicObject("bank"));
            }
            payBill.set("payeeformid", "bos_org");
            payBill.set("payeeaccformid", "bd_accountbanks");
            payBill.set("billstatus",BillStatusEnum.AUDIT.getValue());//付款单为已审核状态
            if(payBill.getDynamicObject("paymentidentify") == null || "0".equals(payBill.getDynamicObject("paymentidentify").getString("type"))){
                //付款标识为空或类型为0时，取类型为1的已启用付款标识
                DynamicObject paymentIdentify = BusinessDataServiceHelper.loadSingleFromCache("cas_paymentidentify",
                        new QFilter[]{new QFilter("type", QCP.equals,"1"),new QFilter("enable",QCP.equals,"1")});
                payBill.set("paymentidentify",paymentIdentify);
            }
        }
    }
}
