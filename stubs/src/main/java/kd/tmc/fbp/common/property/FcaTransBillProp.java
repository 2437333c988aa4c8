/* Stand-in of the shared treasury helpers (kd.tmc.fbp) for running the fca plug-ins; not the real API. */
package kd.tmc.fbp.common.property;

/** Property keys of the transfer bills. */
public class FcaTransBillProp {

    /** Main toolbar items whose visibility follows the bill status. */
    public static final String[] TBMAIN_AUTH_BUTTONS = {
        "bar_refresh", "bar_save", "bar_del", "bardiscard", "bar_submit", "barcopy", "barcheck",
        "tblchecksource", "bar_unsubmit", "bar_audit", "bar_unaudit", "barpay", "barpaybei",
        "barpayconfirm", "barchange", "barchangepaytype", "bardiscarddetail", "barpaycancel", "tblcheckbak"
    };
}
