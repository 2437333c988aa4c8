/*
 * Seeds the apply-bill records before each test, after setting two system properties: the login
 * org 100001 and the default-entry switch. Both properties are cleared after each test, so a test
 * that changes them does not carry the change into the next one. The helpers turn look-up fields
 * and list rows into plain keys for assertions, with 0 standing for an empty look-up.
 */
package kd.tmc.fca.applytransbill;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.tmc.fca.HostTestBase;

/**
 * Apply-bill records on top of the sample: frozen sub-account 5003 in group 5021 (second parent account 5004), balances
 * of accounts 12, 13 and of the sample's inner-account twin 14; up bills 5101 (audited), 5102 (audited, frozen
 * sub-account, parent 5004), 5103 (saved); audited down bill 5201. The user logs in to org 100001.
 */
abstract class ApplyTransTestBase extends HostTestBase {

    /**
     * JSON keyed by entity name, whose ids the tests cite directly. Account 12 has two balances,
     * and the later one, 5000 on 2024-03-01, is the one the forms show as current; bills 5101 and
     * 5103 apply for 1200 and 70 on that same account.
     */
    private static final String DATA = """
        {"bd_accountbanks":[
          {"id":5003,"number":"5003","bankaccountnumber":"5003","company":100001,"currency":[1],"acctstatus":"freeze","accttype":"inout","enable":"1"},
          {"id":5004,"number":"5004","bankaccountnumber":"5004","company":100000,"currency":[1],"acctstatus":"normal","accttype":"inout","enable":"1"}],
         "fca_acctgroup":[{"id":5021,"number":"AG5021","company":100000,"accountbank":5004,"currency":1,"isdefault":false,"enable":"1","entrys":[{"id":5022,"bankacct":5003}]}],
         "bei_bankbalance":[{"id":5011,"accountbank":12,"currency":1,"bizdate":"2024-01-01","amount":1000},
          {"id":5012,"accountbank":12,"currency":1,"bizdate":"2024-03-01","amount":5000},
          {"id":5014,"accountbank":14,"currency":1,"bizdate":"2024-03-01","amount":300}],
         "fca_applytransupbill":[
          {"id":5101,"billno":"SQ5101","billstatus":"C","company":100001,"parentorg":100000,"currency":1,"createuser":1,"bizdate":"2024-04-01",
           "entrys":[{"id":5111,"subacct":12,"pbankacct":11,"acctgrp":51,"applyamt":1200,"isgeneratebill":false}]},
          {"id":5102,"billno":"SQ5102","billstatus":"C","company":100001,"parentorg":100000,"currency":1,"createuser":1,"bizdate":"2024-04-02",
           "entrys":[{"id":5112,"subacct":5003,"pbankacct":5004,"acctgrp":5021,"applyamt":50,"isgeneratebill":false}]},
          {"id":5103,"billno":"SQ5103","billstatus":"A","company":100001,"parentorg":100000,"currency":1,"createuser":1,"bizdate":"2024-04-03",
           "entrys":[{"id":5113,"subacct":12,"pbankacct":11,"acctgrp":51,"applyamt":70,"isgeneratebill":false}]}],
         "fca_applytransdownbill":[{"id":5201,"billno":"QK5201","billstatus":"C","company":100001,"parentorg":100000,"currency":1,"createuser":1,
           "bizdate":"2024-04-01","entrys":[{"id":5211,"subacct":13,"pbankacct":11,"acctgrp":51,"applyamt":300,"isgeneratebill":false}]}]}
        """;

    /**
     * The properties are set before seeding and before any form opens, so every form in the test
     * sees org 100001 and the default-entry switch turned on.
     */
    @BeforeEach
    void seedApplyBills() throws IOException {
        System.setProperty("fca.org", "100001");
        System.setProperty("fca.param.defaultentry", "true");
        seed(DATA);
    }

    /**
     * Tests in this package clear or change these properties mid-test; clearing them here restores
     * a known state.
     */
    @AfterEach
    void resetSettings() {
        System.clearProperty("fca.org");
        System.clearProperty("fca.param.defaultentry");
    }

    /**
     * Returns the id of the look-up in an entry row, or 0 when it is empty, which the tests use to
     * assert a blank value.
     */
    static long pk(FormView view, String field, int row) {
        DynamicObject value = (DynamicObject) view.getModel().getValue(field, row);
        return value == null ? 0L : value.getLong("id");
    }

    /**
     * Head-field variant of the look-up id reader.
     */
    static long pk(FormView view, String field) {
        DynamicObject value = (DynamicObject) view.getModel().getValue(field);
        return value == null ? 0L : value.getLong("id");
    }

    /** Primary keys of the rows a list (or look-up list) shows. */
    static List<Object> rows(ListView list) {
        // The entry key is preferred, so an entry-based list yields row ids such as 5111 instead
        // of the bill id 5101.
        return list.getMainList().getCurrentListAllRowCollection().stream()
            .map(r -> r.getEntryPrimaryKeyValue() != null ? r.getEntryPrimaryKeyValue() : r.getPrimaryKeyValue())
            .collect(Collectors.toList());
    }
}
