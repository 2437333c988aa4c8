/* Stand-in of the shared treasury helpers (kd.tmc.fbp) for running the fca plug-ins; not the real API. */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Runs operations on stored records. */
public class TmcOperateServiceHelper {

    /** Runs the operation; a failed operation is thrown as a business exception with its messages. */
    public static OperationResult execOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = execOperateWithoutThrow(operationKey, entity, pks, option);
        if (!result.isSuccess()) {
            List<String> messages = new ArrayList<>();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                messages.add(info.getMessage());
            }
            if (messages.isEmpty()) {
                messages.add(result.getMessage());
            }
            throw new KDBizException(String.join("\r\n", messages));
        }
        return result;
    }

    public static OperationResult execOperateWithoutThrow(String operationKey, String entity, Object[] pks, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entity, pks, option);
    }
}
