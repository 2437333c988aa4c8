/*
 * Opens seeded task execution logs and checks what the form does with them. The detail texts of a
 * transfer-up log are recomputed from the live bills when it opens. Bill-number and task links
 * open the matching forms or post a deleted-bill notice, and closing raises no prompt. A transfer
 * log shows its second grid instead of the first, and the newest opened form is read through last.
 */
package kd.tmc.fca.autotrans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.FormView;
import kd.tmc.fca.HostTestBase;

/** The execution log of a task (fca_autotranslog). */
class AutoTransLogEditTest extends HostTestBase {

    /**
     * Reads the newest of the shown forms; it throws when nothing has been shown yet, and the cast
     * fails if that form is not a bill.
     */
    private static BillShowParameter last(FormView view) {
        return (BillShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
    }

    @Test
    void liveStatusOpenBillOpenTaskAndClose() throws Exception {
        seed("{\"fca_autotranslog\":[{\"id\":8101,\"autotrans\":\"AT001\",\"type\":\"transup\",\"entry\":["
                + "{\"status\":\"success\",\"billno\":\"TU-8201\",\"sbankacct\":12,\"detail\":\"old\"},"
                + "{\"status\":\"success\",\"billno\":\"TU-8201\",\"sbankacct\":13,\"detail\":\"old\"},"
                + "{\"status\":\"success\",\"billno\":\"TU-GONE\",\"sbankacct\":13,\"detail\":\"old\"},"
                + "{\"status\":\"fail\",\"billno\":\"\",\"sbankacct\":13,\"detail\":\"余额不足\"}]},"
                + "{\"id\":8102,\"autotrans\":\"AT404\",\"type\":\"transfer\",\"opername\":\"savetransferapply\","
                + "\"entry2\":[{\"e_billno\":\"TA-8301\"}]}],"
                + "\"fca_transupbill\":[{\"id\":8201,\"billno\":\"TU-8201\",\"entrys\":[{\"subacct\":12,\"paystatus\":\"payfail\"},"
                + "{\"subacct\":13,\"paystatus\":\"paid\"}]}],"
                + "\"cas_transferapply\":[{\"id\":8301,\"billno\":\"TA-8301\"}]}");
        FormView log = FormView.open("fca_autotranslog", 8101L);
        assertTrue(log.isVisible("entry"));
        assertFalse(log.isVisible("entry2"));
        // Row 0 matches bill TU-8201's entry for subaccount 12, whose paystatus is payfail, so its
        // text is replaced. Row 1 matches the paid entry and keeps "old". No bill has number
        // TU-GONE, so row 2 gets the deleted text, and the failed row keeps its own reason.
        assertEquals(List.of("划拨单生成成功，当前付款状态：交易失败。", "old", "划拨单已成功生成，单据已删除。", "余额不足"),
                log.getModel().getEntryEntity("entry").stream().map(r -> r.getString("detail")).toList());

        log.clickHyperLink("entry", "billno", 0);
        assertEquals("fca_transupbill", last(log).getFormId());
        assertEquals(8201L, last(log).getPkId());
        assertEquals("EDIT", last(log).getStatus().toString());
        // The count taken here proves that the link to the missing bill opens no form.
        int shown = log.getShownForms().size();
        log.clickHyperLink("entry", "billno", 2);
        assertEquals(List.of("单据已删除。"), notices(log));
        assertEquals(shown, log.getShownForms().size());

        log.click("autotrans");
        assertEquals("fca_autotrans", last(log).getFormId());
        assertEquals(41L, last(log).getPkId());

        log.close();   // the detail texts changed the model: still no prompt
        assertTrue(log.isClosed());
        assertNull(log.getPendingConfirm());

        // Log 8102 is of type transfer, so its links live in entry2 and the entry grid is hidden.
        FormView transfer = FormView.open("fca_autotranslog", 8102L);
        assertFalse(transfer.isVisible("entry"));
        transfer.clickHyperLink("entry2", "e_billno", 0);
        assertEquals("cas_transferapply", last(transfer).getFormId());
        assertEquals(8301L, last(transfer).getPkId());
        transfer.click("autotrans");   // no task has that number
        assertEquals(List.of("单据已删除。"), notices(transfer));
    }
}
