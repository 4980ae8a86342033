/*
 * Timeout messages whose constant names carry the codes 900 and 901 from HIESErrorCode.
 */
package kd.hr.hies.common.constant;

public interface HIESErrorMsg {
	String MSG_CODE_901 = "waiteThreadPoolFinished_timeout.";

	String MSG_CODE_900 = "waiteHasFreePoolThread_timeout.";
}
