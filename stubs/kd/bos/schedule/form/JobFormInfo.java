/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.schedule.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

/** A job together with the form that started it: parent/root page, click handler, close callback, time-out. */
public class JobFormInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private JobInfo jobInfo;
    private String parentPageId;
    private String rootPageId;
    private Map<String, Object> params = new HashMap<>();
    private String clickClassName;
    private boolean canBackground;
    private CloseCallBack closeCallBack;
    /** Seconds without progress after which the task counts as failed. */
    private int timeout = 3600;

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    public boolean isCanBackground() {
        return canBackground;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
