/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.url;

/** Site addresses; the site URL is the setting fca.url (default http://localhost:8080/ierp). */
public class UrlService {
    private UrlService() {
    }

    /** The site URL without a trailing "/": resource paths such as "/icons/..." are appended to it. */
    public static String getDomainContextUrl() {
        String url = System.getProperty("fca.url", "http://localhost:8080/ierp");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
