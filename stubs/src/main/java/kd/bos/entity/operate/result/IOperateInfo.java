/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.entity.operate.result;

/** A message of an operation about one record. */
public interface IOperateInfo {

    String getMessage();

    Object getPkValue();
}
