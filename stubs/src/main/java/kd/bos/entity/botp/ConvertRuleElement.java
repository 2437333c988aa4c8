/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A conversion rule from a source bill to a target entity, read from a rule JSON file
 * (format: /work/notes/botp-format.md). Field maps go target field → source path.
 */
public class ConvertRuleElement {

    /** How one target entry is filled: from the rows of a source entry (or once from the header when sourceEntry is null). */
    public record EntryMap(String sourceEntry, Map<String, String> fields) {
    }

    private String id;
    private LocaleString name;
    private boolean enabled;
    private String source;
    private String target;
    private String splitEntry;
    private final Map<String, String> fieldMap = new LinkedHashMap<>();
    private final Map<String, EntryMap> entryMap = new LinkedHashMap<>();
    private final Map<String, String> writeBack = new LinkedHashMap<>();
    private final List<String> plugins = new ArrayList<>();

    public static ConvertRuleElement parse(JSONObject json) {
        ConvertRuleElement rule = new ConvertRuleElement();
        rule.id = json.getString("id");
        rule.name = new LocaleString(json.containsKey("name") ? json.getString("name") : rule.id);
        rule.enabled = !Boolean.FALSE.equals(json.getBoolean("enabled"));
        rule.source = json.getString("source");
        rule.target = json.getString("target");
        rule.splitEntry = json.getString("splitEntry");
        JSONObject fields = json.getJSONObject("fieldMap");
        if (fields != null) {
            fields.forEach((k, v) -> rule.fieldMap.put(k, String.valueOf(v)));
        }
        JSONObject entries = json.getJSONObject("entryMap");
        if (entries != null) {
            for (String entryKey : entries.keySet()) {
                JSONObject spec = entries.getJSONObject(entryKey);
                Map<String, String> map = new LinkedHashMap<>();
                JSONObject entryFields = spec.getJSONObject("fields");
                if (entryFields != null) {
                    entryFields.forEach((k, v) -> map.put(k, String.valueOf(v)));
                }
                rule.entryMap.put(entryKey, new EntryMap(spec.getString("source"), map));
            }
        }
        JSONObject back = json.getJSONObject("writeBack");
        if (back != null) {
            back.forEach((k, v) -> rule.writeBack.put(k, String.valueOf(v)));
        }
        JSONArray classes = json.getJSONArray("plugins");
        if (classes != null) {
            classes.forEach(c -> rule.plugins.add(String.valueOf(c)));
        }
        return rule;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Source entry whose rows each make one target bill, or null (one target bill per source bill). */
    public String getSplitEntry() {
        return splitEntry;
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    public Map<String, EntryMap> getEntryMap() {
        return entryMap;
    }

    /** Source field → value written to the pushed source bills once the targets are saved ("<entry>.x": x of every row of that entry). */
    public Map<String, String> getWriteBack() {
        return writeBack;
    }

    public List<String> getPlugins() {
        return plugins;
    }
}
