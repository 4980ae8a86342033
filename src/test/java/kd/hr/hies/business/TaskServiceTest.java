/*
 * Tests how TaskService records tasks and how task progress and stopping work through the "hies"
 * cache. Setup registers the app hrpitask inside a business cloud, links the form hrpi_upgemp to
 * it through menu and design metadata rows, and saves an import template. saveTaskParams resolves
 * these into the task's oprpage JSON, app and businessfield. Serial numbers come from a counter in
 * the distributed cache that is cleared before each test, so each test counts from 00001. The
 * progress and stop tests write "hies" cache keys built from oprtype and task id, then check what
 * TaskService reads or rewrites.
 */
package kd.hr.hies.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.dto.TaskInfo;

/** B3 task records (saveTaskParams, updateTask*, doInsert/doUpdate) and B4 progress / stop through the "hies" cache. */
class TaskServiceTest {

    /**
     * Cache key of the last serial issued, stored as yyyyMMdd followed by five digits.
     */
    private static final String COUNTER = "hrmp-hies-common:taskNumber";
    private static final DistributeSessionlessCache REDIS =
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    private static final HRBaseServiceHelper TASKS = new HRBaseServiceHelper("hies_taskinfo");

    /**
     * Set once in host and read by importParams and the assertions, so no test may change these
     * rows.
     */
    private static long tplId;
    private static long cloudRowId;

    @BeforeAll
    static void host() {
        // the app "hrpitask" (id hrpitask_id) of the business cloud hrcloud_t, its menu entry for the form hrpi_upgemp
        AppMetadataCache.register(new AppInfo("hrpitask_id", "hrpitask", new LocaleString("人员任务"), "HR"));
        // Cloud, app and hbss_cloud rows are saved together because the app and the hbss_cloud row
        // both reference the cloud object.
        DynamicObject cloud = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizcloud");
        cloud.set("id", "hrcloud_t");
        cloud.set("number", "HRT");
        cloud.set("name", "人力云");
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", "hrpitask_id");
        app.set("number", "hrpitask");
        app.set("name", "人员任务");
        app.set("bizcloud", cloud);
        DynamicObject hbss = BusinessDataServiceHelper.newDynamicObject("hbss_cloud");
        hbss.set("cloud", cloud);
        hbss.set("number", "HRT");
        hbss.set("name", "人力云");
        SaveServiceHelper.save(new DynamicObject[] {cloud, app, hbss});
        // The hbss_cloud row's id, not the cloud's, is what a saved task is expected to hold as
        // businessfield.
        cloudRowId = hbss.getLong("id");
        // The menu row ties the app number to the form, and its id menu_t1 is expected as the
        // page's menuItemId.
        DB.execute(DBRoute.meta, "insert into T_META_MENURUNTIME (fid, fappid, fformid) values ('menu_t1', 'hrpitask', 'hrpi_upgemp')");
        // The form design row points to the entity design row, which carries the app id
        // hrpitask_id; this chain is how bizAppId and the task's app are expected to be found from
        // the form number.
        DB.execute(DBRoute.meta, "insert into t_meta_formdesign (fid, fnumber, fentityid) values ('form_t1', 'hrpi_upgemp', 'ent_t1')");
        DB.execute(DBRoute.meta, "insert into t_meta_entitydesign (fid, fbizappid) values ('ent_t1', 'hrpitask_id')");

        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("hies_diaetplconf");
        tpl.set("number", "TPL_TASK_1");
        tpl.set("name", "任务模板");
        // An import task takes the template's entity type, MESS here.
        tpl.set("entitytype", "MESS");
        tpl.set("tmpltype", "IMPT");
        SaveServiceHelper.save(new DynamicObject[] {tpl});
        tplId = tpl.getLong("id");
    }

    @BeforeEach
    void freshCounter() {
        // Without this, serials issued by an earlier test would shift the expected 00001.
        REDIS.remove(COUNTER);
    }

    /**
     * Builds a new map on each call, so a test can change its copy without affecting the others.
     */
    private static Map<String, Object> importParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("appId", "hrpitask");
        params.put("ServiceAppId", "hrpitask");
        params.put("oprtype", "import");
        params.put("formId", "hrpi_upgemp");
        params.put("OprCategory", "new");
        params.put("tplpkid", String.valueOf(tplId));
        params.put("fileuploadid", "upload/emp.xlsx");
        // Epoch milliseconds, expected back unchanged as the task's stime.
        params.put("userStartTime", 1700000000000L);
        params.put("fileSize", 2048L);
        return params;
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    @Test
    void saveTaskParamsStoresATaskWithDailySerialAndPage() {
        long user = RequestContext.get().getCurrUserId();
        // Switches the user so that creator can be checked; finally restores the old user even if
        // a save throws, so later tests run as before.
        RequestContext.get().setCurrUserId(4242L);
        long first;
        long second;
        try {
            first = TaskService.saveTaskParams(importParams());
            second = TaskService.saveTaskParams(importParams());
        } finally {
            RequestContext.get().setCurrUserId(user);
        }

        DynamicObject row = TASKS.loadSingle(first);
        // Two saves on the same day get consecutive serials, today + 00001 and then today + 00002.
        assertEquals(today() + "00001", row.getString("serialno"));
        assertEquals(today() + "00002", TASKS.loadSingle(second).getString("serialno"));
        JSONObject page = JSONObject.parseObject(row.getString("oprpage"));
        assertEquals("hrpitask_id", page.getString("bizAppId"));
        assertEquals("menu_t1", page.getString("menuItemId"));
        assertEquals("hrpi_upgemp", page.getString("formId"));
        assertEquals("hrpitask", page.getString("appId"));
        assertEquals("hrpitask", page.getString("serviceAppId"));
        assertEquals("hrpitask_id", row.getString("app.id"));
        assertEquals(cloudRowId, row.getLong("businessfield.id"));
        assertEquals("import", row.getString("oprtype"));
        assertEquals("new", row.getString("oprcategory"));
        assertEquals("uninitiated", row.getString("status"));
        assertEquals("MESS", row.getString("entitytype"));
        assertEquals(tplId, row.getLong("usetpl"));
        assertEquals(2048L, row.getLong("filesize"));
        assertEquals("upload/emp.xlsx", row.getString("uploadfileurl"));
        assertEquals(1700000000000L, row.getDate("stime").getTime());
        // Before any performance update, the performance log holds the request's trace id.
        assertEquals(RequestContext.get().getTraceId(), row.getString("performancelog"));
        assertEquals(4242L, row.getLong("creator.id"));
        assertEquals("hrpi_upgemp", JSONObject.parseObject(row.getString("reqparam")).getString("formId"));
    }

    @Test
    void serialRestartsEachDayAndCountsOnWithinTheDay() {
        // A counter stamped with an earlier day makes the next serial restart at 00001 instead of
        // continuing from 00007; a counter stamped today at 00041 yields 00042.
        REDIS.put(COUNTER, "2020010100007");
        long a = TaskService.saveTaskParams(importParams());
        assertEquals(today() + "00001", TASKS.loadSingle(a).getString("serialno"));
        REDIS.put(COUNTER, today() + "00041");
        long b = TaskService.saveTaskParams(importParams());
        assertEquals(today() + "00042", TASKS.loadSingle(b).getString("serialno"));
    }

    @Test
    void pageWithoutAppHoldsFormAndServiceAppOnly() {
        Map<String, Object> params = importParams();
        // For this export the page's formId comes from oprFormId, not formId, and with appId
        // removed the page has no appId.
        params.put("oprtype", "export");
        params.put("oprFormId", "hrpi_expemp");
        params.put("OprCategory", "export_from_list");
        params.put("exportModle", "ByList");
        params.remove("appId");
        DynamicObject row = TASKS.loadSingle(TaskService.saveTaskParams(params));
        JSONObject page = JSONObject.parseObject(row.getString("oprpage"));
        assertEquals("hrpi_expemp", page.getString("formId"));
        assertEquals("hrpitask", page.getString("serviceAppId"));
        assertNull(page.getString("appId"));
        assertEquals("export", row.getString("oprtype"));
        // a ByList export does not read the template's entity type
        assertTrue(row.getString("entitytype") == null || row.getString("entitytype").trim().isEmpty());
    }

    @Test
    void taskWithoutFormIsStoredWithoutPage() {
        Map<String, Object> params = importParams();
        // Without formId no page is stored and no app is resolved, but the task is still saved
        // with its operation type.
        params.remove("formId");
        DynamicObject row = TASKS.loadSingle(TaskService.saveTaskParams(params));
        assertTrue(row.getString("oprpage") == null || row.getString("oprpage").trim().isEmpty());
        assertNull(row.getDynamicObject("app"));
        assertEquals("import", row.getString("oprtype"));
    }

    @Test
    void updatesChangeOnlyTheStatedFields() {
        long id = TaskService.saveTaskParams(importParams());
        String serial = TASKS.loadSingle(id).getString("serialno");

        // Only the status changes; the serial and upload path must survive the update.
        TaskService.updateTaskAFOOTStatus(id);
        DynamicObject row = TASKS.loadSingle(id);
        assertEquals("afoot", row.getString("status"));
        assertEquals(serial, row.getString("serialno"));
        assertEquals("upload/emp.xlsx", row.getString("uploadfileurl"));

        // The retry update sets the count and stamps the retry time; the performance update
        // replaces the trace id and leaves the status as afoot.
        TaskService.updateTaskRetryInfo(id, 2);
        TaskService.updateTaskPerformance(id, "perf-log");
        row = TASKS.loadSingle(id);
        assertEquals(2, row.getInt("retrynum"));
        assertNotNull(row.getDate("lastretrytime"));
        assertEquals("perf-log", row.getString("performancelog"));
        assertEquals("afoot", row.getString("status"));

        // A waiting schedule status is what puts the task into getAllWaitingTask.
        TaskService.updateTaskScheduleStatus(id, "waiting");
        assertTrue(TaskService.getAllWaitingTask().stream().anyMatch(t -> t.getLong("id") == id));

        // Finishing with an exception sets started, terminated, fail, the reason and the retry
        // count together, which also drops the task from the waiting list.
        TaskService.updateTaskExceptionFinished(id, 3, "timeout");
        row = TASKS.loadSingle(id);
        assertEquals("started", row.getString("schedulestatus"));
        assertEquals("terminated", row.getString("status"));
        assertEquals("fail", row.getString("result"));
        assertEquals("timeout", row.getString("intreason"));
        assertEquals(3, row.getInt("retrynum"));
        assertFalse(TaskService.getAllWaitingTask().stream().anyMatch(t -> t.getLong("id") == id));

        // getSomeAttrsById returns at least the retry count and the raw request parameters.
        DynamicObject attrs = TaskService.getSomeAttrsById(id);
        assertEquals(3, attrs.getInt("retrynum"));
        assertEquals("hrpitask", JSONObject.parseObject(attrs.getString("reqparam")).getString("appId"));
    }

    @Test
    void updateByTaskIdNeedsAKnownTaskId() {
        long id = TaskService.saveTaskParams(importParams());
        TaskInfo withTaskId = new TaskInfo();
        // The first update finds the row by id and stores the task id; the second has only the
        // task id and must find the same row by it.
        withTaskId.setId(id);
        withTaskId.setTaskid("job-77");
        TaskInfoHelper.doUpdate(withTaskId);

        TaskInfo byTaskId = new TaskInfo();
        byTaskId.setTaskid("job-77");
        byTaskId.setProgress(60);
        TaskInfoHelper.doUpdate(byTaskId);
        assertEquals(60, TASKS.loadSingle(id).getInt("progress"));

        TaskInfo unknown = new TaskInfo();
        unknown.setTaskid("job-none");
        // An unknown task id, or neither id nor task id, raises KDBizException instead of writing
        // anything.
        assertThrows(KDBizException.class, () -> TaskInfoHelper.doUpdate(unknown));
        assertThrows(KDBizException.class, () -> TaskInfoHelper.doUpdate(new TaskInfo()));
    }

    @Test
    void progressIsReadFromTheCache() {
        IHRAppCache cache = HRAppCache.get("hies");
        // Keys follow hr_<oprtype>_task_<id>_processing; progress is read from the map, and -1
        // comes back when the map lacks progress or the key is absent.
        cache.put("hr_import_task_901_processing", Collections.singletonMap("progress", 40));
        cache.put("hr_export_task_901_processing", new HashMap<String, Object>());
        assertEquals(40, TaskService.getTaskProcess("901", "import"));
        assertEquals(-1, TaskService.getTaskProcess("901", "export"));
        assertEquals(-1, TaskService.getTaskProcess("902", "import"));
    }

    @Test
    void onlyARunningOrStoppedTaskCanBeStopped() {
        IHRAppCache cache = HRAppCache.get("hies");
        // Both "run" and "STOP" are accepted and rewritten to "stop".
        for (String status : Arrays.asList("run", "STOP")) {
            cache.put("hr_import_task_911_status", status);
            assertTrue(TaskService.terminatorTask("911", "import"));
            assertEquals("stop", cache.get("hr_import_task_911_status", String.class));
        }
        // A finished task is refused and keeps its status, and a task with no status key is
        // refused without a key being created.
        cache.put("hr_import_task_912_status", "finish");
        assertFalse(TaskService.terminatorTask("912", "import"));
        assertEquals("finish", cache.get("hr_import_task_912_status", String.class));
        assertFalse(TaskService.terminatorTask("913", "import"));
        assertNull(cache.get("hr_import_task_913_status", String.class));
    }
}
