/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.entity.datamodel;

/** Base of the form models; adds filling many entry rows at once. */
public abstract class AbstractFormDataModel implements IDataModel {
    /** Appends one row per value array of the setter; fires afterAddRow once for all of them. */
    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
