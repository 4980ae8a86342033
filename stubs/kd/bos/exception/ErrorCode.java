/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.exception;

import java.io.Serializable;

/** An error code with its message; the message may hold {0}, {1}... filled from an exception's arguments. */
public class ErrorCode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ":" + message;
    }
}
