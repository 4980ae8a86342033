/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.id.ID;
import kd.bos.schedule.api.JobInfo;

/**
 * Dispatches jobs to the scheduler. The stand-in keeps every dispatched job (with the task id it
 * was given) so a run can read them and run the task itself.
 */
public class JobClient {

    private static final List<JobInfo> DISPATCHED = new ArrayList<>();

    /** Records the job and returns its new task id. */
    public static String dispatch(JobInfo jobInfo) {
        String taskId = String.valueOf(ID.genLongId());
        jobInfo.setId(taskId);
        synchronized (DISPATCHED) {
            DISPATCHED.add(jobInfo);
        }
        return taskId;
    }

    /** The jobs dispatched so far, in order. */
    public static List<JobInfo> getDispatchedJobs() {
        synchronized (DISPATCHED) {
            return new ArrayList<>(DISPATCHED);
        }
    }
}
