/*
 * Five lowercase names for the kinds of task data kept in the cache.
 */
package kd.hr.hies.common.constant;

public interface TaskCacheDataType {
	public static final String PROCESSING = "processing";
	public static final String RESULT = "result";
	public static final String STATUS = "status";
	public static final String URLS = "urls";
	public static final String BALL = "ball";

}
