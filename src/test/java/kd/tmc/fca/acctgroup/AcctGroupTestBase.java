package kd.tmc.fca.acctgroup;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.tmc.fca.HostTestBase;

/**
 * On top of the sample: auto transfer down 4001 that submits to the bank interface, USD account 4011 of org 100001,
 * two-line group 4051 (in account 12 with strategy 31, out account 13 with transfer 4001) and USD group 4052.
 */
abstract class AcctGroupTestBase extends HostTestBase {

    private static final String DATA = """
        {"fca_autotrans":[{"id":4001,"number":"AT401","name":"down-bei","type":"transdown","opername":"dosubmitbei","enable":"1"}],
         "bd_accountbanks":[{"id":4011,"number":"4011","bankaccountnumber":"4011","company":100001,"currency":[2],"defaultcurrency":2,
           "acctstatus":"normal","accttype":"inout","isvirtual":false,"issetbankinterface":true,"enable":"1"}],
         "fca_acctgroup":[{"id":4051,"number":"AG401","name":"G4051","company":100000,"accountbank":11,"currency":1,"managemode":"income_twoline",
           "enable":"1","entrys":[{"id":405101,"seq":1,"bankacct":12,"transtrategy":31},{"id":405102,"seq":2,"bankacct":13,"autotransdown":4001}]},
          {"id":4052,"number":"AG402","name":"G4052","company":100001,"accountbank":4011,"currency":2,"managemode":"portal_acct","enable":"1"}]}
        """;

    @BeforeEach
    void seedGroups() throws IOException {
        seed(DATA);
    }

    static long pk(FormView view, String field, int row) {
        DynamicObject value = (DynamicObject) view.getModel().getValue(field, row);
        return value == null ? 0L : value.getLong("id");
    }

    /** Primary keys (entry keys for entry rows) of the rows a list shows. */
    static List<Object> rows(ListView list) {
        return list.getMainList().getCurrentListAllRowCollection().stream()
            .map(r -> r.getEntryPrimaryKeyValue() != null ? r.getEntryPrimaryKeyValue() : r.getPrimaryKeyValue())
            .collect(Collectors.toList());
    }

    /** Picks the record in an open look-up list and closes it. */
    static void pick(FormView lookup, long pk) {
        ListView list = (ListView) lookup;
        for (ListSelectedRow r : list.getMainList().getCurrentListAllRowCollection()) {
            if (Long.valueOf(pk).equals(r.getPrimaryKeyValue())) {
                list.select("billlistap", r.getRowKey());
                list.close();
                return;
            }
        }
        throw new AssertionError("look-up has no row " + pk + ": " + rows(list));
    }
}
