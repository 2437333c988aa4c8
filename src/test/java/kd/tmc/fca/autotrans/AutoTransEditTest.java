/*
 * Tests the auto transfer task form in four areas: how the task type switches panels and operation
 * choices, and how clicking the schedule text opens the scheduling dialog and keeps the plan it
 * returns. It also covers how saving validates the task and syncs the plan and its job, and how an
 * existing task shows its logs, groups and links. planVia drives the dialog, and lastShown reads
 * the form most recently opened from the task, so an assertion after a click looks at what that
 * click showed. Data beyond the sample is seeded inline as JSON in the tests that need it.
 */
package kd.tmc.fca.autotrans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.DataStore;
import kd.tmc.fca.HostTestBase;

/** The auto transfer task form (fca_autotrans). Sample task 41 "AT001", group 51 (entry 5101 up-task 41). */
public class AutoTransEditTest extends HostTestBase {

    /**
     * The last shown form is the newest one; this throws when nothing has been shown.
     */
    private static BillShowParameter lastShown(FormView view) {
        List<FormShowParameter> shown = view.getShownForms();
        return (BillShowParameter) shown.get(shown.size() - 1);
    }

    /** Clicks the schedule text, fills the plan dialog and saves it: the dialog hands the plan back. */
    private static FormView planVia(FormView task, String desc) {
        // The dialog is found by form id among the session's forms, and its save has to close it
        // for the plan to reach the task.
        task.click("txtdesc");
        FormView dialog = SessionManager.find("sch_schedule");
        dialog.setFieldValue("txtdesc", desc, -1);
        dialog.setFieldValue("starttime", "2025-01-01", -1);
        dialog.invokeOperation("save");
        assertTrue(dialog.isClosed());
        return dialog;
    }

    @Test
    void newTaskTypeSwitchAndSchedulePlan() {
        // A new task without a type shows neither the list, the right pane nor the transfer
        // detail.
        FormView task = FormView.open("fca_autotrans", null);
        assertFalse(task.isVisible("applist"));
        assertFalse(task.isVisible("splitcontainer.right"));
        assertFalse(task.isVisible("transferdetail"));

        // The transfer type shows the detail grid and offers a single operation; switching to
        // transup hides the grid and offers two operations.
        task.setFieldValue("type", "transfer", -1);
        assertTrue(task.isVisible("transferdetail"));
        assertEquals(List.of("savetransferapply"),
                task.<ComboEdit>getControl("opername").getComboItems().stream().map(ComboItem::getValue).toList());
        task.setFieldValue("type", "transup", -1);
        assertFalse(task.isVisible("transferdetail"));
        assertEquals(2, task.<ComboEdit>getControl("opername").getComboItems().size());

        // The executor is set before the dialog opens, because it is passed in as a custom
        // parameter.
        task.setFieldValue("executor", 1L, -1);
        planVia(task, "x".repeat(300));
        BillShowParameter p = lastShown(task);
        // The unsaved task already has a non-zero id, and the dialog's paramjsonstr embeds it.
        long id = (Long) task.getModel().getValue("id");
        assertTrue(id != 0);
        assertEquals("sch_schedule", p.getFormId());
        assertEquals("ADDNEW", p.getStatus().toString());
        assertEquals("{\"intellSchemaidList\":[{\"Id\":" + id + "}]}", p.getCustomParam("paramjsonstr"));
        assertEquals(1L, p.getCustomParam("executor"));
        assertEquals("newshedule", p.getCloseCallBack().getActionId());
        String plan = (String) task.getModel().getValue("sheduleplanid");
        assertNotNull(DataStore.find("sch_schedule", plan));
        // The 300-character description comes back cut to 200 characters plus "...".
        assertEquals("x".repeat(200) + "...", task.getModel().getValue("txtdesc"));
        assertNotNull(task.getModel().getValue("starttime"));

        task.click("txtdesc");   // a plan exists: it is edited
        assertEquals("EDIT", lastShown(task).getStatus().toString());
        assertEquals(plan, lastShown(task).getPkId());
        // Closing the dialog without a result leaves the stored plan id unchanged.
        SessionManager.find("sch_schedule").close(null);
        assertEquals(plan, task.getModel().getValue("sheduleplanid"));
    }

    @Test
    void saveChecksSyncPlanAndJobExecuteAndCleanUp() {
        FormView task = FormView.open("fca_autotrans", null);
        task.setFieldValue("name", "夜间上划", -1);
        planVia(task, "daily 09:00");
        // The save fails on the missing number, then on the missing executor, then on the number
        // AT001, which the sample task 41 already uses; the notices pile up in that order.
        task.invokeOperation("save");
        assertEquals(List.of("请填写编码。"), notices(task));
        task.setFieldValue("number", "AT001", -1);
        task.invokeOperation("save");
        assertEquals("请填写执行人。", notices(task).get(1));
        task.setFieldValue("executor", 1L, -1);
        task.invokeOperation("save");
        assertEquals("编码已存在，请修改。", notices(task).get(2));
        // the default filter row (number = the number then typed: none) was written by the first, failed save
        assertTrue(String.valueOf(task.getModel().getValue("datafilter")).contains("\"fieldName\":\"number\""));

        // With the unique number AT002 the save succeeds, and both the plan and its job take the
        // task name and executor 1.
        task.setFieldValue("number", "AT002", -1);
        task.invokeOperation("save");
        assertTrue(task.getLastOperationResult().isSuccess());
        assertNotNull(DataStore.find("fca_autotrans", task.getModel().getValue("id")));
        DynamicObject plan = DataStore.find("sch_schedule", task.getModel().getValue("sheduleplanid"));
        assertEquals("夜间上划", plan.getString("name"));
        DynamicObject job = DataStore.find("sch_job", plan.getDynamicObject("job").getPkValue());
        assertEquals("夜间上划", job.getString("name"));
        assertEquals(1L, job.getLong("runbyuser.id"));
        assertNotNull(job.getString("runbylang"));
        assertTrue(task.isVisible("tbn_executeschema") && task.isVisible("splitcontainer.right"));
        assertFalse(task.isEnabled("number"));

        // Once execution has started, the task type is locked.
        task.clickItem("tbmain", "tbn_executeschema");
        assertFalse(task.isEnabled("type"));
        task.clickItem("tbmain", "tbn_stopexecute");   // the plan is used by a saved task: kept
        assertNotNull(DataStore.find("sch_schedule", plan.getPkValue()));

        // a new task's plan is removed after another operation, and on close
        FormView other = FormView.open("fca_autotrans", null);
        planVia(other, "weekly");
        String orphan = (String) other.getModel().getValue("sheduleplanid");
        Object orphanJob = DataStore.find("sch_schedule", orphan).getDynamicObject("job").getPkValue();
        // Stopping on an unsaved task deletes both its plan and the plan's job.
        other.clickItem("tbmain", "tbn_stopexecute");
        assertNull(DataStore.find("sch_schedule", orphan));
        assertNull(DataStore.find("sch_job", orphanJob));

        FormView third = FormView.open("fca_autotrans", null);
        planVia(third, "monthly");
        String closedPlan = (String) third.getModel().getValue("sheduleplanid");
        // Closing an unsaved task also deletes its plan.
        third.close();
        assertTrue(third.isClosed());
        assertNull(DataStore.find("sch_schedule", closedPlan));
    }

    @Test
    void logsGroupsSubAccountsAndLinks() throws Exception {
        // Seeds two logs of AT001 (8101 and 8102) and one of another task, plus enabled group 8052
        // and disabled group 8053. Two rows of group 8052 point down-transfer at task 41, and its
        // third row does not.
        seed("{\"fca_autotranslog\":[{\"id\":8101,\"autotrans\":\"AT001\",\"excetime\":\"2025-03-01\",\"type\":\"transup\"},"
                + "{\"id\":8102,\"autotrans\":\"AT001\",\"excetime\":\"2025-03-05\",\"type\":\"transup\"},"
                + "{\"id\":8103,\"autotrans\":\"AT999\",\"excetime\":\"2025-03-09\",\"type\":\"transup\"}],"
                + "\"fca_acctgroup\":[{\"id\":8052,\"number\":\"AG052\",\"name\":\"g2\",\"company\":100001,\"accountbank\":13,"
                + "\"enable\":\"1\",\"entrys\":[{\"id\":805201,\"bankacct\":12,\"autotransdown\":41},"
                + "{\"id\":805202,\"bankacct\":13,\"autotransdown\":41},{\"id\":805203,\"bankacct\":11}]},"
                + "{\"id\":8053,\"number\":\"AG053\",\"name\":\"off\",\"accountbank\":11,\"enable\":\"0\","
                + "\"entrys\":[{\"id\":805301,\"bankacct\":12,\"autotransup\":41}]}]}");
        FormView task = FormView.open("fca_autotrans", 41L);
        assertFalse(task.isEnabled("type"));   // logs exist
        assertFalse(task.isEnabled("currency"));
        // Two groups and three sub-accounts: group 51 with its one up row, plus the two rows of
        // group 8052 that point at task 41; the disabled group 8053 is not counted.
        assertEquals("共2个母子账户组，共3个子账户。", task.<Label>getControl("count").getText());
        // The log list keeps only AT001's two logs and leaves out the AT999 one.
        assertEquals(2, task.<kd.bos.list.BillList>getControl("showlogentry").getCurrentListAllRowCollection().size());
        task.clickHyperLink("showlogentry", "execdetl", 0);
        BillShowParameter log = lastShown(task);
        assertEquals("fca_autotranslog", log.getFormId());
        assertEquals(8102L, log.getPkId());   // newest first
        assertEquals("VIEW", log.getStatus().toString());
        SessionManager.find("fca_autotranslog").close();

        // The first group, 51, is selected at open, and its bank name and account status fill the
        // head.
        assertEquals(51L, ((DynamicObject) task.getModel().getValue("acctgroup")).getPkValue());
        assertEquals("工商银行", task.getModel().getValue("bank"));
        assertEquals("正常", task.getModel().getValue("acctstatus"));
        task.clickHyperLink("acctgroupbilllist", "inneracct_number", 0);
        assertEquals("ifm_inneracct", lastShown(task).getFormId());
        assertEquals(21L, lastShown(task).getPkId());

        // Selecting row 1 switches to group 8052, whose sub-account list shows only its two rows
        // linked to task 41.
        task.select("billlistap", 1);
        assertEquals(8052L, ((DynamicObject) task.getModel().getValue("acctgroup")).getPkValue());
        assertEquals(2, task.<kd.bos.list.BillList>getControl("acctgroupbilllist").getCurrentListAllRowCollection().size());
        task.clickHyperLink("acctgroupbilllist", "bankacct_number", 1);
        assertEquals("bd_accountbanks", lastShown(task).getFormId());
        assertEquals("13", String.valueOf(lastShown(task).getPkId()));
        int shown = task.getShownForms().size();
        task.clickHyperLink("acctgroupbilllist", "inneracct_number", 1);   // no inner account of 13 on org 100001
        assertEquals(shown, task.getShownForms().size());
        // The group number link opens the group form for the selected row.
        task.clickHyperLink("billlistap", "acctgroupnumber", 1);
        assertEquals("fca_acctgroup", lastShown(task).getFormId());
        assertEquals(8052L, lastShown(task).getPkId());
    }

    @Test
    void transferDetailLookupsAndClearing() throws Exception {
        // Account 8001 is in currency 2 only and account 8002 is closed; neither shows up in the
        // payer look-up below.
        seed("{\"bd_accountbanks\":[{\"id\":8001,\"number\":\"U1\",\"company\":100001,\"currency\":[2],\"acctstatus\":\"normal\"},"
                + "{\"id\":8002,\"number\":\"C1\",\"company\":100001,\"currency\":[1],\"acctstatus\":\"closed\"}]}");
        FormView task = FormView.open("fca_autotrans", null);
        task.setFieldValue("type", "transfer", -1);
        task.getModel().createNewEntryRow("transferdetail");
        // Each look-up is refused until its prerequisite is filled, and each refusal posts a
        // notice in click order.
        assertNull(task.f7("e_paycurrency", 0));
        assertNull(task.f7("e_payeraccbank", 0));
        assertNull(task.f7("e_payeeaccbank", 0));
        assertEquals(List.of("请先填写付款组织。", "请先填写付款组织和付款币种。", "请先填写收款组织。"), notices(task));

        task.setFieldValue("e_payorg", 100001L, 0);
        // With the pay org filled, the currency look-up opens; it is closed without a pick.
        task.f7("e_paycurrency", 0).close();
        task.setFieldValue("e_paycurrency", 1L, 0);
        FormView payer = task.f7("e_payeraccbank", 0);
        // Account 8001 (wrong currency) and account 8002 (closed) are left out, leaving 12, 13 and
        // 14.
        assertEquals(List.of(12L, 13L, 14L), pks(payer));   // the payer org's accounts only
        payer.select("billlistap", 0);
        payer.close();
        task.setFieldValue("e_payee", 100000L, 0);
        FormView payee = task.f7("e_payeeaccbank", 0);
        assertEquals(List.of(11L), pks(payee));
        payee.select("billlistap", 0);
        payee.close();
        assertEquals(12L, ((DynamicObject) task.getModel().getValue("e_payeraccbank", 0)).getPkValue());

        // Changing a field clears what depends on it: the payee clears the payee account, the
        // currency clears the payer account, and the pay org clears the currency.
        task.setFieldValue("e_payee", 100001L, 0);
        assertNull(task.getModel().getValue("e_payeeaccbank", 0));
        task.setFieldValue("e_paycurrency", 2L, 0);
        assertNull(task.getModel().getValue("e_payeraccbank", 0));
        task.setFieldValue("e_payorg", 100000L, 0);
        assertNull(task.getModel().getValue("e_paycurrency", 0));
    }

    /**
     * Keys are sorted, so assertions do not depend on the order the list shows its rows in.
     */
    public static List<Long> pks(FormView list) {
        return ((kd.bos.mvc.list.ListView) list).getMainList().getCurrentListAllRowCollection().stream()
                .map(r -> ((Number) r.getPrimaryKeyValue()).longValue()).sorted().toList();
    }
}
