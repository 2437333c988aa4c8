/*
 * Exercises the apply-bill lists in three ways: the push checks and export permission of the
 * normal up list, the control-center list of pending rows with its filter look-ups, and pulling
 * audited pay bills into down applications. Lists are opened with ListView.open or reached by
 * clicking on the control index form. Their rows are read as entry keys through the inherited rows
 * helper. Notices pile up across clicks within a test, so the later assertions index into the
 * list.
 */
package kd.tmc.fca.applytransbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DataStore;
import kd.tmc.fca.common.exception.FcaException;

/** Apply-bill lists (ApplyTransBillList, PullPayBillService). */
class ApplyTransBillListTest extends ApplyTransTestBase {

    @Test
    void normalListPushChecksAndExportPermission() {
        ListView list = ListView.open("fca_applytransupbill");
        // Rows are entry keys, shown in descending order.
        assertEquals(List.of(5113L, 5112L, 5111L), rows(list));
        assertFalse(list.isVisible("bar_export"));
        assertTrue(list.isVisible("tblnew"));

        // Rows 1 and 2 are entries 5112 and 5111. They give two notices: one for the frozen
        // sub-account 5003, and one because their parent accounts, 5004 and 11, differ.
        list.select("billlistap", 1, 2);
        list.clickItem("toolbarap", "tblpush");
        assertEquals(List.of("子账户“5003”当前账户状态为冻结，无法发起上划处理，请确认后再操作。", "所选分录的母账户不一致，不能合并下推。"),
            notices(list));
        // Row 0 is entry 5113 of saved bill 5103, so a third notice about the audit status is
        // appended.
        list.select("billlistap", 0);
        list.clickItem("toolbarap", "tblpush");
        assertEquals("单据需已审核，才允许下推。", notices(list).get(2));
        assertTrue(DataStore.select("fca_transupbill").isEmpty());

        // The export works under org 100001; switching the login org to 100009 makes the same call
        // throw, and the base class clears that property after the test.
        list.invokeOperation("exportlistbyselectfields");
        System.setProperty("fca.org", "100009");
        FcaException e = assertThrows(FcaException.class, () -> list.invokeOperation("exportlistbyselectfields"));
        assertEquals("您没有按选择字段引出列表的权限。", e.getMessage());
    }

    @Test
    void controlCenterListShowsPendingRowsAndLimitsCompanyFilter() {
        FormView index = FormView.open("fca_control_index", null);
        index.click("uprequestnum");
        // The click shows the pending list as the session's current form.
        ListView list = (ListView) kd.bos.mvc.SessionManager.getCurrent();
        // audited rows not yet turned into a transfer bill, by parent account number (5004 before 6222...); 5103 is only saved
        assertEquals(List.of(5112L, 5111L), rows(list));
        assertFalse(list.isVisible("tblnew"));
        assertTrue(list.getColumnKeys().containsAll(List.of("company.name", "subacct.bankaccountnumber", "billno")));
        assertFalse(list.getColumnKeys().contains("billstatus"));

        // Filtering on parent org 100000 keeps both pending rows, since both bills name it.
        ListView parents = (ListView) list.filterLookup("parentorg.name");
        assertEquals(List.of(100000L), rows(parents));
        parents.select("billlistap", 0);
        parents.close();
        assertEquals(2, rows(list).size());
        // companies come from the SQL over the stored tables: only 100001 has pending rows
        assertEquals(List.of(100001L), rows((ListView) list.filterLookup("company.name")));

        // Flagging entry 5111 as generated and setting bill 5102 to status B leaves no pending
        // row, so the company filter offers nothing.
        DynamicObject bill = DataStore.find("fca_applytransupbill", 5101L);
        bill.getDynamicObjectCollection("entrys").get(0).set("isgeneratebill", true);
        DataStore.save(bill);
        bill = DataStore.find("fca_applytransupbill", 5102L);
        bill.set("billstatus", "B");
        DataStore.save(bill);
        assertTrue(rows((ListView) list.filterLookup("company.name")).isEmpty());
    }

    @Test
    void pullBillsCreatesDownApplicationsOnceAndOpensRuleLists() {
        ListView list = ListView.open("fca_applytransdownbill");
        // With no enabled pull rule, pulling only posts a notice.
        list.clickItem("toolbarap", "pullbill");
        assertEquals(List.of("没有可用的拉单规则，请先维护拉单规则。"), notices(list));

        // An enabled rule from entity object 61 to 62 lets the pull run.
        DynamicObject rule = new DynamicObject(DataStore.type("fca_pullrule"));
        rule.set("sourceentity", DataStore.find("bos_entityobject", 61L));
        rule.set("targetentity", DataStore.find("bos_entityobject", 62L));
        rule.set("enable", "1");
        DataStore.save(rule);
        // The pay bill on sub-account 13 becomes a down application; the one on account 5004 is
        // reported in a notice and creates nothing.
        payBill(13L, "500");
        payBill(5004L, "90");
        list.clickItem("toolbarap", "pullbill");
        assertTrue(notices(list).get(1).contains("付款单PAY5004的付款账号不在启用的母子账户组中，未生成请款申请单。"), notices(list).get(1));
        // Two rows: seeded down bill 5201 plus the single pulled application.
        assertEquals(2, rows(list).size());
        DynamicObject pulled = DataStore.select("fca_applytransdownbill").stream()
            .filter(b -> "cas_paybill".equals(b.getString("sourcebilltype"))).findFirst().orElseThrow();
        DynamicObject row = pulled.getDynamicObjectCollection("entrys").get(0);
        assertEquals(List.of(100001L, 100000L, 13L, 11L, 51L), List.of(pulled.getLong("company.id"), pulled.getLong("parentorg.id"),
            row.getLong("subacct.id"), row.getLong("pbankacct.id"), row.getLong("acctgrp.id")));
        // The pulled bill is dated today at midnight, which java.sql.Date.valueOf gives for the
        // current date.
        assertEquals(java.sql.Date.valueOf(java.time.LocalDate.now()).getTime(), pulled.getDate("bizdate").getTime(), "dated today");

        // A second pull creates nothing new for the same pay bill, so the count stays at 2.
        list.clickItem("toolbarap", "pullbill");
        assertEquals(2, rows(list).size());

        // Each rule button opens its own rule list, in the order clicked.
        list.clickItem("toolbarap", "downrule");
        list.clickItem("toolbarap", "pullrule");
        assertEquals(List.of("fca_downrule", "fca_pullrule"), list.getShownForms().stream()
            .map(p -> ((ListShowParameter) p).getBillFormId()).toList());
    }

    /**
     * Stores an audited (status C) pay bill of org 100001 in currency 1, paid from the given
     * account, with bill number PAY plus the account id.
     */
    private static void payBill(long account, String amount) {
        DynamicObject pay = new DynamicObject(DataStore.type("cas_paybill"));
        pay.set("billno", "PAY" + account);
        pay.set("billstatus", "C");
        pay.set("org", DataStore.find("bos_org", 100001L));
        pay.set("currency", DataStore.find("bd_currency", 1L));
        pay.set("payeracctbank", DataStore.find("bd_accountbanks", account));
        pay.set("actpayamt", new BigDecimal(amount));
        DataStore.save(pay);
    }
}
