/*
 * Yes/no flag stored as "1" and "0", read back as text through TaskInfo.getManualintflag.
 */
package kd.hr.hies.common.enu;

public enum ManualIntFlag {


    Y("1"),
    N("0");

    private final String value;

    ManualIntFlag(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }






}
