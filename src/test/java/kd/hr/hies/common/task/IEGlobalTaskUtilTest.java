/*
 * Tests the background progress dialog of import and export tasks. A task is created through
 * IEGlobalTaskUtil, and its state ("ball") is read back from the "hies" app cache under the key
 * hr_<type>_task_<pkId>_ball. Progress is fed with feedbackProgress, and the test polls the
 * feedbacks that TaskClientProxy recorded until one marks the task's end. A second group of tests
 * puts a state into the cache by hand and runs IEBackgroundTaskSubscriber directly on the test
 * thread. This checks three ways a watch ends: a cached result, a missing state, and a time-out.
 */
package kd.hr.hies.common.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.hr.hbp.common.cache.HRAppCache;

/** The background progress dialog of an import/export task, fed through the "hies" cache. */
class IEGlobalTaskUtilTest {

    @BeforeAll
    static void pollEverySecond() {
        // The property is set once before any test, so every task created below sees the same
        // value.
        System.setProperty("backgroundtask.querytask.inteval", "1");
    }

    /** The list page that opened the import dialog: its plug-in is called back when the task ends. */
    public static class Parent extends AbstractFormPlugin {
        /**
         * The list is static because the framework creates the plug-in instance. It is a
         * copy-on-write list because the callback may be added from the subscriber's thread while
         * the test thread reads it.
         */
        static final List<ClosedCallBackEvent> CALLBACKS = new CopyOnWriteArrayList<>();

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            CALLBACKS.add(e);
        }
    }

    /** The import dialog, opened from the list page with these custom params. */
    private static IFormView dialog(Map<String, Object> customParams) {
        // The list page is opened first and the dialog is shown from it, so the returned child
        // view carries the list page as its parent page.
        AbstractFormView list = FormView.open("hies_testbgtask", null);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hies_testbgtask");
        p.setCustomParams(customParams);
        list.showForm(p);
        return list.getChildView("hies_testbgtask");
    }

    /**
     * No click plug-in or callback class is passed, so nothing is called back when such a task
     * ends.
     */
    private static String start(String importType, String taskPkId) {
        return IEGlobalTaskUtil.createNewGlobalTask(importType, dialog(new HashMap<String, Object>()), taskPkId, "任务",
                null, null);
    }

    /** Waits until the subscriber has reported the task's end, and returns that last report. */
    private static TaskInfo awaitEnd(String taskId, long maxMillis) throws InterruptedException {
        // The loop polls every 100 ms until the deadline passes. Only the latest feedback is
        // checked, so an earlier end report followed by another report would not count.
        long until = System.currentTimeMillis() + maxMillis;
        while (System.currentTimeMillis() < until) {
            List<TaskInfo> fed = TaskClientProxy.getFeedbacks(taskId);
            TaskInfo last = fed.isEmpty() ? null : fed.get(fed.size() - 1);
            if (last != null && last.isTaskEnd()) {
                return last;
            }
            Thread.sleep(100);
        }
        // Returns null on time-out, so callers that read a status from the result fail with a
        // NullPointerException instead of an assertion message.
        return null;
    }

    @Test
    void taskIsDispatchedWatchedAndCompletedAtHundredPercent() throws Exception {
        // This user id must come out as the job's run-by user in the check below.
        RequestContext.get().setCurrUserId(4711L);
        Map<String, Object> custom = new HashMap<>();
        // The "tplpkid" custom parameter of the dialog has to reach the dispatched job's
        // parameters.
        custom.put("tplpkid", "88");
        IFormView dialog = dialog(custom);
        // The list page id is captured so it can be compared with the job form's parent and with
        // the refresh action sent to the client.
        String listPageId = dialog.getFormShowParameter().getParentPageId();
        String taskId = IEGlobalTaskUtil.createNewGlobalTask("import", dialog, "1001", "引入中",
                "kd.hr.hies.formplugin.ClickPlugin", Parent.class.getName());

        // Optional.get throws if no dispatched job has the returned task id.
        JobInfo job = JobClient.getDispatchedJobs().stream().filter(j -> taskId.equals(j.getId())).findFirst().get();
        assertEquals(JobType.REALTIME, job.getJobType());
        assertEquals("hies", job.getAppId());
        assertEquals(4711L, job.getRunByUserId());
        assertEquals("88", job.getParams().get("tplpkid"));

        JobFormInfo form = TaskClientProxy.getJobFormInfo(taskId);
        assertEquals(listPageId, form.getParentPageId());
        assertTrue(form.isCanBackground());
        assertEquals("background_actionid", form.getCloseCallBack().getActionId());

        // The key is "hr_" + "import" + "_task_" + "1001" + "_ball". Right after creation the
        // state is RUNNING at 0%, and its data JSON names the task's primary key.
        TaskInfo ball = HRAppCache.get("hies").get("hr_import_task_1001_ball", TaskInfo.class);
        assertEquals("RUNNING", ball.getStatus());
        assertEquals(0, ball.getProgress());
        assertEquals("1001", JSON.parseObject(ball.getData()).getString("taskPkId"));

        // Reporting 100% is what ends the task; the test then waits up to 5 s for the subscriber's
        // end report.
        IEGlobalTaskUtil.feedbackProgress("1001", 100, "import");
        TaskInfo end = awaitEnd(taskId, 5000);
        assertNotNull(end, "the subscriber reports the end");
        assertEquals("COMPLETED", end.getStatus());
        assertEquals(100, end.getProgress());

        // the list page is called back with the task's result, and the client is told to refresh it
        ClosedCallBackEvent back = Parent.CALLBACKS.get(0);
        // The callback reuses the dialog's action id, and its return data is a map whose "status"
        // is the task's end status.
        assertEquals("background_actionid", back.getActionId());
        assertEquals("COMPLETED", ((Map<?, ?>) back.getReturnData()).get("status"));
        // This takes the first action of the first batch sent to the client.
        Map<?, ?> action = TaskClientProxy.getFormActions(taskId).get(0).get(0);
        assertEquals("sendDynamicFormAction", action.get("a"));
        // The action's "p" list holds a parameter map whose pageId targets the list page to
        // refresh.
        assertEquals(listPageId, ((Map<?, ?>) ((List<?>) action.get("p")).get(0)).get("pageId"));
    }

    @Test
    void progressKeepsTheTaskAliveAndIsPushedToTheDialog() throws Exception {
        String taskId = start("import", "1006");
        // With a 2 s time-out and a report at 1, 2, 3 and 4 s, the task lives 4 s in all. Only the
        // reports resetting the idle time keep it from failing.
        TaskClientProxy.getJobFormInfo(taskId).setTimeout(2);
        // The loop feeds progress 20, 40, 60 and 80, so the cached state ends at 80 and stays
        // RUNNING.
        for (int progress = 20; progress <= 80; progress += 20) {
            Thread.sleep(1000);
            IEGlobalTaskUtil.feedbackProgress("1006", progress, "import");
        }
        TaskInfo ball = HRAppCache.get("hies").get("hr_import_task_1006_ball", TaskInfo.class);
        assertEquals("RUNNING", ball.getStatus());
        assertEquals(80, ball.getProgress());
        IEGlobalTaskUtil.feedbackProgress("1006", 100, "import");
        assertEquals("COMPLETED", awaitEnd(taskId, 3000).getStatus());
        // At least one feedback between 0 and 100 shows that intermediate progress reached the
        // dialog, not only the start and the end.
        assertTrue(TaskClientProxy.getFeedbacks(taskId).stream()
                .anyMatch(t -> t.getProgress() > 0 && t.getProgress() < 100), "progress on the way was pushed");
        // a task nobody created is left alone
        IEGlobalTaskUtil.feedbackProgress("1007", 100, "import");
        // Feeding progress for a primary key that has no task state creates no state in the cache.
        assertNull(HRAppCache.get("hies").get("hr_import_task_1007_ball", TaskInfo.class));
    }

    /** Runs a subscriber for a task state put in the cache by hand, to its end, and returns its last report. */
    private static TaskInfo watch(String importType, String taskPkId, TaskInfo ball, int timeoutSeconds) {
        // The "watch-" prefix gives a task id that no dispatched job uses.
        String taskId = "watch-" + taskPkId;
        // A null state leaves the cache key empty, which is how the lost-state case is set up.
        if (ball != null) {
            ball.setId(taskId);
            HRAppCache.get("hies").put("hr_" + importType + "_task_" + taskPkId + "_ball", ball);
        }
        JobFormInfo form = new JobFormInfo(new JobInfo());
        form.setTimeout(timeoutSeconds);
        // run() is called on the test thread, so it returns only after the watch has ended and its
        // reports are recorded.
        new IEBackgroundTaskSubscriber(RequestContext.get(), form, taskId, taskPkId, importType).run();
        List<TaskInfo> fed = TaskClientProxy.getFeedbacks(taskId);
        // This throws if the subscriber gave no feedback at all.
        return fed.get(fed.size() - 1);
    }

    private static TaskInfo running() {
        TaskInfo t = new TaskInfo();
        t.setStatus("RUNNING");
        return t;
    }

    @Test
    void cachedResultEndsTheWatchOfItsOwnTaskType() {
        // A result stored under the export key ends the export watch. The last report keeps the
        // RUNNING status it read, which shows the 3 s time-out was not what ended it.
        HRAppCache.get("hies").put("hr_export_task_1003_result", new HashMap<String, Object>());
        TaskInfo end = watch("export", "1003", running(), 3);
        assertEquals("RUNNING", end.getStatus(), "ended by the result, not by the time-out");
    }

    @Test
    void lostTaskStateFailsTheTask() {
        // With no state stored under the import key of 1004, the watch fails at once with a
        // Chinese message about failing to get the task state.
        TaskInfo end = watch("import", "1004", null, 3);
        assertEquals("FAILED", end.getStatus());
        assertEquals("任务状态获取失败。", end.getDesc());
    }

    @Test
    void taskWithoutProgressFailsAfterTheTimeout() {
        // A RUNNING state that never changes fails after the 1 s time-out, with a Chinese message
        // saying the task cannot finish because it made no progress for a long time.
        TaskInfo end = watch("import", "1005", running(), 1);
        assertEquals("FAILED", end.getStatus());
        assertEquals("异常：任务无法完成，因长时间未有进展。", end.getDesc());
    }
}
