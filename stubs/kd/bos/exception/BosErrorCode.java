/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.exception;

/** Host error codes the project throws with. */
public class BosErrorCode {

    public static final ErrorCode sQL = new ErrorCode("bos.sql", "SQL error: {0}");

    public static final ErrorCode fieldNotExist = new ErrorCode("bos.fieldNotExist", "Field does not exist in {0}: {1}");

    public static final ErrorCode canNotCast = new ErrorCode("bos.canNotCast", "Can not cast to {0}: {1}");
}
