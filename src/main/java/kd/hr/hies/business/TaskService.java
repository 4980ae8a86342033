/*
 * Records and steers import and export tasks: saveTaskParams inserts a new task built from the
 * request parameter map, and each update method writes a TaskInfo carrying the task id plus the
 * fields of one state change, all through TaskInfoHelper. Live progress and stop requests go
 * through the "hies" app cache, under keys built by MethodUtil.getTaskCachePath, not through the
 * task table. The query methods read the hies_taskinfo entity directly. Recovery of a task is
 * handed to the import or export service of the routed app.
 */
package kd.hr.hies.business;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.dto.TaskInfo;
import kd.hr.hies.common.enu.EntityType;
import kd.hr.hies.common.enu.OprCategory;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.enu.TaskResult;
import kd.hr.hies.common.enu.TaskState;
import kd.hr.hies.common.util.MethodUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * 功能点任务公共服务类
 *
 */
public class TaskService {

    private static final Log logger = LogFactory.getLog(TaskService.class);

    /**
     * 获取任务处理百分比
     */
    @ExcludeFromJacocoGeneratedReport
    public static int getTaskProcess(String taskPkId, String importType) {
        IHRAppCache cache = HRAppCache.get("hies");
        Map<String, Object> data =
            cache.get(MethodUtil.getTaskCachePath(taskPkId, importType, "processing"), Map.class);
        // Returns -1 when nothing is cached for the task or the cached map has no progress entry,
        // so callers can tell missing data from 0 percent; the value is cast to Integer.
        if (data == null) {
            return -1;
        }
        Integer progress = (Integer)data.get("progress");
        if (progress == null) {
            return -1;
        }
        return progress;
    }

    /**
     * 根据任务主键ID获取部分字段
     *
     * @return reqparam,extparam,retrynum
     */
    @ExcludeFromJacocoGeneratedReport
    public static DynamicObject getSomeAttrsById(Long taskPkid) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hies_taskinfo");
        // Looks the task up by primary key and fetches only reqparam, extparam and retrynum.
        return helper.queryOriginalOne("reqparam,extparam,retrynum", taskPkid);
    }

    /**
     * 获取所有等待状态的任务记录
     */
    @ExcludeFromJacocoGeneratedReport
    public static DynamicObjectCollection getAllWaitingTask() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hies_taskinfo");
        // Matches only tasks whose schedulestatus is exactly "waiting"; each returned row holds
        // id, oprpage, oprtype and reqparam.
        QFilter filter = new QFilter("schedulestatus", "=", "waiting");
        return helper.queryOriginalCollection("id,oprpage,oprtype,reqparam", new QFilter[] {filter});
    }

    /**
     * 终止任务
     *
     * @return true indicate terminate success.
     */
    @ExcludeFromJacocoGeneratedReport
    public static boolean terminatorTask(String taskId, String importType) {
        IHRAppCache cache = HRAppCache.get("hies");
        String status = cache.get(MethodUtil.getTaskCachePath(taskId, importType, "status"), String.class);
        // A stop is accepted only while the cached status is "run" or already "stop" (case
        // ignored), so a repeated request still returns true; a missing status or any other value
        // returns false and leaves the cache unchanged.
        if (!("run".equalsIgnoreCase(status) || "stop".equalsIgnoreCase(status))) {
            return false;
        }
        cache.put(MethodUtil.getTaskCachePath(taskId, importType, "status"), "stop");
        return true;
    }

    /**
     * 保存任务参数
     */
    public static long saveTaskParams(Map<String, Object> params) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setAppid((String)params.get("appId"));
        taskInfo.setServiceAppId((String)params.get("ServiceAppId"));
        String oprtype = (String)params.get("oprtype");

        // Export requests name their entity in oprFormId, all others in formId.
        if (OprType.isExport(oprtype)) {
            taskInfo.setEntityid((String)params.get("oprFormId"));
        } else {
            taskInfo.setEntityid((String)params.get("formId"));
        }

        taskInfo.setOprtype(OprType.tranEnum(oprtype));
        String oprCategory = MapUtils.getString(params, "OprCategory");
        taskInfo.setOprcategory(OprCategory.tranEnum(oprCategory));

        String tplPkId = (String)params.get("tplpkid");
        // A blank tplpkid leaves usetpl null; non-numeric text throws NumberFormatException.
        taskInfo.setUsetpl(StringUtils.isBlank(tplPkId) ? null : Long.parseLong(tplPkId));

        String exportModule = MapUtils.getString(params, "exportModle");
        // The entity type is taken from the template only when exportModle is absent or "Tpl" and
        // a template id is given; otherwise it stays unset.
        if ((exportModule == null || "Tpl".equals(exportModule)) && StringUtils.isNotBlank(tplPkId)) {
            DynamicObject tpl = TemplateConfService.load(tplPkId);
            taskInfo.setEntitytype(EntityType.tranEnum(tpl.getString("entitytype")));
        }
        taskInfo.setStatus(TaskState.UNINITIATED);
        taskInfo.setUploadfileurl((String)params.get("fileuploadid"));
        // userStartTime must be present as a Long, since unboxing a missing value throws.
        taskInfo.setStime(new Date((Long)params.get("userStartTime")));
        taskInfo.setFilesize((Long)params.get("fileSize"));
        // The whole parameter map, including keys not read above, is kept as JSON in reqparam, the
        // field getSomeAttrsById and getAllWaitingTask read back.
        taskInfo.setReqparam(JSONObject.toJSONString(params));

        // The trace id is the first content of performancelog; updateTaskPerformance later
        // replaces this field.
        taskInfo.setPerformancelog(RequestContext.get().getTraceId());

        // Creator and modifier are both the current user, with one shared timestamp.
        long id = RequestContext.get().getCurrUserId();
        Date now = new Date();
        taskInfo.setCreator(id);
        taskInfo.setCreatetime(now);
        taskInfo.setModifier(id);
        taskInfo.setModifytime(now);
        // Returns the id produced by the insert.
        return TaskInfoHelper.doInsert(taskInfo);
    }

    /**
     * 更新任务状态为进行中
     */
    public static void updateTaskAFOOTStatus(Long taskPkid) {
        TaskInfo info = new TaskInfo();
        info.setId(taskPkid);
        info.setStatus(TaskState.AFOOT);
        TaskInfoHelper.doUpdate(info);
    }

    /**
     * 更新任务调度状态
     */
    @ExcludeFromJacocoGeneratedReport
    public static void updateTaskScheduleStatus(Long taskPkid, String scheduleStatus) {
        TaskInfo info = new TaskInfo();
        info.setId(taskPkid);
        info.setSchedulestatus(scheduleStatus);
        TaskInfoHelper.doUpdate(info);
    }

    /**
     * 更新任务重试次数
     */
    @ExcludeFromJacocoGeneratedReport
    public static void updateTaskRetryInfo(Long taskPkid, int currentRetryTimes) {
        TaskInfo info = new TaskInfo();
        info.setId(taskPkid);
        // Stores the retry time as now and the count exactly as passed; nothing is incremented
        // here.
        info.setLastretrytime(new Date());
        info.setRetrynum(currentRetryTimes);
        TaskInfoHelper.doUpdate(info);
    }

    /**
     * 任务更新为完成，失败状态
     */
    @ExcludeFromJacocoGeneratedReport
    public static void updateTaskExceptionFinished(Long taskPkid, int currentRetryTimes, String reason) {
        // 更新导入任务状态为异常
        TaskInfo info = new TaskInfo();
        info.setId(taskPkid);
        info.setLastretrytime(new Date());
        info.setRetrynum(currentRetryTimes);
        // A failure closes the task in one write: schedulestatus "started", status TERMINATED,
        // result FAIL and the reason in intreason, together with the retry time and count.
        info.setSchedulestatus("started");
        info.setStatus(TaskState.TERMINATED);
        info.setResult(TaskResult.FAIL);
        info.setIntreason(reason);
        TaskInfoHelper.doUpdate(info);
    }

    /**
     * 更新性能日志
     */
    @ExcludeFromJacocoGeneratedReport
    public static void updateTaskPerformance(Long taskPkid, String performance) {
        TaskInfo info = new TaskInfo();
        info.setId(taskPkid);
        info.setModifytime(new Date());
        info.setPerformancelog(performance);
        TaskInfoHelper.doUpdate(info);
    }

    /**
     * 调用导入服务恢复任务
     */
    @ExcludeFromJacocoGeneratedReport
    public static Result invokeImportRecoveryTaskService(String routeAppId, long id) {
        // Calls recoveryTask on IImportService in kd.hr.impt.servicehelper of the app named by
        // routeAppId, passing the task id; the reply is cast to Result, so any other return type
        // throws ClassCastException.
        Result result = (Result)DispatchServiceHelper.invokeService("kd.hr.impt.servicehelper", routeAppId, "IImportService",
            "recoveryTask", new Object[] {id});
        return result;
    }
    /**
     * 调用导出服务恢复任务
     */
    @ExcludeFromJacocoGeneratedReport
    public static Result invokeExportRecoveryTaskService(String routeAppId, long id) {
        // Same dispatch as the import case, but to IExportService in kd.hr.expt.servicehelper.
        Result result = (Result)DispatchServiceHelper.invokeService("kd.hr.expt.servicehelper", routeAppId, "IExportService",
            "recoveryTask", new Object[] {id});
        return result;
    }


}
