/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/** The type of a bill, base-data or form entity, built from its metadata (see EntityMetadataCache). */
public class MainEntityType extends DynamicObjectType {
    private final String formKind;

    public MainEntityType(String name, String formKind) {
        super(name);
        this.formKind = formKind;
    }

    /** "bill", "base", "form", "list" or "entity" (the metadata's kind). */
    public String getFormKind() {
        return formKind;
    }

    /** The row type of an entry, or null when the entity has no such entry. */
    public DynamicObjectType getEntryType(String entry) {
        IDataEntityProperty p = getProperty(entry);
        return p instanceof EntryProp ep ? ep.getItemType() : null;
    }
}
