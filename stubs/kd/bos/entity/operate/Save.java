/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.operate;

/** The save operation. */
public class Save extends kd.bos.form.operate.FormOperate {
}
