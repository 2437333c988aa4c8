/*
 * Shared fixture for the transfer-bill tests: before each test it passes DATA to HostTestBase's
 * seed, so every test starts from the same records. It also gives small helpers for the current
 * view, the last notice, the pks of a look-up or list, a field value at a row, and the id of a
 * referenced record.
 */
package kd.tmc.fca.transbill;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.tmc.fca.HostTestBase;

/**
 * Records of the transfer-bill tests (ids 6000-6999): interface account 6002 and its group 6051, balances of accounts
 * 11/12 and of the sample's inner-account twin 14 (IN001), audited up bill 6201 (rows: init, payfail, discarded),
 * saved down bill 6301, bank-link bills and details of 6201, an unprocessed apply bill 6701.
 */
abstract class TransBillTestBase extends HostTestBase {
    /**
     * Records are keyed by entity. Ids such as 11, 12, 13, 14, 51, 100000 and 100001 refer to host
     * sample data. Account 12 has two balance records on different dates, so the tests can show
     * the later one winning.
     */
    static final String DATA = """
        {"bd_accountbanks":[
         {"id":6002,"number":"6002","bankaccountnumber":"6002","company":100000,"bank":1,"currency":[1],"acctstatus":"normal","finorgtype":"0","issetbankinterface":true}],
         "fca_acctgroup":[{"id":6051,"number":"AG6051","enable":"1","company":100000,"accountbank":6002,"currency":1,"isdefault":false,"entrys":[{"id":6052,"bankacct":13}]}],
         "bei_bankbalance":[{"id":6101,"accountbank":11,"currency":1,"bizdate":"2024-05-01","amount":50000},
          {"id":6102,"accountbank":12,"currency":1,"bizdate":"2024-05-01","amount":8000},
          {"id":6103,"accountbank":12,"currency":1,"bizdate":"2024-06-01","amount":9050},
          {"id":6104,"accountbank":14,"currency":1,"bizdate":"2024-06-01","amount":3000}],
         "fca_transupbill":[{"id":6201,"billno":"TU6201","billstatus":"C","company":100000,"acctgrpid":51,"accountbank":11,"currency":1,
          "sourcetype":"manual","matchflag":"0","isvoucher":true,"bankcheckflag_tag":"BCF1","entrys":[
          {"id":6202,"seq":1,"subacct":12,"subacct_company":100001,"transamt":100,"state":"normal","paystatus":"init","paychanel":"online","entrymatchflag":"0"},
          {"id":6203,"seq":2,"subacct":13,"subacct_company":100001,"transamt":200,"state":"normal","paystatus":"payfail","paychanel":"bei","entrymatchflag":"0"},
          {"id":6204,"seq":3,"subacct":12,"subacct_company":100001,"transamt":50,"state":"discard","paystatus":"init","paychanel":"online","entrymatchflag":"0"}]}],
         "fca_transdownbill":[{"id":6301,"billno":"TD6301","billstatus":"A","company":100000,"acctgrpid":51,"accountbank":11,"currency":1,
          "sourcetype":"manual","matchflag":"0","entrys":[{"id":6302,"seq":1,"subacct":12,"subacct_company":100001,"transamt":700,"state":"normal","paystatus":"init"}]}],
         "bei_banktransupbill":[{"id":6401,"sourcebillid":6201},{"id":6402,"sourcebillid":6201}],
         "bei_banktransdownbill":[{"id":6411,"sourcebillid":6201}],
         "ifm_transdetail":[{"id":6501,"bankcheckflag":"6202"}],
         "bei_transdetail":[{"id":6601,"bankcheckflag":"BCF1","receiptno":"R6601"}],
         "fca_applytransupbill":[{"id":6701,"billstatus":"C","company":100001,"parentorg":100000,"currency":1,"entrys":[{"id":6702,"subacct":12,"applyamt":500,"isgeneratebill":false}]}]}
        """;

    @BeforeEach
    void seed() throws IOException {
        // Runs before every test method.
        seed(DATA);
    }

    static FormView current() {
        // This is the view opened last, so after a click that opens a dialog it is the dialog.
        return SessionManager.getCurrent();
    }

    static String lastNotice(FormView view) {
        List<String> all = notices(view);
        // Returns null when the view raised no notice.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** The pks a look-up or list shows. */
    static List<Object> rows(FormView list) {
        // Works only on list or look-up views, because the cast to ListView fails for a bill form.
        return Arrays.asList(((ListView) list).getMainList().getCurrentListAllRowCollection().getPrimaryKeyValues());
    }

    static Object value(FormView view, String field, int row) {
        // Row -1 is used elsewhere for head fields, and 0 or more picks an entry row.
        return view.getModel().getValue(field, row);
    }

    static long pk(Object dynamicObject) {
        // A null reference reads as 0, so a test can compare an empty field against 0 without a
        // null check.
        return dynamicObject == null ? 0L : ((kd.bos.dataentity.entity.DynamicObject) dynamicObject).getLong("id");
    }
}
