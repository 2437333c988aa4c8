/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** A property (field, reference, entry) of an entity type. */
public interface IDataEntityProperty {
    /** The field key. */
    String getName();

    /** The caption shown for the field. */
    LocaleString getDisplayName();
}
