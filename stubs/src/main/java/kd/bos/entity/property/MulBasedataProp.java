/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A multi-select base-data field: the value is a DynamicObjectCollection of rows whose
 * `fbasedataid` references a record of the base entity (`fbasedataid_id` is its pk).
 */
public class MulBasedataProp extends DynamicProperty {
    private final String baseEntityId;
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, DynamicObjectCollection.class, "mul:" + baseEntityId);
        this.baseEntityId = baseEntityId;
        this.itemType = new DynamicObjectType(name);
        BasedataProp ref = new BasedataProp("fbasedataid", baseEntityId);
        ref.setAlias("fbasedataid");
        itemType.registerSimpleProperty(ref);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object newDefaultValue(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }

    @Override
    public Object convert(Object value) {
        return value;
    }
}
