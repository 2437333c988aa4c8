/*
 * Checks the refusals and alternate branches behind the transfer-bill jobs. Each test puts a bill
 * or stored record into a state that fails one check, triggers the action and reads the last
 * notice, the open-view count or the model. Several tests change one field at a time between
 * clicks, so the notices also show which check is applied first. Change-bill tests seed the source
 * bill directly through DataStore and open the change form with openChange.
 */
package kd.tmc.fca.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DataStore;

/** The checks, branches and error paths the transfer-bill jobs rest on. */
class TransBillRulesTest extends TransBillTestBase {

    @Test
    void discardDetailsAndPayConfirmAreRefusedUntilEveryCheckPasses() {
        FormView bill = FormView.open("fca_transupbill", 6201L);
        // With head matching on and a head match flag of 1, discarding details fails on the head
        // match flag.
        bill.setFieldValue("ismatchbyhead", true, -1);
        bill.setFieldValue("matchflag", "1", -1);
        bill.clickItem("tbmain", "bardiscarddetail");
        assertEquals("匹配标识为“未匹配”才能作废。", lastNotice(bill));
        // Discarding the whole bill is refused too, which makes a second notice.
        bill.clickItem("tbmain", "bardiscard");
        assertEquals(2, notices(bill).size());
        bill.setFieldValue("ismatchbyhead", false, -1);
        bill.clickItem("tbmain", "bardiscarddetail");
        assertEquals("请先选择划拨明细，再作废支付明细。", lastNotice(bill));
        // Rows 0 and 2 are selected; row index 2, reported as the 3rd row, is already discarded.
        bill.select("entrys", 0, 2);
        bill.clickItem("tbmain", "bardiscarddetail");
        assertEquals("您选择的第3条划拨明细已经作废，无法作废该条明细。", lastNotice(bill));
        bill.setFieldValue("entrymatchflag", "1", 1);
        bill.select("entrys", 1);
        bill.clickItem("tbmain", "bardiscarddetail");
        assertEquals("您选择的第2条明细匹配标识不为未匹配，不能作废明细。", lastNotice(bill));
        // Row 1 is still matched, yet the channel-change notice appears, so that flag is checked
        // before the row checks.
        bill.setFieldValue("ischangepaych", true, -1);
        bill.clickItem("tbmain", "bardiscarddetail");
        assertEquals("该单据正在变更支付渠道流程中，无法作废支付明细。", lastNotice(bill));
        // Status B wins over the channel-change flag, so status is checked first.
        bill.setFieldValue("billstatus", "B", -1);
        bill.clickItem("tbmain", "bardiscarddetail");
        assertEquals("只有已审核的单据才能作废支付明细。", lastNotice(bill));
        bill.clickItem("tbmain", "barpayconfirm");
        assertEquals("单据状态必须为已审核才能确认付款。", lastNotice(bill));
        // Only the bill's view is open, so the refused pay confirm opened no dialog.
        assertEquals(1, SessionManagerViews.count());

        bill.setFieldValue("billstatus", "C", -1);
        // A paypassive bill is confirmed directly without the date dialog, which the unchanged
        // view count shows.
        bill.setFieldValue("sourcetype", "paypassive", -1);
        bill.clickItem("tbmain", "barpayconfirm");
        assertEquals(1, SessionManagerViews.count()); // confirmed at once, no date dialog
        assertTrue(bill.getLastOperationResult().isSuccess());
    }

    @Test
    void rowsNeedAnAccountBeforeAddingAndOnlyNormalRowsAreDeleted() {
        FormView bill = FormView.open("fca_transupbill", null);
        // Clearing the group clears the parent account with it.
        bill.setFieldValue("acctgrpid", null, -1);
        assertNull(bill.getModel().getValue("accountbank"));
        bill.clickItem("entrytoolbar", "newentry");
        assertEquals("在添加明细前，请先录入母账户银行账号。", lastNotice(bill));
        assertEquals(1, bill.getModel().getEntryEntity("entrys").size()); // only the blank row the clearing left
        // Without a fund organization the group picker does not open.
        bill.setFieldValue("company", null, -1);
        assertNull(bill.f7("acctgrpid", -1));
        assertEquals("请先选择资金组织。", lastNotice(bill));

        FormView saved = FormView.open("fca_transdownbill", 6301L);
        // Only normal rows may be deleted, so the discarded row stays. transcount is 0 because no
        // normal row is left to count.
        saved.setFieldValue("state", "discard", 0);
        saved.select("entrys", 0);
        saved.clickItem("entrytoolbar", "delentry");
        assertEquals("第1行不是正常状态，不允许删除。", lastNotice(saved));
        assertEquals(1, saved.getModel().getEntryEntity("entrys").size());
        assertEquals(0, saved.getModel().getValue("transcount"));
    }

    @Test
    void groupPickerChangeAnsweredNoKeepsTheGroupAndRows() {
        FormView bill = FormView.open("fca_transupbill", 6201L);
        FormView other = bill.f7("acctgrpid", -1);
        other.select("billlistap", 1);
        other.close();
        // Answering no keeps group 51 and all three rows of 6201.
        bill.answerConfirm(false);
        assertEquals(51L, pk(bill.getModel().getValue("acctgrpid")));
        assertEquals(3, bill.getModel().getEntryEntity("entrys").size());
    }

    @Test
    void changeBillOffersOnlyUsableChannelsAndNeedsUnpaidRows() {
        // Down bill 6301 is stored with account 6002 and an online row before its change bill
        // opens.
        DynamicObject down = DataStore.find("fca_transdownbill", 6301L);
        down.set("accountbank", DataStore.find("bd_accountbanks", 6002L));
        down.getDynamicObjectCollection("entrys").get(0).set("paychanel", "online");
        DataStore.save(down);
        FormView chg = openChange("fca_transdownbill", 6301L);
        // For this source the channel list offers bei and counter but not online.
        assertEquals(List.of("bei", "counter"), items(chg));

        DynamicObject up = DataStore.find("fca_transupbill", 6201L);
        // Setting every row to paying leaves no payment-failed row, so the change bill gets no
        // rows.
        up.getDynamicObjectCollection("entrys").forEach(r -> r.set("paystatus", "paying"));
        DataStore.save(up);
        chg = openChange("fca_transupbill", 6201L);
        assertEquals("无付款失败的明细，无法变更支付渠道。", lastNotice(chg));
        assertEquals(0, chg.getModel().getEntryEntity("entrys").size());

        chg.setFieldValue("paychan", "counter", -1);
        chg.clickItem("tbmain", "bar_save");
        FormView opened = FormView.open("fca_transchgbill", chg.getModel().getDataEntity().getPkValue());
        // A saved change bill reopens offering only the channel it was saved with.
        assertEquals(List.of("counter"), items(opened));
    }

    @Test
    void listActionsNeedTheirSelectionAndTracesTellWhenNothingIsLinked() {
        ListView list = ListView.open("fca_transupbill");
        list.invokeOperation("changepaychannel");
        assertEquals("请选择要执行的数据。", lastNotice(list));
        list.clickItem("toolbarap", "paycancel");
        assertEquals("请选择要执行的数据。", lastNotice(list));
        list.clickItem("toolbarap", "receipt");
        assertEquals("暂无关联的电子回单。", lastNotice(list));
        list.select("billlistap", 0);
        list.clickItem("toolbarap", "discardpaydtl");
        BillShowParameter view = (BillShowParameter) list.getShownForms().get(0);
        assertEquals(6201L, view.getPkId());
        assertEquals(OperationStatus.VIEW, view.getStatus());

        ListView down = ListView.open("fca_transdownbill");
        down.select("billlistap", 0);
        down.clickItem("toolbarap", "tracebankupbill");
        assertEquals("没有生成对应的下游单据。", lastNotice(down));
        down.clickItem("toolbarap", "tblnew");
        assertEquals("fca_transdownbill", current().getFormId()); // no untreated apply-down bill: a new bill opens
        FormView bill = current();
        bill.clickItem("tbmain", "tracebankdownbill");
        assertEquals("数据不存在。", lastNotice(bill));
        bill.clickItem("tbmain", "transdetailbill");
        assertEquals("请填写划拨明细信息。", lastNotice(bill));
    }

    /**
     * Opens a new change bill the way the channel-change button does, with source type and source
     * id as custom parameters.
     */
    private static FormView openChange(String sourceType, long sourceId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("fca_transchgbill");
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("sourceType", sourceType);
        p.setCustomParam("sourceId", sourceId);
        return FormView.open(p);
    }

    private static List<String> items(FormView chg) {
        // Reads the channel combo's item values in display order.
        return ((ComboEdit) chg.getControl("paychan")).getComboItems().stream().map(ComboItem::getValue).toList();
    }

    private static final class SessionManagerViews {
        static int count() {
            // Counts every view the session has open, dialogs included.
            return kd.bos.mvc.SessionManager.getViews().size();
        }
    }
}
