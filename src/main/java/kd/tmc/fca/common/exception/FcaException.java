/*
 * Business exception for fund concentration. It hands the error code and its format arguments
 * straight to KDBizException, so the message text comes from the code.
 */
package kd.tmc.fca.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 资金集中业务异常，消息取自错误码
 */
public class FcaException extends KDBizException {

    /**
     * Fixed serialization id, needed because the platform exception type is serializable.
     */
    private static final long serialVersionUID = 1L;

    public FcaException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
