/*
 * Drives two fund-pool dashboards against JSON seeds. The first is the control center, whose
 * twelve labels count transfer requests and bills by status and open filtered lists when clicked.
 * The second is the cash pool, which shows one card per currency with group balances and transfer
 * totals in units of ten thousand. Seeds go through seedDated, so bill and balance dates stay
 * relative to the run day. Counts are compared as sorted key-to-text maps, and opened lists are
 * checked by the primary keys of their rows, with children closed between clicks.
 */
package kd.tmc.fca.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.tmc.fca.HostTestBase;

class DashboardTest extends HostTestBase {
    /**
     * The order is that of the arguments to expected: its i-th number is the expected text of
     * LABELS[i].
     */
    private static final String[] LABELS = {"uprequestnum", "downrequestnum", "transferrequestnum", "uptempnum",
        "upsubmittednum", "upaudittednum", "downtempnum", "downsubmittednum", "downaudittednum", "transfertempnum",
        "transfersubmittednum", "transferaudittednum"};

    /** Loads records given as JSON; Y and T stand for yesterday and today. */
    private static void seedDated(String json) throws IOException {
        // Only the quoted tokens "Y" and "T" are replaced, so longer strings that merely contain
        // those letters are left alone; LocalDate prints as yyyy-MM-dd.
        seed(json.replace("\"Y\"", "\"" + LocalDate.now().minusDays(1) + "\"")
            .replace("\"T\"", "\"" + LocalDate.now() + "\""));
    }

    /**
     * A TreeMap sorts the entries by key, so this string can be compared directly with the one
     * built by expected.
     */
    private static String counts(FormView view) {
        Map<String, String> map = new TreeMap<>();
        for (String key : LABELS) {
            map.put(key, ((Label) view.getControl(key)).getText());
        }
        return map.toString();
    }

    /**
     * Needs at least twelve numbers, one per label; fewer throw ArrayIndexOutOfBoundsException and
     * extra ones are ignored.
     */
    private static String expected(int... n) {
        Map<String, String> map = new TreeMap<>();
        for (int i = 0; i < LABELS.length; i++) {
            map.put(LABELS[i], String.valueOf(n[i]));
        }
        return map.toString();
    }

    /**
     * Throws when the view has not shown any form yet.
     */
    private static FormShowParameter lastShown(FormView view) {
        List<FormShowParameter> shown = view.getShownForms();
        return shown.get(shown.size() - 1);
    }

    /**
     * The view must be a ListView; the keys come from every row of the main list's current row
     * collection, in list order.
     */
    private static List<Object> listPks(FormView list) {
        return Arrays.asList(((ListView) list).getMainList().getCurrentListAllRowCollection().getPrimaryKeyValues());
    }

    /**
     * Closing the opened lists lets the list opened by the next click be read as child 0.
     */
    private static void closeChildren(FormView view) {
        view.getChildren().forEach(FormView::close);
    }

    @Test
    void controlCenterCountsBillsAndOpensTheirLists() throws IOException {
        seedDated("""
            {"bos_billtype":[{"id":1257237460727909376,"number":"span"},{"id":993266082510901248,"number":"syn"},{"id":9001,"number":"x"}],
             "fca_applytransupbill":[{"id":9401,"parentorg":100000,"billstatus":"C","entrys":[{"isgeneratebill":false},{"isgeneratebill":false},{"isgeneratebill":true}]},
               {"id":9402,"parentorg":100000,"billstatus":"B","entrys":[{"isgeneratebill":false}]}],
             "fca_applytransdownbill":[{"id":9411,"parentorg":100001,"billstatus":"C","entrys":[{"isgeneratebill":false}]}],
             "cas_transferapply":[{"id":9421,"applyorg":100000,"billstatus":"C","paidstatus":"A"},{"id":9422,"applyorg":100000,"billstatus":"C","paidstatus":"B"}],
             "cas_paybill":[{"id":9431,"org":100000,"sourcetype":"FCA","billtype":1257237460727909376,"billstatus":"A"},
               {"id":9432,"org":100000,"sourcetype":"FCA","billtype":993266082510901248,"billstatus":"C"},
               {"id":9433,"org":100000,"sourcetype":"FCA","billtype":1257237460727909376,"billstatus":"E"},
               {"id":9434,"org":100000,"sourcetype":"FCA","billtype":9001,"billstatus":"C"},
               {"id":9435,"org":100000,"sourcetype":"CAS","billtype":1257237460727909376,"billstatus":"C"}],
             "fca_transupbill":[{"id":9304,"company":100000,"billstatus":"A"},{"id":9305,"company":100000,"billstatus":"B"},
               {"id":9306,"company":100000,"billstatus":"C"},{"id":9307,"company":100000,"billstatus":"P"},{"id":9308,"company":100000,"billstatus":"D"}],
             "fca_transdownbill":[{"id":9312,"company":100001,"billstatus":"A"},{"id":9313,"company":100001,"billstatus":"A"}]}
            """);
        FormView view = FormView.open("fca_control_index", null);
        // In LABELS order: uprequestnum is 2 while its list below holds only 9401, the audited
        // request with two ungenerated entries, and 9402 at status B is left out. Only 9421
        // (paidstatus A) counts as a transfer request. Up bills split into one A, one B and two
        // audited (C and P), and the D bill is not counted. Payment bills give one saved span bill
        // and two audited ones (9432 at C, 9433 at E); 9434 of another bill type and 9435 from
        // source CAS are left out.
        assertEquals(expected(2, 1, 1, 1, 1, 2, 2, 0, 0, 1, 0, 2), counts(view));

        // a tick of the running progress bar and the toolbar refresh count again
        seedDated("""
            {"fca_transdownbill":[{"id":9314,"company":100001,"billstatus":"C"},{"id":9315,"company":100001,"billstatus":"P"}]}""");
        view.click("progressbarap");
        // The new C and P down bills raise downaudittednum from 0 to 2, the same two statuses that
        // count as audited for up bills.
        assertEquals(expected(2, 1, 1, 1, 1, 2, 2, 0, 2, 1, 0, 2), counts(view));
        seedDated("""
            {"cas_transferapply":[{"id":9423,"applyorg":100001,"billstatus":"C","paidstatus":"A"}]}""");
        view.clickItem("toolbarap", "refresh");
        // 9423 belongs to org 100001 and still raises the count from 1 to 2.
        assertEquals("2", ((Label) view.getControl("transferrequestnum")).getText());

        view.click("upaudittednum");
        ListShowParameter up = (ListShowParameter) lastShown(view);
        assertEquals("fca_transupbill", up.getBillFormId());
        // The audited up-bill list holds the C and P bills; 9308 at status D is not in it.
        assertEquals(List.of(9306L, 9307L), listPks(view.getChildren().get(0)));
        closeChildren(view);
        view.click("uprequestnum");
        ListShowParameter req = (ListShowParameter) lastShown(view);
        assertEquals("fca_applytransupbill", req.getBillFormId());
        assertEquals(Boolean.TRUE, req.getCustomParam("isUnTreated"));
        // 9402 is at status B, so only the audited request appears.
        assertEquals(List.of(9401L), listPks(view.getChildren().get(0)));
        closeChildren(view);
        view.click("transferaudittednum");
        assertEquals("cas_paybill_spanmainpart", ((ListShowParameter) lastShown(view)).getBillFormId());
        // Audited payment bills open in the span-main-part list, with statuses C and E passed as
        // one comma-joined param.
        assertEquals("C,E", lastShown(view).getCustomParam("status"));
        closeChildren(view);
        view.click("btn_transdown_addnew");
        assertEquals("fca_transdownbill", lastShown(view).getFormId());
        // Adding a down bill opens its form as the session's current form.
        assertEquals("fca_transdownbill", SessionManager.getCurrent().getFormId());
        view.click("btn_transfer_addnew");
        assertEquals("cas_paybill_spanmainpart", lastShown(view).getFormId());
    }

    /**
     * Shared cash-pool seed. Transfer bills belong to group 51 on account 11, 9201 holds currency
     * 1, 9202 holds currency 2 and 9203 is disabled. Balances, bills and bank details carry dates
     * so that only some fall on yesterday or today.
     */
    private static final String POOL = """
        {"bd_finorginfo":[{"id":9101,"number":"BOC","name":"BOC","logo":"/icons/bank/boc.png"}],
         "bd_accountbanks":[{"id":9111,"number":"9111","bankaccountnumber":"9111","company":100001,"bank":9101,"currency":[1,2],"acctstatus":"normal"}],
         "fca_acctgroup":[{"id":9201,"number":"AG9201","company":100001,"accountbank":9111,"currency":1,"enable":"1"},
           {"id":9202,"number":"AG9202","company":100001,"accountbank":9111,"currency":2,"enable":"1"},
           {"id":9203,"number":"AG9203","company":100001,"accountbank":12,"currency":1,"enable":"0"}],
         "bei_bankbalance":[{"id":9501,"accountbank":11,"currency":1,"bizdate":"2020-01-01","amount":500000},
           {"id":9502,"accountbank":11,"currency":1,"bizdate":"Y","amount":1234567.89},
           {"id":9503,"accountbank":9111,"currency":1,"bizdate":"Y","amount":23456.78},
           {"id":9504,"accountbank":9111,"currency":2,"bizdate":"Y","amount":50000}],
         "fca_transupbill":[{"id":9301,"acctgrpid":51,"accountbank":11,"currency":1,"billstatus":"D","transsucamt":30000,"entrys":[{"paydate":"Y"},{"paydate":"Y"}]},
           {"id":9302,"acctgrpid":51,"accountbank":11,"currency":1,"billstatus":"D","transsucamt":20000,"entrys":[{"paydate":"Y"}]},
           {"id":9303,"acctgrpid":51,"accountbank":11,"currency":1,"billstatus":"D","transsucamt":70000,"entrys":[{"paydate":"T"}]},
           {"id":9309,"acctgrpid":51,"accountbank":11,"currency":1,"billstatus":"P","transsucamt":1000,"entrys":[{"paydate":"Y"}]}],
         "fca_transdownbill":[{"id":9311,"acctgrpid":9201,"accountbank":9111,"currency":1,"billstatus":"D","transsucamt":15000,"entrys":[{"paydate":"Y"}]}],
         "bei_transdetail":[{"id":9601,"company":100001,"accountbank":9111,"bizdate":"T"},{"id":9602,"company":100001,"accountbank":9111,"bizdate":"2020-01-01"},
           {"id":9603,"company":100000,"accountbank":11,"bizdate":"T"}]}
        """;

    /**
     * Card numbers are field suffixes: card 2 reads entryentity2 and its fcagroup2 field.
     */
    private static List<Object> groups(FormView view, int card) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity" + card)) {
            ids.add(row.getDynamicObject("fcagroup" + card).getPkValue());
        }
        return ids;
    }

    /**
     * The pool settings of user 1, in store order, given as the ids of their account groups.
     */
    private static List<Object> settings() {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject s : DataStore.select("fca_cash_poolsetting", new QFilter("user", "=", 1L))) {
            ids.add(s.get("acctgroup.id"));
        }
        return ids;
    }

    /**
     * Strips trailing zeros because BigDecimal.equals also compares scale, so 5.0000 would not
     * equal 5.
     */
    private static BigDecimal dec(Object v) {
        return ((BigDecimal) v).stripTrailingZeros();
    }

    @Test
    void cashPoolShowsOneCardPerCurrency() throws IOException {
        seedDated(POOL);
        seedDated("""
            {"fca_acctgroup":[{"id":9204,"number":"AG9204","company":100001,"accountbank":12,"enable":"1"}],
             "bd_finorginfo":[{"id":1,"number":"ICBC","name":"工商银行","logo":null}]}""");
        // Only currencies 1 and 2 have enabled groups, so cards 1 and 2 are filled and card 3
        // stays hidden; 9204 has no currency and shows on no card.
        FormView view = FormView.open("fca_cash_pool", null);
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("currency1")).getPkValue());
        assertEquals(List.of(51L, 9201L), groups(view, 1));
        assertEquals(List.of(9202L), groups(view, 2));
        assertNull(view.getModel().getValue("currency3"));
        assertFalse(view.isVisible("flexcontent3"));
        assertTrue(view.isVisible("flexcontent2"));
        DynamicObject hq = view.getModel().getEntryRowEntity("entryentity1", 0);
        DynamicObject sub = view.getModel().getEntryRowEntity("entryentity1", 1);
        // Account 11's newest balance is yesterday's 1234567.89, shown in ten thousands to four
        // places, so 123.456789 becomes 123.4568; the 2020 balance is ignored.
        assertEquals(new BigDecimal("123.4568"), hq.getBigDecimal("amount1"));
        // Up bills 9301 and 9302, paid yesterday, sum to 30000 + 20000 = 50000, shown as 5; 9303,
        // paid today, and 9309, at status P, are left out.
        assertEquals(new BigDecimal("5"), dec(hq.get("transupamount1")));
        assertEquals("9301,9302", hq.getString("transupids1"));
        assertEquals("", hq.getString("banklogo1"));   // a bank without a logo
        assertEquals(new BigDecimal("1.5"), dec(sub.get("transdownamount1")));
        assertEquals("9311", sub.getString("transdownids1"));
        // The stored relative logo path is prefixed with the server's base address.
        assertEquals("http://localhost:8080/ierp/icons/bank/boc.png", sub.getString("banklogo1"));
        // Card 1's total adds both rows: 123.4568 + 2.3457 (23456.78 in ten thousands) = 125.8025.
        assertEquals(new BigDecimal("125.8025"), view.getModel().getValue("amountall1"));
        assertEquals(new BigDecimal("5"), dec(view.getModel().getValue("amountall2")));

        seedDated("""
            {"bei_bankbalance":[{"id":9505,"accountbank":9111,"currency":2,"bizdate":"T","amount":-10000}]}""");
        // Today's balance of -10000 on account 9111 in currency 2 replaces yesterday's 50000, so
        // the total becomes -1.
        view.click("bar_refresh");
        assertEquals(List.of(9202L), groups(view, 2));
        assertEquals(new BigDecimal("-1"), dec(view.getModel().getValue("amountall2")));
    }

    @Test
    void cashPoolAddsRemovesAndOpensAGroupsBills() throws IOException {
        seedDated(POOL);
        FormView view = FormView.open("fca_cash_pool", null);
        // removing a group while nothing is configured keeps all the others
        view.select("entryentity1", 1);
        view.click("delete1");
        // Deleting row 1 (9201) while no settings exist stores the rest of the shown groups, 51
        // and 9202, as settings.
        assertEquals(List.of(51L, 9202L), settings());
        assertEquals(List.of(51L), groups(view, 1));

        view.click("bar_add");
        FormView picker = SessionManager.getCurrent();
        // The picker offers only enabled groups that are not already in the settings, which is
        // 9201 here; 9203 is disabled.
        assertEquals(List.of(9201L), listPks(picker));
        // Closing the picker with null adds nothing.
        picker.close(null);
        view.click("bar_add");
        picker = SessionManager.getCurrent();
        picker.select("billlistap", 0);
        picker.close();
        // The picked group is appended after the existing settings.
        assertEquals(List.of(51L, 9202L, 9201L), settings());
        assertEquals(List.of(51L, 9201L), groups(view, 1));
        view.click("bar_add");
        // With every enabled group already in the settings there is nothing to pick, so a notice
        // is posted instead of a picker.
        assertEquals(List.of("请先维护母子账户组。"), notices(view));

        view.select("entryentity1", 0);
        view.click("btntransup1");
        // Row 0 is group 51, and its up-bill list holds the same bills that were summed into
        // transupamount1.
        assertEquals(List.of(9301L, 9302L), listPks(SessionManager.getCurrent()));
        closeChildren(view);
        view.click("btntransdetail1");
        assertEquals("bei_transdetail", ((ListShowParameter) lastShown(view)).getBillFormId());
        // Only 9603 is on account 11 and dated today; 9601 and 9602 are on account 9111.
        assertEquals(List.of(9603L), listPks(SessionManager.getCurrent()));
        closeChildren(view);

        // with several settings the group's row goes; the last one is only cleared
        view.select("entryentity2", 0);
        view.click("delete2");
        assertFalse(view.isVisible("flexcontent2"));
        assertNull(view.getModel().getValue("currency2"));
        view.select("entryentity1", 1);
        view.click("delete");
        view.select("entryentity1", 0);
        view.click("delete1");
        assertEquals(1, settings().size());
        view.click("bar_refresh");
        // The kept setting no longer names a group: no card is filled, and the picker below offers
        // 51, 9201 and 9202 again.
        assertNull(view.getModel().getValue("currency1"));
        view.click("bar_add");
        assertEquals(List.of(51L, 9201L, 9202L), listPks(SessionManager.getCurrent()));
        // the removed row is no longer the one a delete acts on
        closeChildren(view);
        view.click("delete1");
        // The newest notice is the one checked, and no setting is removed by this click.
        assertEquals("请先选择要移除的账户组。", notices(view).get(notices(view).size() - 1));
        assertEquals(1, settings().size());
    }
}
