/*
 * Error codes as three-digit strings, which keeps the leading zeros of "001"; compare them as
 * text.
 */
package kd.hr.hies.common.constant;

public interface HIESErrorCode {
	String CODE_001 = "001";
	String CODE_900 = "900";
	String CODE_901 = "901";
	String CODE_902 = "902";
	String CODE_903 = "903";
	String CODE_904 = "904";
	String CODE_905 = "905";
	String CODE_906 = "906";
	String CODE_907 = "907";
	String CODE_908 = "908";
	String CODE_909 = "909";
	String CODE_999 = "999";
}
