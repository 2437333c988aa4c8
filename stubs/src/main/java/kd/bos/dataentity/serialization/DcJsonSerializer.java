/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.dataentity.serialization;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.metadata.domainmodel.DomainModelBinder;

/** Turns a metadata bean (e.g. a FilterCondition) into its JSON map through fastjson. */
public class DcJsonSerializer {
    private final DomainModelBinder binder;

    public DcJsonSerializer(DomainModelBinder binder) {
        this.binder = binder;
    }

    /** The bean's properties as a map (nested beans as maps, lists as lists); the option is not used. */
    public Map<String, Object> serializeToMap(Object obj, Object option) {
        return JSON.parseObject(JSON.toJSONString(obj));
    }
}
