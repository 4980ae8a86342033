/*
 * Four operation type strings. UPDATE_AND_NEW is its own value, "updateandnew", not UPDATE and NEW
 * combined.
 */
package kd.hr.hies.common.constant;

public interface OpTypeConstant {
	public static final String NEW = "new";
	public static final String UPDATE = "update";
	public static final String DELETE = "delete";
	public static final String UPDATE_AND_NEW = "updateandnew";
}
