/*
 * Tests the pull rule form. Choosing source and target entities fills the rule combo and points
 * the filter grid at the source entity. Save or submit turns the grid's rows into a stored
 * condition with a readable description. The helpers fill the header, build a FilterCondition for
 * the grid from plain triples, and read back the combo values and the saved records. One test puts
 * a rule file on the class path through the thread's context class loader and restores the old
 * loader afterwards.
 */
package kd.tmc.fca.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.DataStore;
import kd.tmc.fca.HostTestBase;

/** Pull rule setting (fca_pullrule). Entity records: 61 cas_paybill, 62 fca_applytransdownbill, 64 fca_transupbill. */
class PullRuleEditTest extends HostTestBase {

    /**
     * Fills the header fields with row -1, target before source; the source decides the grid's
     * entity, and both together decide the rule list.
     */
    private static FormView openRule(long source, long target) {
        FormView view = FormView.open("fca_pullrule", null);
        view.setFieldValue("number", "PR-01", -1);
        view.setFieldValue("name", "拉单", -1);
        view.setFieldValue("targetentity", target, -1);
        view.setFieldValue("sourceentity", source, -1);
        return view;
    }

    /** The user's rows in the filter grid, each {field, compare, value}. */
    private static void rows(FormView view, String... rows) {
        // Arguments come in triples of field, compare symbol and value, and a count that is not a
        // multiple of three throws on the missing index. Each triple becomes one filterRow with a
        // single value, and the parsed condition is set on the grid as if the user had entered it.
        StringBuilder json = new StringBuilder("{\"filterRow\":[");
        for (int i = 0; i < rows.length; i += 3) {
            json.append(i == 0 ? "" : ",").append(String.format("{\"fieldName\":\"%s\",\"compareType\":\"%s\",\"value\":[{\"value\":\"%s\"}]}",
                rows[i], rows[i + 1], rows[i + 2]));
        }
        view.<FilterGrid>getControl("ffiltergrid").SetValue(JSON.parseObject(json + "]}", FilterCondition.class));
    }

    /**
     * The values offered by the rule combo, in combo order.
     */
    private static List<String> ruleIds(FormView view) {
        return view.<ComboEdit>getControl("rule").getComboItems().stream().map(ComboItem::getValue).toList();
    }

    /**
     * Every stored pull rule, read back from the store.
     */
    private static List<DynamicObject> stored() {
        return DataStore.select("fca_pullrule");
    }

    @Test
    void choosingEntitiesListsRulesAndSaveStoresTheCondition() {
        FormView view = openRule(64L, 61L);
        // Source 64 (fca_transupbill) and target 61 (cas_paybill) offer exactly one rule.
        assertEquals(List.of("fca_transupbill_cas_paybill"), ruleIds(view));
        FilterGrid grid = view.getControl("ffiltergrid");
        assertEquals("fca_transupbill", grid.getEntityNumber());
        List<Object> columns = grid.getFilterColumns().stream().map(c -> c.get("fieldName")).toList();
        // The grid is built on the source entity and lists header fields, base-data sub-fields and
        // entry fields alike.
        assertTrue(columns.containsAll(List.of("amount", "currency.number", "entrys.transamt")), columns.toString());

        view.setFieldValue("rule", "fca_transupbill_cas_paybill", -1);
        rows(view, "amount", ">", "1000");
        view.clickItem("tbmain", "bar_save");
        DynamicObject saved = stored().get(0);
        assertEquals("amount 大于 1000", saved.getString("datafilterdesc"));
        // The rows are saved as a serialized CRCondition in datafilter_TAG, and its readable text,
        // where > reads as 大于, is copied to datafilterdesc.
        CRCondition condition = SerializationUtils.fromJsonString(saved.getString("datafilter_TAG"), CRCondition.class);
        assertEquals("amount 大于 1000", condition.getExprTran());
        assertEquals("amount", condition.getFilterCondition().getFilterRow().get(0).getFieldName());
        view.close();

        // reopened, the grid shows the stored rows; blanking the description clears the stored condition
        FormView again = FormView.open("fca_pullrule", saved.getPkValue());
        assertEquals(List.of("fca_transupbill_cas_paybill"), ruleIds(again));
        assertEquals(">", again.<FilterGrid>getControl("ffiltergrid").getFilterGridState().getFilterCondition()
            .getFilterRow().get(0).getCompareType());
        again.setFieldValue("datafilterdesc", "", -1);
        // Both the model field and the page cache entry named datafilter are emptied.
        assertEquals("", again.getModel().getValue("datafilter_TAG"));
        assertEquals("", again.getPageCache().get("datafilter"));
    }

    @Test
    void ruleListHoldsEnabledRulesAndSourceChangeResetsTheFilter(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("metadata"));
        // Rule files are found by the name botp_<source>_<target>.json under metadata; r_off is
        // disabled and r_on has no enabled flag at all.
        Files.writeString(dir.resolve("metadata/botp_cas_paybill_fca_applytransdownbill.json"),
            "[{\"id\":\"r_on\",\"name\":\"付款单拉请款\",\"source\":\"cas_paybill\",\"target\":\"fca_applytransdownbill\"},"
                + "{\"id\":\"r_off\",\"enabled\":false,\"source\":\"cas_paybill\",\"target\":\"fca_applytransdownbill\"}]");
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        // The temp directory becomes a class-path root for this thread's context class loader,
        // with the old loader as its parent.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new java.net.URL[] {dir.toUri().toURL()}, original));
        try {
            FormView view = openRule(61L, 62L);
            // r_off is filtered out, while r_on, which has no enabled flag, is listed and
            // captioned by its name.
            assertEquals(List.of("r_on"), ruleIds(view));
            assertEquals("付款单拉请款", view.<ComboEdit>getControl("rule").getComboItems().get(0).getCaption().toString());
            FilterGrid grid = view.getControl("ffiltergrid");
            assertTrue(grid.getFilterColumns().stream().anyMatch(c -> c.get("fieldName").equals("entry.e_sourcebillentryid")));
            rows(view, "actpayamt", ">=", "5");
            view.clickItem("tbmain", "bar_save");
            assertEquals("actpayamt 大于或等于 5", view.getModel().getValue("datafilterdesc"));

            // another source: description and stored condition go, the grid takes the new entity's columns, empty
            view.setFieldValue("sourceentity", 64L, -1);
            assertEquals("", view.getModel().getValue("datafilterdesc"));
            assertEquals("", view.getModel().getValue("datafilter_TAG"));
            assertEquals("fca_transupbill", grid.getEntityNumber());
            assertTrue(grid.getFilterGridState().getFilterCondition().getFilterRow().isEmpty());
            // No rule is found for this source and target pair, so the combo is empty, and it
            // stays empty once the target is cleared.
            assertEquals(List.of(), ruleIds(view));
            view.setFieldValue("targetentity", null, -1);
            assertEquals(List.of(), ruleIds(view));
        } finally {
            // The old loader is restored in finally, so later tests run with it even when an
            // assertion fails.
            Thread.currentThread().setContextClassLoader(original);
        }
    }

    @Test
    void longTextIsCutAndDialogFilterIsApplied() {
        FormView view = openRule(64L, 61L);
        // Sixty strings make twenty billno rows with values TU-2024-00000, TU-2024-00003 and so
        // on.
        String[] many = new String[60];
        for (int i = 0; i < many.length; i += 3) {
            many[i] = "billno";
            many[i + 1] = "=";
            many[i + 2] = "TU-2024-0000" + i;
        }
        rows(view, many);
        // Submit stores the condition as save does.
        view.clickItem("tbmain", "bar_submit");
        DynamicObject saved = stored().get(0);
        String text = SerializationUtils.fromJsonString(saved.getString("datafilter_TAG"), CRCondition.class).getExprTran();
        assertTrue(text.length() > 255 && text.startsWith("billno 等于 TU-2024-00000 且 billno"), text);
        // The joined text runs past 255 characters; the description keeps only the first 255,
        // while the full text stays in the stored condition.
        assertEquals(text.substring(0, 255), saved.getString("datafilterdesc"));

        // clicking the description opens the condition dialog of the source entity (action id datafilter)
        view.click("datafilterdesc");
        FormShowParameter dialog = SessionManager.getCurrent().getFormShowParameter();
        assertEquals("fca_transupbill", dialog.getCustomParam("entitynumber"));
        assertEquals(saved.getString("datafilter_TAG"), dialog.getCustomParam("condition"));
        assertEquals("datafilter", dialog.getCloseCallBack().getActionId());
        // The dialog returns a serialized condition: the whole string becomes the stored condition
        // and its exprTran becomes the description.
        String json = "{\"exprTran\":\"amount 小于 9\",\"filterCondition\":{\"filterRow\":[]}}";
        SessionManager.getCurrent().close(json);
        assertEquals(json, view.getModel().getValue("datafilter_TAG"));
        assertEquals("amount 小于 9", view.getModel().getValue("datafilterdesc"));
    }

    @Test
    void conditionWithoutTextCancelsTheOperation() {
        FormView view = openRule(64L, 61L);
        // An unknown field on save and a non-numeric value for amount on submit each post a
        // syntax-error notice, in that order.
        rows(view, "nosuch", "=", "1");
        view.clickItem("tbmain", "bar_save");
        rows(view, "amount", ">", "abc");
        view.clickItem("tbmain", "bar_submit");
        List<String> notices = notices(view);
        assertEquals("表达式有语法错误：字段不存在：nosuch", notices.get(0));
        assertTrue(notices.get(1).startsWith("表达式有语法错误：Character a is neither"), notices.get(1));
        assertEquals("", view.getModel().getValue("datafilterdesc"));
        // Neither operation fills the description or stores a rule.
        assertTrue(stored().isEmpty());
    }
}
