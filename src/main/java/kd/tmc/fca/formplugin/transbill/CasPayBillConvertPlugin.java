/*
 * Fills in each payment bill produced by converting a transfer-up bill. For every cas_paybill
 * target it loads the source bill and copies the internal bank account from the source entry that
 * the target's first entry row came from. It then adds bank check flag rows from the
 * comma-separated tag field, sets the bill and bank payment statuses, generates a bill number and
 * defaults the payment identify.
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
import kd.tmc.fca.common.helper.CodeRuleHelper;

/**
 * 上划单转换生成付款单后，补充目标付款单的内部户、银行检查标识、状态、编号及付款标识
 */
public class CasPayBillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // 得到资金支付单
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("cas_paybill");
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject dataEntity = entity.getDataEntity();

            List<DynamicObject> sourceRows = (List) entity.getValue("ConvertSource");
            // Only the first conversion source row is used; its "id" field property gives the
            // primary key of the transfer-up bill to load.
            Object pkValue = ((DynamicProperty) e.getFldProperties().get("id")).getValue(sourceRows.get(0));

            DynamicObject transupBill = BusinessDataServiceHelper.loadSingle(pkValue,
                    "fca_transupbill");
            // Indexes the source entries by entry id so the target row's e_sourcebillentryid finds
            // its source row directly; the map is sized to the entry count.
            Map<Long, DynamicObject> sourceEntryMap = new HashMap(transupBill.getDynamicObjectCollection("entrys").size());
            transupBill.getDynamicObjectCollection("entrys")
                    .forEach(entryRow -> sourceEntryMap.put(entryRow.getLong("id"), entryRow));
            //将源分录的内部户赋值到付款单
            DynamicObject entry = dataEntity.getDynamicObjectCollection("entry").get(0);
            DynamicObject sourceEntry = sourceEntryMap.get(entry.getLong("e_sourcebillentryid"));
            if(sourceEntry!=null && sourceEntry.getDynamicObject("inneracctbank")!=null){
                // The account reference on the source entry is reloaded in full from
                // bd_accountbanks before it is stored as inneraccount.
                DynamicObject inneracctbank = BusinessDataServiceHelper.loadSingle(sourceEntry.getDynamicObject("inneracctbank").getLong("id"),
                        "bd_accountbanks");
                dataEntity.set("inneraccount",inneracctbank);
            }

            // 设置银行检查标识
            if(dataEntity.containsProperty("bankcheckflag_tag")){
                String bankCheckFlag = dataEntity.getString("bankcheckflag_tag");
                setBankCheckFlagEntity(dataEntity,bankCheckFlag);
            }
            //设置单据状态与银行支付状态
            dataEntity.set("billstatus", "C");
            dataEntity.set("bankpaystatus", "TS");
            // The number is generated after the status fields are set, so the entity passed to the
            // code rule already carries them.
            Object billNo = CodeRuleHelper.generateNumber("cas_paybill", dataEntity, null, null);
            dataEntity.set("billno", billNo);
            // A missing payment identify, or one whose type is "0", is replaced by the enabled
            // type "1" record read from cache; any other existing value is kept.
            if (dataEntity.getDynamicObject("paymentidentify") == null || "0".equals(dataEntity.getDynamicObject("paymentidentify").getString("type"))) {
                DynamicObject paymentIdentify = BusinessDataServiceHelper.loadSingleFromCache("cas_paymentidentify", new QFilter[]{
                        new QFilter("type", "=", "1"),
                        new QFilter("enable", "=", "1")
                });
                dataEntity.set("paymentidentify", paymentIdentify);
            }


        }

    }

    /**
     * 设置银行检查标识信息，已存在的标识不重复添加
     */
    private void setBankCheckFlagEntity(DynamicObject dataEntity,String strBankCheckFlag){
        // Does nothing when the tag is empty or the bill has no bankcheckentity. Example: tag
        // "A,,b,a" with an existing row "B" adds one row "A": the empty token is skipped, "b"
        // matches "B" ignoring case, and the later "a" matches the row just added, because new
        // rows join the collection being searched.
        if(!EmptyUtil.isEmpty(strBankCheckFlag) && dataEntity.containsProperty("bankcheckentity")){
            DynamicObjectCollection bankCheck = dataEntity.getDynamicObjectCollection("bankcheckentity");

            String[] split = strBankCheckFlag.split(",");
            for (String flag : split) {
                if(EmptyUtil.isEmpty(flag) || bankCheck.stream().anyMatch(o->flag.equalsIgnoreCase(o.getString("ebankcheckflag")))){
                    continue;
                }
                DynamicObject entry = bankCheck.addNew();
                entry.set("ebankcheckflag",flag);
            }
        }
    }
}
