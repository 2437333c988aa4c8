/* Stand-in of the shared treasury helpers (kd.tmc.fbp) for running the fca plug-ins; not the real API. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.AcctClassifyEnum;

public class TmcAccountHelper {

    /**
     * The bank account (bd_accountbanks) kept for an inner account (ifm_inneracct): the account
     * classified as inner account whose bank account number is the inner account's number.
     * Null when there is none.
     */
    public static DynamicObject getBankAcctByInnerAcct(DynamicObject innerAcct) {
        if (innerAcct == null) {
            return null;
        }
        DynamicObject stored = TmcDataServiceHelper.loadSingle(innerAcct.getPkValue(), "ifm_inneracct");
        String number = (stored != null ? stored : innerAcct).getString("number");
        if (number == null || number.isEmpty()) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("bd_accountbanks", "id", new QFilter[]{
            new QFilter("bankaccountnumber", "=", number),
            new QFilter("acctclassify", "=", AcctClassifyEnum.INNER_ACCOUNT.getValue())});
        return row == null ? null : TmcDataServiceHelper.loadSingle(row.getLong("id"), "bd_accountbanks");
    }
}
