/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.dataentity.serialization;

import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/** Writes an object (a bean such as an OperationResult) as JSON through fastjson. */
public class DataEntitySerializer {
    private DataEntitySerializer() {
    }

    /** Without includeComplexProperty only the object's simple properties are written, not nested objects or lists. */
    public static String serializerToString(Object obj, DataEntitySerializerOption option) {
        Object json = JSON.toJSON(obj);
        if (json instanceof Map<?, ?> map && (option == null || !option.isIncludeComplexProperty())) {
            map.values().removeIf(v -> v instanceof Map || v instanceof Collection);
        }
        return JSON.toJSONString(json);
    }
}
