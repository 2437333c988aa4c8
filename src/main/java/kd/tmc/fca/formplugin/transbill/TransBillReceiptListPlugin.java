/*
 * Handles the list's receipt operation. After the operation runs, the rows selected in billlistap
 * and the operation's entity id are passed to HandLinkBillHelper, which returns linked detail ids,
 * receipt numbers and a bank check flag. When any detail id comes back, these values are packed as
 * custom parameters of a cas_multitag form that opens in a new main tab; otherwise an error
 * notification is shown.
 */
package kd.tmc.fca.formplugin.transbill;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fca.common.helper.HandLinkBillHelper;

/**
 * 转账单联查电子回单
 */
public class TransBillReceiptListPlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(TransBillReceiptListPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "receipt":
            	logger.info("-- 付款单联查电子回单开始 --");
                // The selection is read after the operation has finished, and the same collection
                // is handed to all three helper calls, so they see the same rows even when none is
                // selected.
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                if (selectedRows.size() > 0) {
                    List<Object> payBillIdList = Arrays.asList(selectedRows.getPrimaryKeyValues());
                    logger.info("选中付款单ID:" + payBillIdList);
                }
                Object source = args.getSource();
                // The cast requires the receipt operation's source to be of the Donothing type;
                // any other source class throws ClassCastException here.
                Donothing opt = (Donothing)source;
                logger.info("获取付款单对应的交易明细ID");
                Set<Long> detailIds = HandLinkBillHelper.showBotpRtansDetails(selectedRows, opt.getEntityId());
                List<String> receiptNos = HandLinkBillHelper.getReceiptNoByDetails(selectedRows, opt.getEntityId());
                String bankcheckflag = HandLinkBillHelper.getBankCheckFlagNoDetail(selectedRows, opt.getEntityId());
                logger.info("交易明细ID:" + detailIds);

                if(detailIds.size() >0 ) {
                    FormShowParameter para = new FormShowParameter();
                    para.setFormId("cas_multitag");
                    String appId = this.getView().getFormShowParameter().getAppId();
                    // Chooses the permission app id passed to the opened form: cas maps to cbei,
                    // and any other value, null included, maps to bei.
                    if(appId!=null && "cas".equals(appId)){
                        appId = "cbei";
                    }else{
                        appId = "bei";
                    }
                    para.getCustomParams().put("checkRightAppId", appId);//权限标识
                    logger.info("对账标识码:" + bankcheckflag);
                    logger.info("电子回单号:" + receiptNos);
                    para.setCustomParam("receiptID",bankcheckflag);
                    // Receipt numbers and detail ids are passed as fastjson JSON text, so a set
                    // such as {11, 12} arrives as the string [11,12].
                    para.setCustomParam("receiptNo", JSON.toJSONString(receiptNos));
                    if(detailIds.size() > 0) {
                        para.setCustomParam("detailIds",JSON.toJSONString(detailIds));
                    }
                    para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(para);
                }else{
                    this.getView().showErrorNotification(ResManager.loadKDString("暂无关联的电子回单。",
                            "TransBillReceiptListPlugin_0", "tmc-fca-formplugin", new Object[0]));
                }
                break;
        }
    }

}
