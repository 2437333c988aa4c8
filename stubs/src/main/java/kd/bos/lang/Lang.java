/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.lang;

/** The user's language; the current one is the setting fca.lang (default zh_CN). */
public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        return valueOf(System.getProperty("fca.lang", "zh_CN"));
    }
}
