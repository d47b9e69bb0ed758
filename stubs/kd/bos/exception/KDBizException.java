package kd.bos.exception;

/* Stand-in for the host platform (kd.bos): business exception. */
public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message, new ErrorCode("bos.bizException", message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), errorCode, args);
    }
}
