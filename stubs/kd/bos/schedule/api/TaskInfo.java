/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.schedule.api;

import java.io.Serializable;

/**
 * State of a running task: id, status (RUNNING, COMPLETED, FAILED...), description, data text,
 * progress (0-100) and the time of its last update.
 */
public class TaskInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String status;
    private String desc;
    private String data;
    private int progress;
    private long runTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getRunTime() {
        return runTime;
    }

    public void setRunTime(long runTime) {
        this.runTime = runTime;
    }

    /** True once the task has stopped: COMPLETED, FAILED or ABORTED. */
    public boolean isTaskEnd() {
        return "COMPLETED".equals(status) || "FAILED".equals(status) || "ABORTED".equals(status);
    }
}
