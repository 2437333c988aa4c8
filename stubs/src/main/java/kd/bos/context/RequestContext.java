/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.context;

/**
 * The current user's context, read from JVM system properties:
 * fca.user (user id, default 1), fca.org (org id, default 100000), fca.lang (default zh_CN).
 */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("fca.user", "1").trim());
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public long getOrgId() {
        return Long.parseLong(System.getProperty("fca.org", "100000").trim());
    }
}
