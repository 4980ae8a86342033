/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** Result of an operation: success flag, message and the primary keys it succeeded on. */
public class OperationResult {

    private boolean success;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();

    public OperationResult() {
    }

    public OperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", message=" + message + ", successPkIds=" + successPkIds + "}";
    }
}
