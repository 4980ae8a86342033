/*
 * Three entity type codes, SE, MESS and MEMS, compared as exact strings.
 */
package kd.hr.hies.common.constant;

public interface EntityTypeConstant {

    public static final String SE = "SE";
    public static final String MESS = "MESS";
    public static final String MEMS = "MEMS";
}
