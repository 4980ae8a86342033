/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.schedule.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.TaskInfo;

/**
 * The client side of running tasks: tasks added with their form info, and the progress fed back
 * for them. The stand-in keeps all of it so a run can read it (getTaskInfos, getFeedbacks).
 */
public class TaskClientProxy {

    private static final Map<String, JobFormInfo> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, List<TaskInfo>> FEEDBACKS = new ConcurrentHashMap<>();
    private static final Map<String, List<List<Map<String, Object>>>> ACTIONS = new ConcurrentHashMap<>();
    private static final Map<String, String> PROGRESS_PAGES = new ConcurrentHashMap<>();

    /** Registers a task with its form info and first state. */
    public static void addTask(JobFormInfo jobFormInfo, TaskInfo taskInfo, List<Map<String, Object>> formActions) {
        TASKS.put(taskInfo.getId(), jobFormInfo);
        feedbackProgress(jobFormInfo, taskInfo, formActions);
    }

    /**
     * Records a state of the task and the form actions sent with it (may be null). The state is
     * sent away, so what is kept is a copy: later changes of the caller's object do not alter it.
     */
    public static void feedbackProgress(JobFormInfo jobFormInfo, TaskInfo taskInfo, List<Map<String, Object>> formActions) {
        String id = taskInfo.getId();
        TaskInfo sent = new TaskInfo();
        sent.setId(id);
        sent.setStatus(taskInfo.getStatus());
        sent.setDesc(taskInfo.getDesc());
        sent.setData(taskInfo.getData());
        sent.setProgress(taskInfo.getProgress());
        sent.setRunTime(taskInfo.getRunTime());
        // the actions are kept first, so whoever sees this state also sees what came with it
        if (formActions != null) {
            ACTIONS.computeIfAbsent(id, k -> Collections.synchronizedList(new ArrayList<List<Map<String, Object>>>()))
                    .add(formActions);
        }
        FEEDBACKS.computeIfAbsent(id, k -> Collections.synchronizedList(new ArrayList<TaskInfo>())).add(sent);
    }

    public static boolean isExistTask(String taskId) {
        return taskId != null && TASKS.containsKey(taskId);
    }

    /** Page id of the task's progress dialog, or null when none is open. */
    public static String getProgressPageId(String taskId) {
        return taskId == null ? null : PROGRESS_PAGES.get(taskId);
    }

    /** Every state fed back for the task, in order. */
    public static List<TaskInfo> getFeedbacks(String taskId) {
        List<TaskInfo> list = FEEDBACKS.get(taskId);
        return list == null ? new ArrayList<TaskInfo>() : new ArrayList<>(list);
    }

    /** Every list of form actions fed back for the task, in order. */
    public static List<List<Map<String, Object>>> getFormActions(String taskId) {
        List<List<Map<String, Object>>> list = ACTIONS.get(taskId);
        return list == null ? new ArrayList<List<Map<String, Object>>>() : new ArrayList<>(list);
    }

    public static JobFormInfo getJobFormInfo(String taskId) {
        return TASKS.get(taskId);
    }
}
