/* Stand-in of the shared treasury helpers (kd.tmc.fbp) for running the fca plug-ins; not the real API. */
package kd.tmc.fbp.common.param;

import java.util.HashMap;

/** Named values, e.g. what a dialog hands back to its opener. */
public class ParamMap extends HashMap<String, Object> {
}
