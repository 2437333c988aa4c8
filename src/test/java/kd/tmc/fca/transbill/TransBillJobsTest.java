/*
 * Drives the transfer up and down bill forms and lists from end to end. Each test opens a view
 * through FormView or ListView and works it as a user would, through pickers, toolbar items, field
 * edits and dialogs. It then checks the model, control visibility and locks, notices and stored
 * records. Ids such as 6201, 6301 and 6051 are records that TransBillTestBase seeds before each
 * test. Dialog flows depend on call order: a click opens a child view reachable through current(),
 * and closing that view with a ParamMap runs the bill's close callback.
 */
package kd.tmc.fca.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DataStore;
import kd.tmc.fbp.common.param.ParamMap;

/** One test per transfer-bill job, driven as a user drives the forms. */
class TransBillJobsTest extends TransBillTestBase {

    @Test
    void pickersShowOrgsWithGroupsTheCompanysGroupsTheGroupsAccountsAndInnerAccounts() {
        // A null pk opens a new bill, so each picker filters against the values a new bill takes
        // by default.
        FormView bill = FormView.open("fca_transupbill", null);
        FormView orgs = bill.f7("company", -1);
        assertEquals(List.of(100000L), rows(orgs));
        orgs.close();
        // Both group 51 and the seeded group 6051 belong to company 100000, so the group look-up
        // lists both.
        FormView groups = bill.f7("acctgrpid", -1);
        assertEquals(List.of(51L, 6051L), rows(groups));
        // This close-callback action id is what turns a pick into the confirm checked in
        // changingTheGroupAsksThenResetsRowsAccountAndCurrency.
        assertEquals("CHANGE_ACCTGROUP_CALLBACK", groups.getFormShowParameter().getCloseCallBack().getActionId());
        groups.close();
        bill.clickItem("entrytoolbar", "newentry");
        // A null from f7 means no look-up opened and the refusal came back as a notice instead.
        assertNull(bill.f7("inneracct", 0)); // the harmless mistake: no sub-account on the row yet
        assertEquals("请先选择“子账户资金组织“。", lastNotice(bill));
        FormView subs = bill.f7("subacct", 0);
        assertEquals(List.of(12L, 13L), rows(subs));
        assertTrue(((ListShowParameter) subs.getFormShowParameter()).isMultiSelect());
        // Picking list row 0 (pk 12) and closing writes the pick back into bill row 0.
        subs.select("billlistap", 0);
        subs.close();
        assertEquals(12L, pk(value(bill, "subacct", 0)));
        // With sub-account 12 on the row, the inner-account look-up narrows to 14, the
        // inner-account twin of 12 in the seeded data.
        assertEquals(List.of(14L), rows(bill.f7("inneracct", 0)));
    }

    @Test
    void newBillTakesTheDefaultGroupAccountCurrencyLocationAndDateAndImportFillsRows() throws Exception {
        FormView bill = FormView.open("fca_transupbill", null);
        DynamicObject d = bill.getModel().getDataEntity();
        // A new bill starts from default group 51, and the account, currency, bank, country and
        // city below are read from that group's parent account 11.
        assertEquals(51L, d.getLong("acctgrpid.id"));
        assertEquals(11L, d.getLong("accountbank.id"));
        assertEquals(1L, d.getLong("currency.id"));
        assertEquals(1L, d.getLong("bank.id"));
        assertEquals(1L, d.getLong("country.id"));
        assertEquals("北京", d.getString("city"));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting today and parsing it back drops the time of day, so the bill date is expected
        // at midnight today.
        assertEquals(day.parse(day.format(new Date())), d.getDate("transbilldate"));
        // The parent account comes from the group, so its field stays locked.
        assertFalse(bill.isEnabled("accountbank"));

        // Imported rows run the same derivations as typed ones, so sub-account 12 fills company
        // 100001 and the location.
        bill.importRows("entrys", List.of(Map.of("subacct", 12, "transamt", 80)));
        DynamicObject row = d.getDynamicObjectCollection("entrys").get(0);
        assertEquals(100001L, row.getLong("subacct_company.id"));
        assertEquals(1L, row.getLong("entrycountry_id"));
        assertEquals("北京", row.getString("entrycity"));
        // A fresh row starts as normal, with pay status init and match flag "0".
        assertEquals(List.of("normal", "init", "0"), List.of(row.getString("state"), row.getString("paystatus"), row.getString("entrymatchflag")));
    }

    @Test
    void changingTheGroupAsksThenResetsRowsAccountAndCurrency() {
        // Down bill 6301 is saved (status A) with one row of 700 on sub-account 12.
        FormView bill = FormView.open("fca_transdownbill", 6301L);
        FormView groups = bill.f7("acctgrpid", -1);
        // Row 1 of the group list is 6051, following the order checked in the picker test.
        groups.select("billlistap", 1);
        groups.close();
        assertEquals("如果修改会清空和刷新已有明细信息，请确认是否继续？", bill.getPendingConfirm().message());
        // Answering yes applies group 6051: account 6002, the old rows replaced by one blank row,
        // and the amount reset to zero.
        bill.answerConfirm(true);
        assertEquals(6051L, pk(bill.getModel().getValue("acctgrpid")));
        assertEquals(6002L, pk(bill.getModel().getValue("accountbank")));
        assertEquals(1, bill.getModel().getEntryEntity("entrys").size());
        assertNull(value(bill, "subacct", 0));
        assertEquals("bei", value(bill, "paychanel", 0));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) bill.getModel().getValue("amount")));
    }

    @Test
    void openingAnAuditedBillShowsItsButtonsTotalsAndLocksAndOperationsRebuildThem() {
        // Bill 6201 is audited (C) and has rows of 100, 200 and a discarded 50.
        FormView bill = FormView.open("fca_transupbill", 6201L);
        assertTrue(bill.isVisible("barpayconfirm") && bill.isVisible("bar_unaudit") && bill.isVisible("generatevoucher"));
        assertFalse(bill.isVisible("bar_submit") || bill.isVisible("newentry") || bill.isVisible("referamt"));
        // The total is 300, which is 100 + 200: the discarded 50 is left out, and it is left out
        // of transcount as well, giving 2.
        assertEquals(0, new BigDecimal(300).compareTo((BigDecimal) bill.getModel().getValue("amount")));
        assertEquals(2, bill.getModel().getValue("transcount"));
        // Index 2 is the discarded row, so its amount is locked.
        assertFalse(bill.isEnabled("transamt", 2));
        assertFalse(bill.isEnabled("accountbank") || bill.isEnabled("entrys"));
        // Totals and locks are filled on open without marking the model as changed.
        assertFalse(bill.getModel().getDataChanged());

        // Unaudit stores status B and rebuilds the toolbar for a saved bill, so audit and referamt
        // come back.
        bill.clickItem("tbmain", "bar_unaudit");
        assertEquals("B", DataStore.find("fca_transupbill", 6201L).getString("billstatus"));
        assertTrue(bill.isVisible("bar_audit") && bill.isVisible("referamt"));
        assertFalse(bill.isVisible("barpayconfirm") || bill.isVisible("generatevoucher"));
    }

    @Test
    void fieldRulesFillRowsChannelsTotalsAndInnerAccounts() {
        FormView bill = FormView.open("fca_transupbill", null);
        bill.clickItem("entrytoolbar", "newentry");
        // Setting the sub-account fills the company, city, channel, inner account and inner bank
        // of the row.
        bill.setFieldValue("subacct", 12L, 0);
        bill.setFieldValue("transamt", 100, 0);
        assertEquals(100001L, pk(value(bill, "subacct_company", 0)));
        assertEquals("北京", value(bill, "entrycity", 0));
        assertEquals("online", value(bill, "paychanel", 0));
        assertEquals(14L, pk(value(bill, "inneracct", 0)));
        assertEquals(14L, pk(value(bill, "inneracctbank", 0)));
        bill.clickItem("entrytoolbar", "newentry");
        bill.setFieldValue("subacct", 13L, 1);
        bill.setFieldValue("transamt", 50, 1);
        // Sub-account 13 gets bei while 12 got online, so the default channel depends on the row's
        // sub-account.
        assertEquals("bei", value(bill, "paychanel", 1));
        bill.clickItem("entrytoolbar", "newentry");
        bill.setFieldValue("subacct", 12L, 2);
        // Changing row 0 to counter also changes row 2, which shared row 0's sub-account 12 and
        // channel, but leaves row 1 on bei.
        bill.setFieldValue("paychanel", "counter", 0);
        assertEquals(List.of("counter", "bei", "counter"), List.of(value(bill, "paychanel", 0), value(bill, "paychanel", 1), value(bill, "paychanel", 2)));
        // 150 = 100 + 50. Row 2 has no amount yet but still counts toward transcount, which gives
        // 3.
        assertEquals(0, new BigDecimal(150).compareTo((BigDecimal) bill.getModel().getValue("amount")));
        assertEquals(3, bill.getModel().getValue("transcount"));

        bill.select("entrys", 1);
        // Deleting the selected row 1 removes its 50, leaving 100 over 2 rows.
        bill.clickItem("entrytoolbar", "delentry");
        assertEquals(2, bill.getModel().getValue("transcount"));
        assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) bill.getModel().getValue("amount")));

        // Switching the parent account to 6002 refreshes the head bank and province from that
        // account.
        bill.setFieldValue("accountbank", 6002L, -1);
        assertEquals(1L, pk(bill.getModel().getValue("bank")));
        assertEquals("北京", bill.getModel().getValue("province"));
    }

    @Test
    void paymentConfirmDiscardCancelAndChangeChannel() throws Exception {
        FormView bill = FormView.open("fca_transupbill", 6201L);
        // Pay confirm on an audited bill opens the pay-date dialog and does not confirm at once.
        bill.clickItem("tbmain", "barpayconfirm");
        FormView dlg = current();
        assertEquals("fca_transpaydlg", dlg.getFormId());
        assertEquals("PAY_CALLBACK", dlg.getFormShowParameter().getCloseCallBack().getActionId());
        ParamMap pay = new ParamMap();
        Date payDate = new SimpleDateFormat("yyyy-MM-dd").parse("2024-06-15");
        pay.put("payDate", payDate);
        // Closing the dialog with payDate runs PAY_CALLBACK, which sets status D and writes the
        // date onto the rows.
        dlg.close(pay);
        assertEquals("D", bill.getModel().getValue("billstatus"));
        assertEquals(payDate, value(bill, "paydate", 0));
        assertTrue(bill.isVisible("barpaycancel"));

        bill.clickItem("tbmain", "barpaycancel");
        // Bill 6201 is seeded with isvoucher true, so cancelling payment asks first.
        assertEquals("单据“TU6201”已生成凭证，是否继续取消付款？", bill.getPendingConfirm().message());
        bill.answerConfirm(true);
        // The cancel returns the stored status to C and clears the pay date from the rows.
        assertEquals("C", DataStore.find("fca_transupbill", 6201L).getString("billstatus"));
        assertNull(value(bill, "paydate", 0));

        // The change-channel button opens a new change bill with the source id passed as a custom
        // parameter.
        bill.clickItem("tbmain", "barchangepaytype2");
        FormView chg = current();
        assertEquals("fca_transchgbill", chg.getFormId());
        assertEquals(6201L, chg.getFormShowParameter().getCustomParam("sourceId"));
        assertEquals("TU6201", chg.getModel().getValue("sourcebillno"));
        assertEquals("bei", chg.getModel().getValue("prevpaychan"));
        // Only two rows carry over because discarded row 6204 is dropped, so change row 1 maps to
        // source entry 6203.
        assertEquals(2, chg.getModel().getEntryEntity("entrys").size());
        assertEquals(6203L, value(chg, "sourceentryid", 1));
        // Setting the head channel copies it into the channel of every row.
        chg.setFieldValue("paychan", "counter", -1);
        assertEquals("counter", value(chg, "subpaychan", 0));
        assertEquals("counter", value(chg, "subpaychan", 1));
        chg.clickItem("tbmain", "bar_save");
        chg.clickItem("tbmain", "bar_submit");
        assertEquals(2, chg.getModel().getEntryEntity("entrys").size()); // operations do not bind again
        assertEquals(2, DataStore.find("fca_transchgbill", chg.getModel().getDataEntity().getPkValue()).getDynamicObjectCollection("entrys").size());

        // Rows 0 and 1 are selected, so closing the discard dialog with a reason discards both of
        // them.
        bill.select("entrys", 0, 1);
        bill.clickItem("tbmain", "bardiscarddetail");
        FormView discard = current();
        assertEquals("fca_transdiscarddlg", discard.getFormId());
        ParamMap reason = new ParamMap();
        reason.put("reason", "wrong account");
        discard.close(reason);
        assertEquals("discard", value(bill, "state", 1));
        assertFalse(bill.isEnabled("transamt", 0));
        // With both rows discarded, no normal row is left to count, so the total falls to zero.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) bill.getModel().getValue("amount")));

        ListView list = ListView.open("fca_transupbill");
        list.select("billlistap", 0);
        // Pay confirm from a selected list row opens the same pay-date dialog.
        list.clickItem("toolbarap", "barpayconfirm");
        assertEquals("fca_transpaydlg", current().getFormId());
    }

    @Test
    void traceBankLinkBillsDetailsAndReceipts() {
        FormView bill = FormView.open("fca_transupbill", 6201L);
        // The up trace lists the two bank-link bills 6401 and 6402 whose sourcebillid is 6201. Its
        // custom parameter hides the list toolbar and filter.
        bill.clickItem("tbmain", "tracebankupbill");
        ListShowParameter ups = (ListShowParameter) bill.getShownForms().get(0);
        assertEquals("bei_banktransupbill", ups.getBillFormId());
        assertEquals("no", ups.getCustomParam("isshowtoolbarap"));
        assertEquals(2, rows(current()).size());
        assertFalse(current().isVisible("toolbarap") || current().isVisible("filtercontainerap"));
        // Only one down bank-link bill (6411) points at 6201, so it opens as a single bill rather
        // than a list.
        bill.clickItem("tbmain", "tracebankdownbill");
        assertEquals(6411L, ((BillShowParameter) bill.getShownForms().get(1)).getPkId());
        // Detail 6501's bankcheckflag "6202" equals the id of row 6202, which links it to this
        // bill.
        bill.clickItem("tbmain", "transdetailbill");
        assertEquals(6501L, ((BillShowParameter) bill.getShownForms().get(2)).getPkId());

        ListView list = ListView.open("fca_transupbill");
        list.select("billlistap", 0);
        // The receipt button finds detail 6601 through bankcheckflag_tag BCF1 and passes the
        // detail ids and the receipt flag to the tag form.
        list.clickItem("toolbarap", "receipt");
        FormShowParameter receipt = list.getShownForms().get(0);
        assertEquals("cas_multitag", receipt.getFormId());
        assertEquals("[6601]", receipt.getCustomParam("detailIds"));
        assertEquals("BCF1", receipt.getCustomParam("receiptID"));
    }

    @Test
    void balancesComeFromTheBalanceRecordsLessWhatOtherBillsHold() {
        FormView down = FormView.open("fca_transdownbill", 6301L);
        // The down bill's balance is the 50000 record of parent account 11.
        assertEquals(0, new BigDecimal(50000).compareTo((BigDecimal) down.getModel().getValue("balance")));
        FormView up = FormView.open("fca_transupbill", 6201L);
        // Account 12 has two balance records, and the later one (9050, dated 2024-06-01) is used
        // over 8000.
        assertEquals(0, new BigDecimal(9050).compareTo((BigDecimal) value(up, "subcurbalance", 0)));
        assertEquals(0, new BigDecimal(8550).compareTo((BigDecimal) value(up, "subvalbalance", 0))); // 500 applied for
        // The reference amount sits 150 below the available 8550.
        assertEquals(0, new BigDecimal(8400).compareTo((BigDecimal) value(up, "referamt", 0)));

        FormView saved = FormView.open("fca_transdownbill", 6301L);
        // A newer balance record of 10000 for account 12, dated today, should replace 9050 once
        // the row is refreshed.
        DynamicObject newer = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("bei_bankbalance"));
        newer.set("accountbank", DataStore.find("bd_accountbanks", 12L));
        newer.set("currency", DataStore.find("bd_currency", 1L));
        newer.set("bizdate", new Date());
        newer.set("amount", new BigDecimal(10000));
        DataStore.save(newer);
        saved.select("entrys", 0);
        saved.clickItem("entrytoolbar", "refreshbalance");
        assertEquals(0, new BigDecimal(10000).compareTo((BigDecimal) value(saved, "subcurbalance", 0)));
        assertEquals(0, new BigDecimal(9400).compareTo((BigDecimal) value(saved, "subvalbalance", 0))); // 500 + 100 pending
    }

    @Test
    void listPointsToUnprocessedApplicationsPresetsFiltersAndRefreshes() {
        ListView list = ListView.open("fca_transupbill");
        list.clickItem("toolbarap", "tblnew");
        // tblnew first looks for untreated apply bills. Seeded apply bill 6701 is the one found.
        assertTrue(list.getPendingConfirm().detail().startsWith("您名下有1个未处理的上划申请任务"));
        list.answerConfirm(true);
        ListShowParameter apply = (ListShowParameter) list.getShownForms().get(0);
        assertEquals("fca_applytransupbill", apply.getBillFormId());
        // Answering yes opens the apply list preset to untreated bills.
        assertEquals(true, apply.getCustomParam("isUnTreated"));
        list.clickItem("toolbarap", "tblnew");
        // Answering no skips the apply list and opens a new up bill.
        list.answerConfirm(false);
        assertEquals("fca_transupbill", current().getFormId());

        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("fca_transupbill");
        // The filter parameter has the form "field:value,value". It presets the billstatus filter,
        // and only 6201 (status C) matches it.
        p.setCustomParam("filter", "billstatus:C,P");
        ListView filtered = ListView.open(p, null);
        assertEquals(List.of("C", "P"), filtered.getFilterValues().get("billstatus"));
        assertEquals(1, rows(filtered).size());

        filtered.select("billlistap", 0);
        OperationResult cancel = filtered.invokeOperation("syncbankbillstatus");
        assertTrue(cancel.isSuccess());
        // A distinct last result shows that another operation, the list refresh, ran after
        // syncbankbillstatus.
        assertNotSame(cancel, filtered.getLastOperationResult()); // the list's refresh ran after it
    }
}
