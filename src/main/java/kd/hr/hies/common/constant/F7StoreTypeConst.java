/*
 * Four storage type codes, dy, byte, pair and disk, compared as exact strings.
 */
package kd.hr.hies.common.constant;

public interface F7StoreTypeConst {


    String DY = "dy";
    String BYTE = "byte";
    String PAIR = "pair";
    String DISK = "disk";
}
