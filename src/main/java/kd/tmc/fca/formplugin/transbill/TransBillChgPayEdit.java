/*
 * Backs a form that changes the payment channel of a transfer bill. When it is opened with the
 * sourceType and sourceId custom parameters, afterBindData copies the source bill's header, copies
 * the entries still awaiting payment through addEntrys, and offers only channels that differ from
 * the one those entries used. Without a source it narrows the channel list to the current value. A
 * change to the header channel is written to the channel of every entry row.
 */
package kd.tmc.fca.formplugin.transbill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayChanEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 支付渠道的变更，同步到所有明细
 */
public class TransBillChgPayEdit extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        String propName = e.getProperty().getName();
        if(StringUtils.equals("paychan",propName)) {
            Object newPayChannel = e.getChangeSet()[0].getNewValue();
            // Every row of entrys gets the new header channel inside an init block, and the grid
            // is redrawn once afterwards.
            getModel().beginInit();
            DynamicObjectCollection entries = getModel().getEntryEntity("entrys");
            for(int i = 0; i < entries.size(); i++)
            {
                getModel().setValue("subpaychan",newPayChannel,i);
            }
            getModel().endInit();
            getView().updateView("entrys");
        }
    }

    /**
     * 支付失败的分录需要重新支付
     * @param transBill 划拨单据信息
     * @return 支付渠道，以及上划单明细账户是否全部开通银企接口
     */
    private Pair<String,Boolean> addEntrys(DynamicObject transBill){
        DynamicObjectCollection entrys = transBill.getDynamicObjectCollection("entrys");
        // Ends as the channel of the last copied entry, which the caller stores as the previous
        // channel.
        String paychanel = null;
        TableValueSetter vs = new TableValueSetter();
        vs.addField("subacct_company").addField("subacct").addField("transamt")
                .addField("remark").addField("subpaychan").addField("sourceentryid");
        boolean hasEntry = false;
        boolean isOpenBeiAll = true;
        for(DynamicObject entry : entrys){
            String state = entry.getString("state");
            String payStatus = entry.getString("paystatus");
            // Skips discarded or deleted entries and any entry whose pay status is neither INIT
            // nor PAYFAIL, so only unpaid or failed entries are copied.
            if((FcaTransDetailStatusEnum.DISCARD.getValue().equals(state))
                    || (FcaTransDetailStatusEnum.DELETE.getValue().equals(state))
                    || !((FcaTransPayStatusEnum.INIT.getValue().equals(payStatus))
                    || FcaTransPayStatusEnum.PAYFAIL.getValue().equals(payStatus))){
                continue;
            }
            hasEntry = true;
            paychanel = entry.getString("paychanel");
            // The value order in addRow must match the addField order above; the last value puts
            // the source entry's primary key into sourceentryid.
            vs.addRow(entry.getDynamicObject("subacct_company").getPkValue()
               , entry.getDynamicObject("subacct").getPkValue()
               , entry.get("transamt")
               , entry.get("remark")
               , paychanel
               , entry.getPkValue());
            // 上划单需所有待付明细的账户均开通银企接口
            if(isOpenBeiAll && "fca_transupbill".equals(transBill.getDataEntityType().getName())){
                DynamicObject bankAcct = TmcDataServiceHelper.loadSingle(entry.getDynamicObject("subacct").getPkValue(), "bd_accountbanks");
                if(!bankAcct.getBoolean("issetbankinterface")){
                    isOpenBeiAll = false;
                }
            }
        }
        // With nothing to copy, the user is told so and an empty channel with false is returned,
        // which keeps BEI out of the options for a transfer-up bill.
        if(!hasEntry){
            getView().showErrorNotification( ResManager.loadKDString("无付款失败的明细，无法变更支付渠道。", "TransBillChgPayEdit_0", "tmc-fca-formplugin", new Object[0]));
            return Pair.of("",false);
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // All kept rows are created in one batch on this form's entrys grid.
        model.batchCreateNewEntryRow("entrys", vs);

        getView().updateView("entrys");
        return Pair.of(paychanel, isOpenBeiAll);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The dirty flag is saved here and restored at the end, so filling the form from the
        // source bill does not count as a user edit.
        boolean dataChanged = getModel().getDataChanged();
        String sourceType = (String)this.getView().getFormShowParameter().getCustomParam("sourceType");
        // The combo gets at most the one item equal to the current channel; when the channel
        // matches none of BEI, ONLINE or COUNTER, the list is empty and the value is left alone.
        if(EmptyUtil.isEmpty(sourceType)){
            //直接打开界面，仅修改paychan的支付渠道
            String paychan = (String)getModel().getValue("paychan");
            List<ComboItem> items = new ArrayList();
            if(FcaTransPayChanEnum.BEI.getValue().equals(paychan))
                items.add(new ComboItem(new LocaleString(FcaTransPayChanEnum.BEI.getName()), FcaTransPayChanEnum.BEI.getValue()));
            if(FcaTransPayChanEnum.ONLINE.getValue().equals(paychan))
                items.add(new ComboItem(new LocaleString(FcaTransPayChanEnum.ONLINE.getName()), FcaTransPayChanEnum.ONLINE.getValue()));
            if(FcaTransPayChanEnum.COUNTER.getValue().equals(paychan))
                items.add(new ComboItem(new LocaleString(FcaTransPayChanEnum.COUNTER.getName()), FcaTransPayChanEnum.COUNTER.getValue()));
            ComboEdit paychanEdit = this.getControl("paychan");
            paychanEdit.setComboItems(items);
            if(!EmptyUtil.isEmpty(items)){
                getModel().setValue("paychan",items.get(0).getValue());
            }
            return;
        }
        Long sourceId = (Long)this.getView().getFormShowParameter().getCustomParam("sourceId");
        // The source bill is read from cache, using the sourceType parameter as its entity name.
        DynamicObject transBill = BusinessDataServiceHelper.loadSingleFromCache(sourceId,sourceType);
        IDataModel model = this.getModel();

        //根据源划拨单赋值
        model.setValue("billstatus", BillStatusEnum.SAVE.getValue());
        model.setValue("company", transBill.getDynamicObject("company").getPkValue());
        model.setValue("accountbank", transBill.getDynamicObject("accountbank").getPkValue());
        model.setValue("amount", transBill.get("amount"));
        model.setValue("currency", transBill.getDynamicObject("currency").getPkValue());
        model.setValue("sourcebillno", transBill.get("billno"));
        model.setValue("sourcebillid", transBill.getPkValue());
        model.setValue("sourcebilltype", sourceType);
        Pair<String,Boolean> entryPair = addEntrys(transBill);
        // prevpaychan gets the channel of the last copied entry, or an empty string when no entry
        // was copied.
        model.setValue("prevpaychan",entryPair.getLeft());
        DynamicObject acct = (DynamicObject)getModel().getValue("accountbank");
        // accountbank was set from a primary key above; reading it back yields the account object
        // whose bank interface flag decides the transfer-down case.
        boolean isOpenBei = acct.getBoolean("issetbankinterface");
        //下划单且对应银行账户开通银企接口时，支付渠道可选银企
        //上划单且所有待付明细账户均开通银企接口时，支付渠道可选银企
        ComboEdit paychanEdit = this.getControl("paychan");
        String prePaychan = (String)getModel().getValue("prevpaychan");
        List<ComboItem> items = new ArrayList();
        // BEI is never offered when it was the previous channel, and ONLINE and COUNTER are each
        // offered unless they equal it. Example: a transfer-up bill whose previous channel is
        // ONLINE and whose copied accounts are all flagged gets BEI and COUNTER.
        if(isOpenBei && !FcaTransPayChanEnum.BEI.getValue().equals(prePaychan) && "fca_transdownbill".equals(transBill.getDataEntityType().getName()))
            items.add(new ComboItem(new LocaleString(FcaTransPayChanEnum.BEI.getName()), FcaTransPayChanEnum.BEI.getValue()));
        else if(!FcaTransPayChanEnum.BEI.getValue().equals(prePaychan) && "fca_transupbill".equals(transBill.getDataEntityType().getName()) && entryPair.getRight())
            items.add(new ComboItem(new LocaleString(FcaTransPayChanEnum.BEI.getName()), FcaTransPayChanEnum.BEI.getValue()));
        if(!FcaTransPayChanEnum.ONLINE.getValue().equals(prePaychan))
            items.add(new ComboItem(new LocaleString(FcaTransPayChanEnum.ONLINE.getName()), FcaTransPayChanEnum.ONLINE.getValue()));
        if(!FcaTransPayChanEnum.COUNTER.getValue().equals(prePaychan))
            items.add(new ComboItem(new LocaleString(FcaTransPayChanEnum.COUNTER.getName()), FcaTransPayChanEnum.COUNTER.getValue()));
        paychanEdit.setComboItems(items);

        getModel().setDataChanged(dataChanged);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

}
