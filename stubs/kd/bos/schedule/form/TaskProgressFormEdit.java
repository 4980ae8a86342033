/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.schedule.api.TaskInfo;

/** The progress dialog of a task; packageReturnResult is what the dialog returns to its parent when the task ends. */
public class TaskProgressFormEdit {

    /** Data returned to the parent for the task: taskId, status, desc, data and progress (null without a task). */
    public static Map<String, String> packageReturnResult(TaskInfo taskInfo) {
        if (taskInfo == null) {
            return null;
        }
        Map<String, String> result = new HashMap<>();
        result.put("taskId", taskInfo.getId());
        result.put("status", taskInfo.getStatus());
        result.put("desc", taskInfo.getDesc());
        result.put("data", taskInfo.getData());
        result.put("progress", String.valueOf(taskInfo.getProgress()));
        return result;
    }
}
