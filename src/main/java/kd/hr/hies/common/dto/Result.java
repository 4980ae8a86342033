/*
 * Carries a success flag with an untyped payload. Since data is not transient, serialising a
 * Result also needs the payload to be serialisable.
 */
package kd.hr.hies.common.dto;

import java.io.Serializable;

/**
 * 服务调用结果
 */
public class Result implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success;
    private Object data;

    public Result(boolean success, Object data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }
}
