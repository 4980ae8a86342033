/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.exception;

/** Business exception: a message shown to the user, or an error code with arguments. */
public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
