/*
 * Drives the fca_acctgroup edit form through FormView. The tests cover picking the company, main
 * account and currency behind confirmations that clear sub-accounts, and switching the management
 * mode between the single grid and the income and expense tabs. They also cover the filtered row
 * pickers, the batch fill dialog with its result reporting, and saving the tabs back into entrys.
 * Each test opens the form either as a new record with a null key or on the stored groups 51 and
 * 4051.
 */
package kd.tmc.fca.acctgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DataStore;

class AcctGroupEditTest extends AcctGroupTestBase {

    @Test
    void newGroupAsksBeforeCompanyAccountAndCurrencyChange() {
        FormView view = FormView.open("fca_acctgroup", null);
        // A new group has no enable value yet and starts in the portal mode.
        assertNull(view.getModel().getValue("enable"));
        assertEquals("门户账户", view.getModel().getValue("acctctlmode"));
        assertFalse(view.isVisible("bar_print") || view.isVisible("enable") || view.isVisible("modifier"));
        // The sub-account grid is locked until company, main account and currency are all set, as
        // the later assertion confirms.
        assertFalse(view.isEnabled("entrys"));
        // the mistake: the main account before the fund organisation
        assertNull(view.f7("accountbank", -1));
        // Exactly one notice is shown, and the picker call returns null instead of opening a form.
        assertEquals(List.of("请先选择资金组织。"), notices(view));

        // Even the first company pick on a new group raises the clearing confirmation.
        pick(view.f7("company", -1), 100000L);
        assertEquals("修改资金组织、母账户或币别将清空子账户信息，是否继续？", view.getPendingConfirm().message());
        view.answerConfirm(true);
        FormView accounts = view.f7("accountbank", -1);
        // Once company 100000 is set, the main-account picker lists only account 11.
        assertEquals(List.of(11L), rows((ListView) accounts));
        pick(accounts, 11L);
        // Picking the main account raises a confirmation as well; after it is accepted, currency
        // holds 1.
        view.answerConfirm(true);
        assertEquals(1L, pk(view, "currency", -1));
        assertTrue(view.isEnabled("entrys"), "grids open once company, account and currency are set");

        view.getModel().createNewEntryRow("entrys");
        view.setFieldValue("bankacct", 12L, 0);
        FormView company = view.f7("company", -1);
        // The company picker carries the CHANGE_COMPANY_CALLBACK action id, which identifies its
        // close for the company change handling.
        assertEquals("CHANGE_COMPANY_CALLBACK", company.getFormShowParameter().getCloseCallBack().getActionId());
        pick(company, 100001L);
        // Declining keeps company 100000 and the single sub-account row.
        view.answerConfirm(false);
        assertEquals(100000L, pk(view, "company", -1));
        assertEquals(1, view.getModel().getEntryEntity("entrys").size());
        // the same company again asks nothing and keeps the rows
        pick(view.f7("company", -1), 100000L);
        assertNull(view.getPendingConfirm());
        assertEquals(1, view.getModel().getEntryEntity("entrys").size());

        // Accepting a different company clears the main account, the currency and every
        // sub-account row.
        pick(view.f7("company", -1), 100001L);
        view.answerConfirm(true);
        assertEquals(100001L, pk(view, "company", -1));
        assertNull(view.getModel().getValue("accountbank"));
        assertNull(view.getModel().getValue("currency"));
        assertEquals(0, view.getModel().getEntryEntity("entrys").size());
    }

    @Test
    void managementModeSwitchesPanelsAfterConfirmation() {
        FormView view = FormView.open("fca_acctgroup", 51L);
        // Group 51 is in portal mode, so the single-grid panel advconap shows and advconapinout is
        // hidden; number is locked on a stored record.
        assertTrue(view.isVisible("advconap"));
        assertFalse(view.isVisible("advconapinout"));
        assertFalse(view.isEnabled("number"));

        view.setFieldValue("managemode", "income_twoline", -1);
        assertEquals("切换管理模式将清空子账户信息，是否继续？", view.getPendingConfirm().message());
        view.answerConfirm(false);
        // Declining restores portal_acct and keeps both rows; the text field acctctlmode follows
        // managemode.
        assertEquals("portal_acct", view.getModel().getValue("managemode"));
        assertEquals("门户账户", view.getModel().getValue("acctctlmode"));
        assertEquals(2, view.getModel().getEntryEntity("entrys").size());

        view.setFieldValue("managemode", "income_twoline", -1);
        // Accepting switches to income_twoline, empties entrys and swaps the two panels.
        view.answerConfirm(true);
        assertEquals("收支两条线", view.getModel().getValue("acctctlmode"));
        assertEquals(0, view.getModel().getEntryEntity("entrys").size());
        assertTrue(view.isVisible("advconapinout"));
        assertFalse(view.isVisible("advconap"));

        view.click("expendtabap");
        // Only the expense tab's own new and delete buttons are visible after clicking that tab.
        assertTrue(view.isVisible("newentry_out") && view.isVisible("deleteentry_out"));
        assertFalse(view.isVisible("newentry_in") || view.isVisible("newentry_inout"));
        view.click("newentry_out");
        assertEquals(1, view.getModel().getEntryEntity("tbl_out").size());
        // With no sub-account in the new expense row, its auto-down and inner-account cells are
        // locked.
        assertFalse(view.isEnabled("autotransdown_out", 0));
        assertFalse(view.isEnabled("inneracct_out", 0));
    }

    @Test
    void rowPickersAreFilteredAndSubAccountChangeResetsTheRow() {
        FormView view = FormView.open("fca_acctgroup", null);
        view.setFieldValue("company", 100000L, -1);
        view.setFieldValue("accountbank", 11L, -1);
        view.getModel().createNewEntryRow("entrys");
        // the picker sees the account and currency chosen in the requests before: all but the main account
        ListView accounts = (ListView) view.f7("bankacct", 0);
        // Accounts 12, 13 and 14 remain while main account 11 is left out, and isclearcorefilter
        // is passed as the text true.
        assertEquals(List.of(12L, 13L, 14L), rows(accounts));
        assertEquals("true", accounts.getFormShowParameter().getCustomParam("isclearcorefilter"));
        pick(accounts, 12L);
        // Picking 12 brings its inner account 21 and unlocks autotransup; the strategy picker for
        // the row lists only 31.
        assertEquals(21L, pk(view, "inneracct", 0));
        assertTrue(view.isEnabled("autotransup", 0));
        assertEquals(List.of(31L), rows((ListView) view.f7("transtrategy", 0)));
        view.setFieldValue("autotransup", 41L, 0);

        view.setFieldValue("bankacct", 13L, 0);
        // Changing the sub-account resets both autotransup and inneracct, which then read as 0.
        assertEquals(0L, pk(view, "autotransup", 0));
        assertEquals(0L, pk(view, "inneracct", 0));
        view.setFieldValue("bankacct", null, 0);
        // Clearing the sub-account locks autotransup again.
        assertFalse(view.isEnabled("autotransup", 0));

        FormView twoLine = FormView.open("fca_acctgroup", 4051L);
        // Group 4051 is a two-line group: its income row holds account 12 with inner account 21,
        // and its expense row holds account 13.
        assertEquals(12L, pk(twoLine, "bankacct_in", 0));
        assertEquals(21L, pk(twoLine, "inneracct_in", 0));
        assertEquals(13L, pk(twoLine, "bankacct_out", 0));
        twoLine.click("newentry_in");
        // A new income row's picker offers only 12, and the expense picker offers only 13.
        assertEquals(List.of(12L), rows((ListView) twoLine.f7("bankacct_in", 1)));
        assertEquals(List.of(13L), rows((ListView) twoLine.f7("bankacct_out", 0)));
        // the mistake: an inner account before the row's sub-account
        assertNull(twoLine.f7("inneracct_in", 1));
        assertTrue(notices(twoLine).contains("请先选择账户。"));
    }

    @Test
    void batchFillThroughTheBatchInputForm() {
        FormView view = FormView.open("fca_acctgroup", 51L);
        view.clickItem("tbmain", "filldoorentry");
        // Batch fill with no selected row only shows a notice and opens no child form.
        assertEquals(List.of("请至少选择一行数据。"), notices(view));
        assertTrue(view.getChildren().isEmpty());

        view.select("entrys", 1);
        // With row 1 selected, the fca_batch_input child opens with the starting button's key and
        // a currPkValue of 1.
        view.clickItem("tbmain", "filldoorentry");
        FormView batch = view.getChildren().get(0);
        assertEquals("fca_batch_input", batch.getFormId());
        assertEquals("filldoorentry", batch.getFormShowParameter().getCustomParam("CHOOSE_WHICHENTRY"));
        assertEquals(1L, batch.getFormShowParameter().getCustomParam("currPkValue"));
        // Closing the child in allrows mode applies auto-transfer 4001 to both rows, not only the
        // selected one.
        batch.close(batchData("allrows", "autodown", DataStore.find("fca_autotrans", 4001L)));
        // row 1's account has no bank interface, so a transfer submitting to it fails there
        assertEquals(0L, pk(view, "autotransdown", 0));
        assertEquals(4001L, pk(view, "autotransdown", 1));
        // The summary opens as the last shown form, a bos_operationresult counting one success and
        // one failure, with the first row named in the error text.
        FormShowParameter result = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("bos_operationresult", result.getFormId());
        assertEquals("共操作分录2行，成功1行，失败1行。", result.getCustomParam("title"));
        assertTrue(result.getCustomParam("errorMsg").toString().contains("第1行设置失败。"));

        FormView twoLine = FormView.open("fca_acctgroup", 4051L);
        twoLine.click("expendtabap");
        twoLine.select("tbl_out", 0);
        twoLine.clickItem("tbmain", "fillentry");
        // In selectedrows mode, strategy 31 fills only the selected expense row, and here the
        // summary arrives as a notice.
        twoLine.getChildren().get(0).close(batchData("selectedrows", "strategy", DataStore.find("fca_transtrategy", 31L)));
        assertEquals(31L, pk(twoLine, "transtrategy_out", 0));
        assertTrue(notices(twoLine).contains("共操作分录1行，成功1行，失败0行。"));
    }

    @Test
    void saveMergesTheTabsIntoEntrys() {
        FormView view = FormView.open("fca_acctgroup", 4051L);
        // A strategy set in the expense tab and a new two-way row must both reach entrys on save.
        view.setFieldValue("transtrategy_out", 31L, 0);
        view.click("inouttabap");
        view.click("newentry_inout");
        view.setFieldValue("bankacct_inout", 4011L, 0);
        view.clickItem("tbmain", "bar_save");
        assertTrue(view.getLastOperationResult().isSuccess());

        DynamicObject saved = DataStore.find("fca_acctgroup", 4051L);
        List<DynamicObject> entrys = saved.getDynamicObjectCollection("entrys");
        // The saved entrys hold income, expense, then two-way rows, giving 12, 13, 4011.
        assertEquals(List.of(12L, 13L, 4011L), entrys.stream().map(r -> r.getLong("bankacct.id")).toList());
        assertEquals(31L, entrys.get(1).getLong("transtrategy.id"));
        // The expense row keeps auto-down 4001 next to the newly set strategy 31.
        assertEquals(4001L, entrys.get(1).getLong("autotransdown.id"));
        assertEquals(1, view.getModel().getEntryEntity("tbl_inout").size(), "tabs rebuilt from the saved rows");

        FormView portal = FormView.open("fca_acctgroup", 51L);
        // In portal mode, clearing a row's strategy and saving keeps both rows and stores a null
        // strategy.
        portal.setFieldValue("transtrategy", null, 0);
        portal.invokeOperation("save");
        assertEquals(2, DataStore.find("fca_acctgroup", 51L).getDynamicObjectCollection("entrys").size());
        assertNull(DataStore.find("fca_acctgroup", 51L).getDynamicObjectCollection("entrys").get(0).get("transtrategy"));
    }

    /**
     * Builds the close data the batch form returns: which rows to fill, the target field and the
     * value.
     */
    private static Map<Object, Object> batchData(String which, String field, Object content) {
        Map<Object, Object> data = new HashMap<>();
        data.put("whichchoose", which);
        data.put("returnbatchfield", field);
        data.put("returnBatchContent", content);
        return data;
    }
}
