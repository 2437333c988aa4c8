/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** An entry (grid) of an entity: the value is a DynamicObjectCollection of rows of the item type. */
public class EntryProp extends DynamicProperty {
    private final DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class, "entry");
        this.itemType = itemType;
    }

    /** The type of the rows (implicit id and seq, then the entry's fields). */
    public DynamicObjectType getItemType() {
        return itemType;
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
