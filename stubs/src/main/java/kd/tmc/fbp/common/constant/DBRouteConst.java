/* Stand-in of the shared treasury helpers (kd.tmc.fbp) for running the fca plug-ins; not the real API. */
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

/** Database route of the treasury tables (t_fca_*). */
public class DBRouteConst {

    public static final DBRoute TMC = new DBRoute("tmc");
}
