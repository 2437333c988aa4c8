/* Stand-in of the shared treasury helpers (kd.tmc.fbp) for running the fca plug-ins; not the real API. */
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {

    public static final BigDecimal ZERO = BigDecimal.ZERO;
}
