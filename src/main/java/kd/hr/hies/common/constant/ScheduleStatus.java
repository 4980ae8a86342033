/*
 * Two task schedule states as lowercase strings, waiting and started.
 */
package kd.hr.hies.common.constant;

public interface ScheduleStatus {
	/** 任务等待中 */
	String WAITING = "waiting";

	/** 任务已开始，正在执行. */
	String STARTED = "started";
}
