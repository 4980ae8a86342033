/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.schedule.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

/** A job to dispatch: name, type, app, the task class to run, its parameters, who runs it. */
public class JobInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private JobType jobType;
    private String appId;
    private String taskClassname;
    private Map<String, Object> params = new HashMap<>();
    private long runByUserId;
    private Lang runByLang;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }
}
