/*
 * Exercises the fca_acctgroup list. The tests cover the main list and card list filtering each
 * other, the lookup options of the filter fields, and hyperlinks that open linked records. They
 * also cover card enable, disable and delete operations behind confirmations. The main list starts
 * with five rows, while the cards show groups 51, 4051 and 4052.
 */
package kd.tmc.fca.acctgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DataStore;

class AcctGroupListTest extends AcctGroupTestBase {

    @Test
    void cardsAndMainListNarrowEachOtherAndFilterOptionsFollowTheGroups() {
        ListView list = ListView.open("fca_acctgroup");
        // Five main rows are present before any filter.
        assertEquals(List.of(5101L, 5102L, 405101L, 405102L, 4052L), rows(list));
        // the provider brings the inner account of a sub-account that has none stored
        assertEquals(21L, ((DynamicObject) list.getMainList().getCellValue(2, "inneracct")).getLong("id"));

        // The company lookup offers both companies; after choosing 100001, the currency and
        // main-account lookups narrow to that company's groups.
        assertEquals(List.of(100000L, 100001L), rows((ListView) list.filterLookup("company.id")));
        list.setFilterValue("company.id", new ArrayList<>(List.of(100001L)));
        assertEquals(List.of(2L), rows((ListView) list.filterLookup("currency.id")));
        assertEquals(List.of(4011L), rows((ListView) list.filterLookup("accountbank.id")));
        assertEquals(List.of(4052L), cards(list), "the cards follow the main list's filter");

        // An empty list value clears the company filter again.
        list.setFilterValue("company.id", new ArrayList<>());
        assertEquals(5, rows(list).size());
        // The card is selected by its index in the card list, and the main list narrows to that
        // group.
        list.select("cardbilllist", cards(list).indexOf(4052L));
        assertEquals(List.of(4052L), rows(list), "a clicked card narrows the main list");
        list.setFilterValue("company.id", new ArrayList<>(List.of(100000L)));
        assertEquals(List.of(51L, 4051L), cards(list), "a search after a card click narrows the cards too");
    }

    @Test
    void hyperlinksOpenTheLinkedRecordsReadOnly() {
        ListView list = ListView.open("fca_acctgroup");
        // Each list hyperlink opens the linked record by its key in view status; the row index
        // decides whose value is followed.
        list.clickHyperLink("billlistap", "bankacct_bankaccountnumber", 1);
        assertLinked(list, "bd_accountbanks", "13");
        list.clickHyperLink("billlistap", "transtrategy_name", 2);
        assertLinked(list, "fca_transtrategy", "31");
        list.clickHyperLink("billlistap", "autotransdown_name", 3);
        assertLinked(list, "fca_autotrans", "4001");
        list.clickHyperLink("billlistap", "accountbank_bankaccountnumber", 4);
        assertLinked(list, "bd_accountbanks", "4011");
        assertEquals("4011", kd.bos.mvc.SessionManager.find("bd_accountbanks").getModel().getValue("bankaccountnumber"));

        // A card name link instead opens the group itself in edit status.
        list.clickHyperLink("cardbilllist", "name", 2);
        FormView group = kd.bos.mvc.SessionManager.find("fca_acctgroup");
        assertEquals(OperationStatus.EDIT, group.getFormShowParameter().getStatus());
        assertEquals(4052L, group.getModel().getDataEntity().getPkValue());
        // The rename is saved in the opened form and checked in the list after that form closes.
        group.setFieldValue("name", "G4052 renamed", -1);
        group.invokeOperation("save");
        group.close();
        assertEquals("G4052 renamed", list.getMainList().getCellValue(rows(list).indexOf(4052L), "name"), "closing the group refreshes the list");
    }

    @Test
    void cardOperationsRunAfterConfirmation() {
        ListView list = ListView.open("fca_acctgroup");
        // the mistake: a card operation with no card selected
        list.clickItem("toolbarap", "deletecard");
        assertEquals(List.of("请先选择要操作的账户组。"), notices(list));
        // With nothing selected, no confirmation is raised.
        assertNull(list.getPendingConfirm());

        // Cards 1 and 2 are G4051 and G4052, and the confirmation lists both joined by a comma.
        list.select("cardbilllist", 1, 2);
        list.clickItem("toolbarap", "disablecard");
        assertEquals("确定禁用账户组：G4051,G4052？", list.getPendingConfirm().message());
        list.answerConfirm(true);
        // Disabling stores enable as "0" in the store for both groups.
        assertEquals("0", DataStore.find("fca_acctgroup", 4051L).getString("enable"));
        assertEquals("0", DataStore.find("fca_acctgroup", 4052L).getString("enable"));
        assertTrue(notices(list).contains("禁用成功。"));
        assertEquals("0", ((BillList) list.getControl("cardbilllist")).getCellValue(2, "enable"), "the cards are read again");

        list.select("cardbilllist", 1, 2);
        list.clickItem("toolbarap", "enablecard");
        // Declining the enable leaves both groups disabled.
        list.answerConfirm(false);
        assertEquals("0", DataStore.find("fca_acctgroup", 4051L).getString("enable"));

        list.clickItem("toolbarap", "synlinkpay");
        // synlinkpay is checked only for a successful result.
        assertTrue(list.getLastOperationResult().isSuccess());

        list.clickItem("toolbarap", "deletecard");
        assertEquals("确定删除账户组：G4051,G4052？", list.getPendingConfirm().message());
        // Deleting removes exactly the two selected groups, and 51 stays.
        list.answerConfirm(true);
        assertNull(DataStore.find("fca_acctgroup", 4051L));
        assertNull(DataStore.find("fca_acctgroup", 4052L));
        assertNotNull(DataStore.find("fca_acctgroup", 51L));
        assertEquals(List.of(51L), cards(list), "deleted cards leave the list");
        assertTrue(notices(list).contains("删除成功。"));
    }

    /**
     * Primary keys of all rows now in the card list, in list order.
     */
    private static List<Object> cards(ListView list) {
        BillList cards = list.getControl("cardbilllist");
        return cards.getCurrentListAllRowCollection().stream().map(r -> r.getPrimaryKeyValue()).toList();
    }

    /**
     * Checks the last shown form's id, its key compared as text, and its view status.
     */
    private static void assertLinked(FormView list, String formId, String pk) {
        List<FormShowParameter> shown = list.getShownForms();
        BaseShowParameter p = (BaseShowParameter) shown.get(shown.size() - 1);
        assertEquals(formId, p.getFormId());
        assertEquals(pk, String.valueOf(p.getPkId()));
        assertEquals(OperationStatus.VIEW, p.getStatus());
    }
}
