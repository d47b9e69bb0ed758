/* Stand-in for the host platform (kd.bos): platform runtime exception carrying an error code. */
package kd.bos.exception;

import kd.bos.dataentity.resource.ResManager;

import java.util.IllegalFormatException;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    protected KDException(String message, ErrorCode errorCode, Object... args) {
        super(message);
        this.errorCode = errorCode;
        this.args = args;
    }

    /** The code's message with args put in at {n} or %s; args that are not format args leave it as is. */
    static String format(ErrorCode code, Object[] args) {
        String msg = code == null ? null : code.getMessage();
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        if (msg.contains("%s")) {
            try {
                return String.format(msg, args);
            } catch (IllegalFormatException e) {
                return msg;
            }
        }
        return ResManager.loadKDString(msg, null, null, args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
