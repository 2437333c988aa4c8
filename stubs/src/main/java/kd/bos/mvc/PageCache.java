/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/** The page cache of one open form. */
public class PageCache implements IPageCache {
    private final Map<String, String> values = new HashMap<>();

    @Override
    public void put(String key, String value) { values.put(key, value); }

    @Override
    public String get(String key) { return values.get(key); }

    @Override
    public void remove(String key) { values.remove(key); }

    @Override
    public Map<String, String> getAll() { return new HashMap<>(values); }
}
