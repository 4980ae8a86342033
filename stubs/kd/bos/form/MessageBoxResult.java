/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form;

/** The answer a user gives to a confirm box; the project compares with Yes and reads getValue(). */
public enum MessageBoxResult {
    /**
     * Only Yes is defined in this stub; the platform enum also has No and Cancel.
     */
    Yes(6);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
