/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.botp.ConvertRuleElement;

/** Reads conversion rules from the classpath: metadata/botp_<source>_<target>.json holds one rule object or an array of them. */
public class ConvertMetaServiceHelper {

    /** All rules (enabled or not) from source to target, in file order; empty when there is no rule file. */
    public static List<ConvertRuleElement> loadRules(String sourceEntity, String targetEntity) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        String resource = "metadata/botp_" + sourceEntity + "_" + targetEntity + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ConvertMetaServiceHelper.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) {
                return rules;
            }
            Object json = JSON.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (json instanceof JSONArray array) {
                for (int i = 0; i < array.size(); i++) {
                    rules.add(ConvertRuleElement.parse(array.getJSONObject(i)));
                }
            } else if (json instanceof JSONObject object) {
                rules.add(ConvertRuleElement.parse(object));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rules;
    }
}
