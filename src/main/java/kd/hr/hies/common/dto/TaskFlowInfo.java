/*
 * Serializable snapshot of a task's result for display: ids, success, failure and total counts,
 * progress, manual-entry details, start and end times, state, total cost and handling machine.
 * Counts and times are boxed, so any of them can be null until set. manualintflag and status are
 * stored as enums, but their getters return the enum's getValue() string, or null when unset. Code
 * reading through getters therefore sees plain strings, while the setters still demand enum
 * constants.
 */
package kd.hr.hies.common.dto;

import java.io.Serializable;
import java.util.Date;

import kd.hr.hies.common.enu.ManualIntFlag;
import kd.hr.hies.common.enu.TaskState;

/**
 * <p>任务结果DTO，前台展示时使用</p>
 */
public class TaskFlowInfo implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable across builds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -3488058140097086408L;

    /** 任务id */
    private String taskid;

    /** 任务流水号 */
    private String serialno;

    /** 成功数 */
    private Integer sucamount;

    /** 失败数 */
    private Integer failamount;

    /** 进度 */
    private Integer progress;

    /** 手工入账标识 */
    private ManualIntFlag manualintflag;

    /** 入账人 */
    private Long inttor;

    /** 入账时间 */
    private Date inttime;

    /** 开始时间 */
    private Date stime;

    /** 结束时间 */
    private Date etime;

    /** 任务状态 */
    private TaskState status;

    /** 总数 */
    private Integer totalamount;

    /** 总耗时 */
    private Integer totalcost;

    /** 任务处理机 */
    private String handlemachine;

    public String getTaskid() {
        return taskid;
    }

    public void setTaskid(final String taskId) {
        this.taskid = taskId;
    }

    public String getSerialno() {
        return serialno;
    }

    public void setSerialno(final String serialNo) {
        this.serialno = serialNo;
    }

    public Integer getSucamount() {
        return sucamount;
    }

    public void setSucamount(final Integer sucAmount) {
        this.sucamount = sucAmount;
    }

    public Integer getFailamount() {
        return failamount;
    }

    public void setFailamount(final Integer failAmount) {
        this.failamount = failAmount;
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(final Integer progress) {
        this.progress = progress;
    }

    /**
     * A bean tool that copies getter-to-setter cannot pass this String back into setManualintflag,
     * which takes a ManualIntFlag; status has the same split.
     */
    public String getManualintflag() {
        return manualintflag == null ? null : manualintflag.getValue();
    }

    public void setManualintflag(ManualIntFlag manualintflag) {
        this.manualintflag = manualintflag;
    }

    public Long getInttor() {
        return inttor;
    }

    public void setInttor(final Long intToR) {
        this.inttor = intToR;
    }

    public Date getInttime() {
        return inttime;
    }

    public void setInttime(final Date intTime) {
        this.inttime = intTime;
    }

    public Date getStime() {
        return stime;
    }

    public void setStime(final Date sTime) {
        this.stime = sTime;
    }

    public Date getEtime() {
        return etime;
    }

    public void setEtime(final Date eTime) {
        this.etime = eTime;
    }

    public String getStatus() {
        return status == null ? null : status.getValue();
    }

    public void setStatus(TaskState status) {
        this.status = status;
    }

    /**
     * Nothing here checks that sucamount plus failamount equals totalamount, or that progress
     * stays in any range; callers must keep these values consistent.
     */
    public Integer getTotalamount() {
        return totalamount;
    }

    public void setTotalamount(final Integer intAmount) {
        this.totalamount = intAmount;
    }

    public Integer getTotalcost() {
        return totalcost;
    }

    public void setTotalcost(final Integer totalCost) {
        this.totalcost = totalCost;
    }

    public String getHandlemachine() {
        return handlemachine;
    }

    public void setHandlemachine(final String handleMachine) {
        this.handlemachine = handleMachine;
    }
}
