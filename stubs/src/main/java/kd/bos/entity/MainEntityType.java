/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of a bill, base-data or form entity, built from its metadata (see EntityMetadataCache). */
public class MainEntityType extends DynamicObjectType {
    private final String formKind;

    public MainEntityType(String name, String formKind) {
        super(name);
        this.formKind = formKind;
    }
}
