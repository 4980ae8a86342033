/*
 * Task outcome, success or fail, stored and read as lowercase text.
 */
package kd.hr.hies.common.enu;

public enum TaskResult {

    /**
     * 成功
     */
    SUCCESS("success"),
    /**
     * 失败
     */
    FAIL("fail");

    TaskResult(String value) {
        this.value = value;
    }

    private final String value;

    public String getValue() {
        return value;
    }

    /**
     * Exact match; any other text, null included, gives null rather than an error.
     */
    public static TaskResult tranEnum(String result) {
        if(SUCCESS.getValue().equals(result)){
            return SUCCESS;
        }
        if(FAIL.getValue().equals(result)){
            return FAIL;
        }
        return null;
    }

    public static String pageFieldKey() {
        return "result";
    }
}
