/*
 * Tests push conversions from transfer-up and transfer-down bills to payment and receipt bills
 * through ConvertService, against the BILLS seed. It checks what the conversion sets on pushed
 * bills: inner account, bill status, bank pay status, payment identify, a bank check flag that
 * carries the source entry id, and generated numbers. It also covers pushes that are refused, such
 * as an entry without an inner account or an unknown rule id.
 */
package kd.tmc.fca.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertService;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DataStore;
import kd.tmc.fca.HostTestBase;

/** Push conversions of the transfer bills (console command push / ConvertService). */
class TransBillConvertTest extends HostTestBase {

    /** Inner account 7001 (bank 2, the settlement center); up bills 7101 (entry 7112 has no inner account), 7102; down bill 7201. */
    private static final String BILLS = "{\"bd_accountbanks\":[{\"id\":7001,\"number\":\"IN7001\",\"name\":\"inner\",\"company\":100001,"
            + "\"bank\":2,\"currency\":[1],\"enable\":\"1\",\"status\":\"C\"}],"
            + "\"fca_transupbill\":[{\"id\":7101,\"billno\":\"UP1\",\"company\":100000,\"accountbank\":11,\"currency\":1,\"entrys\":["
            + "{\"id\":7111,\"subacct\":12,\"subacct_company\":100001,\"transamt\":100,\"inneracctbank\":7001},"
            + "{\"id\":7112,\"subacct\":13,\"subacct_company\":100001,\"transamt\":200}]},"
            + "{\"id\":7102,\"billno\":\"UP2\",\"company\":100000,\"accountbank\":11,\"currency\":1,\"entrys\":["
            + "{\"id\":7121,\"subacct\":12,\"subacct_company\":100001,\"transamt\":50,\"inneracctbank\":7001}]}],"
            + "\"fca_transdownbill\":[{\"id\":7201,\"billno\":\"DN1\",\"company\":100000,\"accountbank\":11,\"currency\":1,\"entrys\":["
            + "{\"id\":7211,\"subacct\":12,\"subacct_company\":100001,\"transamt\":500,\"inneracctbank\":7001}]}]}";

    /**
     * Runs before each test and loads BILLS through the inherited seed(String).
     */
    @BeforeEach
    void seed() throws IOException {
        seed(BILLS);
    }

    @Test
    void upBillPushedToPaymentBillsGetsInnerAccountStatusNumberAndIdentify() {
        // Bill 7101 has two entries and yields two payment bills, one per entry, in entry order.
        List<DynamicObject> bills = ConvertService.push("fca_transupbill", "cas_paybill", new Object[]{7101L});

        assertEquals(2, bills.size());
        // Read back from the store, so the check covers what was saved and not only the returned
        // object.
        DynamicObject first = DataStore.find("cas_paybill", bills.get(0).getPkValue());
        assertEquals(7001L, first.getLong("inneraccount.id"));
        assertEquals("C", first.getString("billstatus"));
        assertEquals("TS", first.getString("bankpaystatus"));
        assertEquals(72L, first.getLong("paymentidentify.id"));
        // The bank check row carries the source entry id, here 7111.
        assertEquals("7111", first.getDynamicObjectCollection("bankcheckentity").get(0).getString("ebankcheckflag"));
        // Numbers have the form PAYBILL-, eight digits, a dash and four digits.
        assertTrue(first.getString("billno").matches("PAYBILL-\\d{8}-\\d{4}"), first.getString("billno"));
        // the entry without an inner account leaves inneraccount empty; the two bills pushed together get different numbers
        DynamicObject second = bills.get(1);
        assertNull(second.getDynamicObject("inneraccount"));
        assertEquals("7112", second.getDynamicObjectCollection("bankcheckentity").get(0).getString("ebankcheckflag"));
        assertNotEquals(first.getString("billno"), second.getString("billno"));
    }

    @Test
    void receiptBillTakesInnerAccountAndBankOrRefusesThePushWithout() {
        KDBizException e = assertThrows(KDBizException.class,
                () -> ConvertService.push("fca_transupbill", "cas_recbill", new Object[]{7101L}));
        // Entry 7112 of bill 7101 has no inner account, so the whole push is refused and no
        // receipt bill is saved for either entry.
        assertEquals("划拨明显子账户没有关联内部账户不能下推。", e.getMessage());
        assertTrue(DataStore.select("cas_recbill").isEmpty(), "nothing saved when one entry lacks its inner account");

        DynamicObject rec = ConvertService.push("fca_transupbill", "cas_recbill", new Object[]{7102L}).get(0);
        // The receipt bill from 7102 takes inner account 7001 as its account and that account's
        // bank 2 as its payee bank.
        assertEquals(7001L, rec.getLong("accountbank.id"));
        assertEquals(2L, rec.getLong("payeebank.id"));
        assertEquals("C", rec.getString("billstatus"));
        assertEquals("7121", rec.getDynamicObjectCollection("bankcheckentity").get(0).getString("ebankcheckflag"));
    }

    @Test
    void downBillPushedByEitherRule() {
        // first rule (CasInnerAccPayBillConvertPlugin): status, bank pay status, bank check rows, identify
        DynamicObject pay = ConvertService.push("fca_transdownbill", "cas_paybill", new Object[]{7201L}).get(0);
        assertEquals("C", pay.getString("billstatus"));
        assertEquals("TS", pay.getString("bankpaystatus"));
        assertEquals(72L, pay.getLong("paymentidentify.id"));
        // This rule keeps the down bill's own account 11 as the payer account.
        assertEquals(11L, pay.getLong("payeracctbank.id"));
        assertEquals("7211", pay.getDynamicObjectCollection("bankcheckentity").get(0).getString("ebankcheckflag"));

        // bank-enterprise rule picked by id (TransIfmBillDownConvertPlugin): payer is the entry's inner account and its bank
        DynamicObject bei = ConvertService.push("fca_transdownbill", "cas_paybill", "fca_transdownbill_cas_paybill_bei",
                new Object[]{7201L}).get(0);
        assertEquals(7001L, bei.getLong("payeracctbank.id"));
        assertEquals(2L, bei.getLong("payerbank.id"));
        // The payee form ids point at organisations and bank accounts.
        assertEquals("bos_org", bei.getString("payeeformid"));
        assertEquals("bd_accountbanks", bei.getString("payeeaccformid"));
        assertEquals("C", bei.getString("billstatus"));
        assertEquals(72L, bei.getLong("paymentidentify.id"));

        // no enabled identify of type "1": the identify is left empty
        DynamicObject identify = DataStore.find("cas_paymentidentify", 72L);
        // Disabling identify 72 leaves no enabled identify for the push to pick.
        identify.set("enable", "0");
        DataStore.save(identify);
        assertNull(ConvertService.push("fca_transdownbill", "cas_paybill", new Object[]{7201L}).get(0)
                .getDynamicObject("paymentidentify"));
        // An unknown rule id is refused with KDBizException.
        assertThrows(KDBizException.class,
                () -> ConvertService.push("fca_transdownbill", "cas_paybill", "no_such_rule", new Object[]{7201L}));
    }
}
