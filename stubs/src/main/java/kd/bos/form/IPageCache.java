/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form;

import java.util.Map;

/** String values kept per open form between requests. */
public interface IPageCache {
    void put(String key, String value);
    String get(String key);
    void remove(String key);
    Map<String, String> getAll();
}
