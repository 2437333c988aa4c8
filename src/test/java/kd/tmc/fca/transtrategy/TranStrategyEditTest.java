/*
 * Tests the transfer strategy form: the defaults of a new strategy, the minimum-amount checks
 * against the rounding step, and the account-group list with its hyperlinks. The checks run both
 * on a new record and on stored strategy 31. The last test also checks an F7 filter on the
 * auto-transfer form, reusing AutoTransEditTest.pks to read the look-up rows.
 */
package kd.tmc.fca.transtrategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.mvc.FormView;
import kd.tmc.fca.HostTestBase;
import kd.tmc.fca.autotrans.AutoTransEditTest;

/** The transfer strategy form (fca_transtrategy). Sample strategy 31 (up, step "100"), used by group 51 row 5101. */
class TranStrategyEditTest extends HostTestBase {

    private static BigDecimal amt(FormView v, String field) {
        return (BigDecimal) v.getModel().getValue(field);
    }

    private static BaseShowParameter last(FormView view) {
        // Returns the form shown most recently from this view.
        return (BaseShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
    }

    @Test
    void newStrategyDefaultsAndMinimumAgainstStep() {
        FormView s = FormView.open("fca_transtrategy", null);
        assertEquals(1L, ((DynamicObject) s.getModel().getValue("currency")).getPkValue());   // base currency of org 100000
        assertFalse(s.isVisible("applist"));

        s.setFieldValue("istransup", true, -1);
        // With up transfers on, setting a step of 1,000 rechecks the existing minimum of 0 and
        // raises the first notice.
        s.setFieldValue("transupint", "1,000", -1);   // minimum 0 is below the step
        s.setFieldValue("minupamt", 500, -1);         // checked again, not skipped
        // Each failing check adds one notice and resets the minimum to 0.
        assertEquals(List.of("最低上划金额不能小于上划取整金额。", "最低上划金额不能小于上划取整金额。"), notices(s));
        assertEquals(0, amt(s, "minupamt").signum());
        // 1500 is not below the step of 1000, so no notice is added.
        s.setFieldValue("minupamt", 1500, -1);
        assertEquals(2, notices(s).size());

        s.setFieldValue("istransdown", true, -1);
        s.setFieldValue("downway", "quota", -1);
        // In quota mode the down minimum is not checked against the step.
        s.setFieldValue("transdownint", "200", -1);   // quota mode: no check
        s.setFieldValue("mindownamt", 50, -1);
        assertEquals(2, notices(s).size());
        s.setFieldValue("downway", "fixed", -1);
        // In fixed mode the minimum of 60 is below the step of 200, so it is refused and reset.
        s.setFieldValue("mindownamt", 60, -1);
        assertEquals("最低下拨金额不能小于下拨取整金额。", notices(s).get(2));
        assertEquals(0, amt(s, "mindownamt").signum());
        // Down-side checks leave the up minimum at 1500.
        assertEquals(0, amt(s, "minupamt").compareTo(new BigDecimal(1500)));
    }

    @Test
    void groupsOfTheStrategyAndDrillThrough() throws Exception {
        // Adds group 8052 with two rows on strategy 31 (accounts 12 and 13, inner account 21 on
        // the first) and one row without a strategy.
        seed("{\"fca_acctgroup\":[{\"id\":8052,\"number\":\"AG052\",\"name\":\"g2\",\"accountbank\":13,"
                + "\"enable\":\"1\",\"entrys\":[{\"id\":805201,\"bankacct\":12,\"transtrategy\":31,\"inneracct\":21},"
                + "{\"id\":805202,\"bankacct\":13,\"transtrategy\":31},{\"id\":805203,\"bankacct\":11}]}]}");
        FormView s = FormView.open("fca_transtrategy", 31L);
        assertFalse(s.isEnabled("number"));
        assertFalse(s.isEnabled("currency"));
        // There are 2 groups (51 and 8052) and 3 sub-accounts: row 5101 plus the two new rows.
        assertEquals("共2个母子账户组，共3个子账户。", s.<Label>getControl("count").getText());
        assertEquals("normal", s.getModel().getValue("acctstatus"));

        // Selecting group row 1 loads 8052, and its lower list shows only the two rows that use
        // strategy 31.
        s.select("billlistap", 1);
        assertEquals(8052L, ((DynamicObject) s.getModel().getValue("acctgroup")).getPkValue());
        assertEquals(2, s.<BillList>getControl("acctgroupbilllist").getCurrentListAllRowCollection().size());
        s.clickHyperLink("acctgroupbilllist", "inneracct_number", 0);
        assertEquals("ifm_inneracct", last(s).getFormId());
        assertEquals("21", String.valueOf(last(s).getPkId()));
        s.clickHyperLink("acctgroupbilllist", "bankacct_number", 1);
        assertEquals("bd_accountbanks", last(s).getFormId());
        assertEquals("13", String.valueOf(last(s).getPkId()));
        assertEquals("VIEW", last(s).getStatus().toString());
        s.clickHyperLink("billlistap", "acctgroupnumber", 0);
        assertEquals("fca_acctgroup", last(s).getFormId());
        assertEquals(51L, last(s).getPkId());

        // The new strategy is saved but no group uses it, so the split container and the count
        // label are hidden on reopen.
        FormView unused = FormView.open("fca_transtrategy", null);
        unused.setFieldValue("number", "TS9", -1);
        unused.invokeOperation("save");
        FormView reopened = FormView.open("fca_transtrategy", unused.getModel().getValue("id"));
        assertFalse(reopened.isVisible("splitcontainerap"));
        assertFalse(reopened.isVisible("count"));
    }

    /** Issue 3 (the host): a field set on a loaded record, and an F7 listing what the plug-in's filter lets through. */
    @Test
    void host_fieldEffectFromLoadedRecordAndFilteredLookup() throws Exception {
        FormView s = FormView.open("fca_transtrategy", 31L);
        // The up minimum is checked on a loaded record as well, against its stored step.
        s.setFieldValue("minupamt", 50, -1);   // below the stored step "100" of an up-strategy
        assertEquals(List.of("最低上划金额不能小于上划取整金额。"), notices(s));
        assertEquals(0, amt(s, "minupamt").signum());

        // Account 8001 has currency 2 and is normal; account 8002 is closed and has currency 1.
        seed("{\"bd_accountbanks\":[{\"id\":8001,\"number\":\"U1\",\"company\":100000,\"currency\":[2],\"acctstatus\":\"normal\"},"
                + "{\"id\":8002,\"number\":\"C1\",\"currency\":[1],\"acctstatus\":\"closed\"}]}");
        FormView task = FormView.open("fca_autotrans", null);
        task.getModel().createNewEntryRow("transferdetail");
        task.setFieldValue("e_payorg", 100000L, 0);
        task.setFieldValue("e_paycurrency", 2L, 0);
        // Only 8001 passes the payer-account filter for org 100000 and currency 2.
        assertEquals(List.of(8001L), AutoTransEditTest.pks(task.f7("e_payeraccbank", 0)));
    }
}
