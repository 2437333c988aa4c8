/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DataStore;

/** Runs an operation on stored records (see {@link Operations} for what each operation does). */
public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> found = new ArrayList<>();
        List<Object> missing = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = DataStore.find(entity, pk);
            if (obj != null) {
                found.add(obj);
            } else {
                missing.add(pk);
            }
        }
        OperationResult result = Operations.run(opKey, found.toArray(new DynamicObject[0]), option);
        result.setBillCount(pks.length);
        for (Object pk : missing) {
            Operations.fail(result, pk, pk + ": the data does not exist.");
        }
        return result;
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs,
            OperateOption option) {
        return Operations.run(opKey, objs, option);
    }
}
