/*
 * A conversion plugin that completes each receipt bill generated from an up-transfer bill. For
 * every cas_recbill target, it reloads the source up-transfer bill and finds the entry that the
 * receipt's first entry row came from. That entry's inner account bank becomes the receipt's
 * account, and its bank becomes the payee bank. The plugin then copies the bank check flags and
 * sets billstatus, and a source entry without an inner account stops the conversion with a
 * business exception.
 */
package kd.tmc.fca.formplugin.transbill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
* 上划单下推收款单
**/
public class CasInnerAccRecBillConverPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("cas_recbill");

        for(ExtendedDataEntity entity : entitys) {
            DynamicObject recBill = entity.getDataEntity();
            List<DynamicObject> srcRows = (List)entity.getValue("ConvertSource");
            // Reads the id from the first source row only.
            Object pkValue = ((DynamicProperty)e.getFldProperties().get("id")).getValue(srcRows.get(0));
            DynamicObject transUpBill = BusinessDataServiceHelper.loadSingle(pkValue, "fca_transupbill");
            // Indexes the source entries by id, so the receipt's entry row can find the entry it
            // came from.
            Map<Long, DynamicObject> map = new HashMap<>(transUpBill.getDynamicObjectCollection("entrys").size());
            transUpBill.getDynamicObjectCollection("entrys").forEach((srcEntry) -> {
                map.put(srcEntry.getLong("id"), srcEntry);
            });
            // Only the first receipt entry row is used, and its e_sourcebillentryid must match one
            // of the loaded entries.
            DynamicObject entry = recBill.getDynamicObjectCollection("entry").get(0);
            DynamicObject sourceEntry = map.get(entry.getLong("e_sourcebillentryid"));
            // Throwing KDBizException aborts the conversion when the source entry is not found or
            // has no inner account bank.
            if (sourceEntry == null || sourceEntry.getDynamicObject("inneracctbank") == null) {
                throw new KDBizException(ResManager.loadKDString("划拨明显子账户没有关联内部账户不能下推。", "CasInnerAccRecBillConverPlugin_0", "tmc-fca-formplugin", new Object[0]));
            }
            // Reloads the account bank by id as a full bd_accountbanks object, so that its bank
            // reference can be read for payeebank.
            DynamicObject inneracctbank = BusinessDataServiceHelper.loadSingle(
                    sourceEntry.getDynamicObject("inneracctbank").getLong("id"), "bd_accountbanks");

            recBill.set("accountbank", inneracctbank);
            recBill.set("payeebank", inneracctbank.getDynamicObject("bank"));
            if (recBill.containsProperty("bankcheckflag_tag")) {
                String bankCheckFlag = recBill.getString("bankcheckflag_tag");

                this.setBankCheckFlagEntity(recBill, bankCheckFlag);
            }
            //待银行提交
            recBill.set("billstatus", "C");

        }

    }
    /**
     * 设置银行结算标识
     * @param dynamicObject 收款单
     * @param strBankCheckFlag 银行结算标识
     */
    private void setBankCheckFlagEntity(DynamicObject dynamicObject, String strBankCheckFlag) {
        // Adds one bankcheckentity row for each comma-separated flag that is not empty and not
        // already present, ignoring case. For example, "X,x" adds only X.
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
