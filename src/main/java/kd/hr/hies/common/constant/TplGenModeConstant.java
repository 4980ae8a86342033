/*
 * Defines the two template generation modes and a null-safe, case-sensitive check for local
 * upload.
 */
package kd.hr.hies.common.constant;

public interface TplGenModeConstant {

    public static final String LOCAL_UPLOAD = "localupload";
    public static final String SYS_GEN = "sysgen";

    public static boolean isLocalUpload(String tplGenMode) {
        return LOCAL_UPLOAD.equals(tplGenMode);
    }
}
