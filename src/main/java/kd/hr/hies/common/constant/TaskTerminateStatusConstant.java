/*
 * Four termination states for a task, each a lowercase string described in its own comment.
 */
package kd.hr.hies.common.constant;

public interface TaskTerminateStatusConstant {
	/** 正常运行 */
	String RUN = "run";
	/** 因存在未完成任务而不能终止 */
	String CANOT_STOP = "canotstop";
	/** 选择终止，准备停止 */
	String STOP = "stop";
	/** 已经结束 */
	String FINISHED = "finished";
}
