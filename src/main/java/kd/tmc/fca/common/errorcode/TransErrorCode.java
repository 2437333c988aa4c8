/*
 * Builds the platform error codes for transfer permission failures. Each method returns a new
 * ErrorCode that pairs an "fca."-prefixed code with a message localized at call time.
 */
package kd.tmc.fca.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 划拨业务错误码
 */
public class TransErrorCode {

    /**
     * Resource project shared by all three messages.
     */
    private static final String PROJECT = "tmc-fca-common";

    public ErrorCode MUSTUNTRANSUPQX() {
        return new ErrorCode("fca.MUSTUNTRANSUPQX",
            ResManager.loadKDString("您没有查看未处理上划申请单的权限。", "TransErrorCode_0", PROJECT, new Object[0]));
    }

    public ErrorCode MUSTUNTRANSDOWNQX() {
        return new ErrorCode("fca.MUSTUNTRANSDOWNQX",
            ResManager.loadKDString("您没有查看未处理请款申请单的权限。", "TransErrorCode_1", PROJECT, new Object[0]));
    }

    public ErrorCode MUSEXPORTLIST() {
        return new ErrorCode("fca.MUSEXPORTLIST",
            ResManager.loadKDString("您没有按选择字段引出列表的权限。", "TransErrorCode_2", PROJECT, new Object[0]));
    }
}
