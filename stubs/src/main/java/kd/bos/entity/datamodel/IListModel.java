/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.entity.datamodel;

/** Model of a list control. */
public interface IListModel {
}
