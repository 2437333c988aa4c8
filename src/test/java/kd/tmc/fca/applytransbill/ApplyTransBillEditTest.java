/*
 * Drives the apply-bill edit forms for up and down transfers through FormView and checks what the
 * form logic fills in, asks about and rejects. Each test opens a form over the records that
 * ApplyTransTestBase seeds before it. It then sets fields, picks from look-up lists and clicks
 * toolbar items, and reads the results back through the inherited pk and rows helpers and the
 * notices list. Defaults follow the login org and the default-entry property that the base class
 * sets, and one test clears that property to show the form without it. Pushes are judged by
 * counting the transfer bills stored in DataStore.
 */
package kd.tmc.fca.applytransbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.AmountEdit;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DataStore;

/** Apply-bill edit form (ApplyTransBillEdit, ApplyTransBillEntryEdit). */
class ApplyTransBillEditTest extends ApplyTransTestBase {

    @Test
    void newBillTakesCompanyParentOrgCurrencyAndRowsOfItsDirection() {
        // income account 12 also sits in a group that is not the default: the default group's row alone
        DynamicObject other = DataStore.find("fca_acctgroup", 5021L);
        // Account 12 is added to group 5021, which the base data marks as not default, so account
        // 12 now sits in two groups; the group 51 asserted below shows that only the default
        // group's row is used.
        other.getDynamicObjectCollection("entrys").addNew().set("bankacct", DataStore.find("bd_accountbanks", 12L));
        DataStore.save(other);
        FormView up = FormView.open("fca_applytransupbill", null);

        // The pk overload without a row reads a head field; 0 means the field is empty.
        assertEquals(1L, pk(up, "createuser"));
        // Company 100001 is the login org set by the fca.org property, and parent org 100000 is
        // the company of group 51, which holds account 12.
        assertEquals(100001L, pk(up, "company"));
        assertEquals(100000L, pk(up, "parentorg"));
        assertEquals(1L, pk(up, "currency"));
        // income account 12 only (13 is an expense account, 5003 is frozen)
        assertEquals(1, up.getModel().getEntryEntity("entrys").size());
        // The single row takes sub-account 12, its group 51, that group's parent account 11 and
        // the inner account 21.
        assertEquals(List.of(12L, 51L, 11L, 21L), List.of(pk(up, "subacct", 0), pk(up, "acctgrp", 0), pk(up, "pbankacct", 0),
            pk(up, "inneracct", 0)));
        // Setting the business date also copies it into the transfer date.
        up.setFieldValue("bizdate", "2024-05-06", -1);
        assertEquals(up.getModel().getValue("bizdate"), up.getModel().getValue("transdate"));

        FormView down = FormView.open("fca_applytransdownbill", null);
        assertEquals(1, down.getModel().getEntryEntity("entrys").size());
        assertEquals(13L, pk(down, "subacct", 0));
        // On the down bill, expense account 13 gets no inner account, so pk reads 0.
        assertEquals(0L, pk(down, "inneracct", 0));

        // Without the default-entry property a new bill still has one row, but that row is left
        // blank.
        System.clearProperty("fca.param.defaultentry");
        FormView blank = FormView.open("fca_applytransupbill", null);
        assertEquals(1, blank.getModel().getEntryEntity("entrys").size());
        assertEquals(0L, pk(blank, "subacct", 0));
    }

    @Test
    void changingCompanyAsksFirstAndClearingCurrencyResetsRows() {
        FormView view = FormView.open("fca_applytransupbill", null);
        // The company look-up offers both orgs, and row 0 is head office 100000; the pick is only
        // applied once the user answers the confirm.
        ListView orgs = (ListView) view.f7("company", -1);
        assertEquals(List.of(100000L, 100001L), rows(orgs));
        orgs.select("billlistap", 0);
        orgs.close();
        assertEquals("修改后将重新带出分录数据，是否继续？", view.getPendingConfirm().message());
        // Declining the confirm keeps company 100001 and the row it already filled.
        view.answerConfirm(false);
        assertEquals(100001L, pk(view, "company"));
        assertEquals(12L, pk(view, "subacct", 0));
        // parent orgs: those of the enabled groups holding an account of company 100001
        assertEquals(List.of(100000L), rows((ListView) view.f7("parentorg", -1)));

        ListView again = (ListView) view.f7("company", -1);
        again.select("billlistap", 0);
        again.close();
        // Accepting the confirm applies 100000 and reloads the rows for it.
        view.answerConfirm(true);
        // the head office holds no sub-account of any group: no parent org, no currency, no rows
        assertEquals(100000L, pk(view, "company"));
        assertEquals(0L, pk(view, "parentorg"));
        assertEquals(0L, pk(view, "currency"));
        assertEquals(0, view.getModel().getEntryEntity("entrys").size());

        FormView other = FormView.open("fca_applytransupbill", null);
        // Clearing the currency leaves one blank row instead of none.
        other.setFieldValue("currency", null, -1);
        assertEquals(1, other.getModel().getEntryEntity("entrys").size());
        assertEquals(0L, pk(other, "subacct", 0));
    }

    @Test
    void subAccountPickerAndChangeFillGroupParentAndInnerAccount() {
        FormView view = FormView.open("fca_applytransupbill", null);
        // Adds a second row at index 1; row 0 is the default row.
        view.getModel().createNewEntryRow("entrys");
        // The group look-up on a row without a sub-account opens nothing and posts a notice
        // instead.
        assertNull(view.f7("acctgrp", 1));
        assertEquals(List.of("请先选择子账户银行账号。"), notices(view));

        ListView accounts = (ListView) view.f7("subacct", 1);
        // The sub-account look-up offers 12 and 13 only.
        assertEquals(List.of(12L, 13L), rows(accounts));
        accounts.select("billlistap", 0);
        accounts.close();
        assertEquals(List.of(12L, 51L, 11L, 21L), List.of(pk(view, "subacct", 1), pk(view, "acctgrp", 1), pk(view, "pbankacct", 1),
            pk(view, "inneracct", 1)));

        ListView groups = (ListView) view.f7("acctgrp", 1);
        assertEquals(List.of(51L), rows(groups));
        // The parent account is set by hand to 5004, and then group 51 is picked again; picking
        // the group overwrites it with the group's own parent account 11.
        view.setFieldValue("pbankacct", 5004L, 1);
        groups.select("billlistap", 0);
        groups.close();
        assertEquals(11L, pk(view, "pbankacct", 1));
    }

    @Test
    void datesTotalsAndAuditFlowRules() {
        FormView view = FormView.open("fca_applytransupbill", null);
        // A date three days ahead is refused: a notice is posted, and both the business date and
        // the transfer date stay empty.
        view.setFieldValue("bizdate", new Date(System.currentTimeMillis() + 3L * 86400000), -1);
        assertEquals(List.of("业务日期不能晚于当前日期。"), notices(view));
        assertNull(view.getModel().getValue("bizdate"));
        assertNull(view.getModel().getValue("transdate"));

        view.getModel().createNewEntryRow("entrys");
        // The head amount is the sum of the rows' applyamt values, 100 + 250.50 = 350.50, and
        // deleting row 0 leaves 250.50; compareTo ignores scale, so 350.5 and 350.50 match.
        view.setFieldValue("applyamt", "100", 0);
        view.setFieldValue("applyamt", "250.50", 1);
        assertEquals(0, new BigDecimal("350.50").compareTo((BigDecimal) view.getModel().getValue("amount")));
        view.getModel().deleteEntryRow("entrys", 0);
        assertEquals(0, new BigDecimal("250.50").compareTo((BigDecimal) view.getModel().getValue("amount")));

        // Saved bill 5103 opened in the AUDITFLOW scene fills transamt from its applyamt of 70 and
        // makes both amounts mandatory; the plain open in the last assertion keeps transamt
        // optional.
        BillShowParameter p = new BillShowParameter();
        p.setFormId("fca_applytransupbill");
        p.setPkId(5103L);
        p.setCustomParam("SCENE", "AUDITFLOW");
        FormView audit = FormView.open(p);
        assertEquals(0, new BigDecimal("70").compareTo((BigDecimal) audit.getModel().getValue("transamt", 0)));
        assertTrue(((AmountEdit) audit.getControl("transamt")).isMustInput());
        assertTrue(((AmountEdit) audit.getControl("applyamt")).isMustInput());
        assertTrue(!((AmountEdit) FormView.open("fca_applytransupbill", 5103L).getControl("transamt")).isMustInput());
    }

    @Test
    void pushNeedsAuditedBillWithUsableAccounts() {
        // Bill 5103 has status A, which is not audited, so the push stops at the status check.
        FormView saved = FormView.open("fca_applytransupbill", 5103L);
        saved.clickItem("tbmain", "bar_push");
        assertEquals(List.of("单据需已审核，才允许下推。"), notices(saved));

        // Bill 5102 is audited, but its sub-account 5003 has the status freeze, so the push is
        // refused and no up transfer bill is stored.
        FormView frozen = FormView.open("fca_applytransupbill", 5102L);
        frozen.clickItem("tbmain", "bar_push");
        assertEquals(List.of("子账户“5003”当前账户状态为冻结，无法发起上划处理，请确认后再操作。"), notices(frozen));
        assertTrue(DataStore.select("fca_transupbill").isEmpty());

        // a closed parent account stops the down bill
        DynamicObject parent = DataStore.find("bd_accountbanks", 11L);
        // Parent account 11 is closed only for the down-bill check and is then set back to normal,
        // because bill 5101, pushed afterwards, also uses parent 11.
        parent.set("acctstatus", "closed");
        DataStore.save(parent);
        FormView down = FormView.open("fca_applytransdownbill", 5201L);
        down.clickItem("tbmain", "bar_push");
        assertEquals(List.of("母账户6222000000000001当前账户状态为已销户，无法发起下拨处理，请确认后再操作。"), notices(down));
        assertTrue(DataStore.select("fca_transdownbill").isEmpty());
        parent.set("acctstatus", "normal");
        DataStore.save(parent);

        // Bill 5101 is audited and uses normal accounts, so this push stores exactly one up
        // transfer bill.
        FormView audited = FormView.open("fca_applytransupbill", 5101L);
        audited.clickItem("tbmain", "bar_push");
        assertEquals(1, DataStore.select("fca_transupbill").size());
        // the pushed bill takes the row's group and parent account, counts as generated, and the row as pushed
        FormView pushed = FormView.open("fca_transupbill", DataStore.select("fca_transupbill").get(0).getPkValue());
        assertEquals(List.of(51L, 11L, "generate"), List.of(pk(pushed, "acctgrpid"), pk(pushed, "accountbank"),
            pushed.getModel().getValue("sourcetype")));
        // The source row is flagged as generated, which keeps it out of the pending lists.
        assertEquals(true, FormView.open("fca_applytransupbill", 5101L).getModel().getValue("isgeneratebill", 0));
    }

    @Test
    void balancesOfSubAndInnerAccountAndRefresh() {
        FormView view = FormView.open("fca_applytransupbill", null);
        // usable = 5000 less what the saved up bills 5101 (1200) and 5103 (70) already apply for
        assertEquals(List.of("5000", "3730", "300", "300"), balances(view, 0));

        // Refreshing with no row selected only posts a notice.
        view.clickItem("entrytoolbar", "refreshbalance");
        assertEquals(List.of("请选择要执行的数据。"), notices(view));

        // A balance of 6000 for account 12, dated a minute ago, is newer than the seeded one;
        // after the refresh the current balance is 6000 and the usable balance is 6000 - 1200 - 70
        // = 4730.
        DynamicObject balance = new DynamicObject(DataStore.type("bei_bankbalance"));
        balance.set("accountbank", DataStore.find("bd_accountbanks", 12L));
        balance.set("currency", DataStore.find("bd_currency", 1L));
        balance.set("bizdate", new Date(System.currentTimeMillis() - 60000));
        balance.set("amount", new BigDecimal("6000"));
        DataStore.save(balance);
        view.select("entrys", 0);
        view.clickItem("entrytoolbar", "refreshbalance");
        assertEquals(List.of("6000", "4730", "300", "300"), balances(view, 0));
    }

    /**
     * Reads the four balance fields of a row as plain strings. stripTrailingZeros alone would turn
     * 5000.00 into 5E+3, so toPlainString brings it back to "5000".
     */
    private static List<String> balances(FormView view, int row) {
        return List.of("subcurbalance", "subvalbalance", "innercurbalance", "innervalbalance").stream()
            .map(f -> ((BigDecimal) view.getModel().getValue(f, row)).stripTrailingZeros().toPlainString()).toList();
    }
}
