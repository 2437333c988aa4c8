/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.dataentity.entity;

/** Base of the data objects: they have a primary key value. */
public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
