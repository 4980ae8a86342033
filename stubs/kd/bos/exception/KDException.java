/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.exception;

import java.text.MessageFormat;

/** Unchecked platform exception carrying an error code and its message arguments. */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(String message) {
        super(message);
        this.errorCode = null;
        this.args = new Object[0];
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
        this.args = args == null ? new Object[0] : args;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args == null ? new Object[0] : args;
    }

    static String format(ErrorCode code, Object[] args) {
        if (code == null) {
            return null;
        }
        String msg = code.getMessage();
        if (msg == null) {
            return code.getCode();
        }
        if (args == null || args.length == 0) {
            return msg;
        }
        try {
            return MessageFormat.format(msg.replace("'", "''"), args);
        } catch (IllegalArgumentException e) {
            return msg;
        }
    }
}
