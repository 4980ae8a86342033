/*
 * Scheduled task that resumes waiting import and export tasks, then updates standard template
 * data. For each waiting task it takes serviceAppId from the oprpage JSON, or falls back to
 * ServiceAppId in reqparam. It resolves the routing app through MethodUtil and calls import
 * recovery when oprtype is "import" in any case, and export recovery otherwise. An error on one
 * task is logged and the loop continues. An error in fetching tasks or in updateAll is logged and
 * rethrown.
 */
package kd.hr.hies.business;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.business.upgrade.UpdateTplDataService;
import kd.hr.hies.common.util.MethodUtil;

/** 任务定时调度服务 */
@ExcludeFromJacocoGeneratedReport
public class ScheduleTaskService extends AbstractTask {

  private static Log log = LogFactory.getLog(ScheduleTaskService.class);

  @Override
  public MessageHandler getMessageHandle() {
    // No message handler is supplied for this task.
    return null;
  }

  @Override
  public void execute(final RequestContext context, final Map<String, Object> params)
      throws KDException {
    try {
      final DynamicObjectCollection allWaitingTask = TaskService.getAllWaitingTask();
      for (final DynamicObject item : allWaitingTask) {
        try {
          // The task's primary key is passed to the recovery call so that service can find the
          // task.
          final long id = item.getLong("id");
          log.info("ScheduleTaskService_taskHasDealed.taskPkid=" + id);
          final String oprtype = item.getString("oprtype");
          final String oprpage = item.getString("oprpage");
          // 业务应用ID
          final Map map = JSONObject.parseObject(oprpage, Map.class);
          // A task saved without an entity has no oprpage; its request parameters name the app.
          String serviceAppId = map == null ? null : (String) map.get("serviceAppId");
          if (StringUtils.isEmpty(serviceAppId)) {
            // The fallback key is capitalised "ServiceAppId", unlike the "serviceAppId" key read
            // from oprpage.
            final JSONObject reqparam = JSONObject.parseObject(item.getString("reqparam"));
            serviceAppId = reqparam.getString("ServiceAppId");
          }
          final String routeAppId = MethodUtil.getRouteAppId(serviceAppId);
          log.info("ScheduleTaskService_routeAppId=" + routeAppId);
          // Any other oprtype, including null, is sent to export recovery.
          if ("import".equalsIgnoreCase(oprtype)) {
            TaskService.invokeImportRecoveryTaskService(routeAppId, id);
          } else {
            TaskService.invokeExportRecoveryTaskService(routeAppId, id);
          }
        } catch (final Throwable e) {
          // Catching Throwable per task keeps one failing task from stopping the rest or skipping
          // the template update.
          ScheduleTaskService.log.error("ScheduleTaskService_execute_item exception.", e);
        }
      }

      // 更新还没更新的标准模板数据
      UpdateTplDataService.updateAll();
    } catch (final Throwable e) {
      // Rethrown after logging so the scheduler sees the failure; if fetching the tasks fails, the
      // template update does not run.
      ScheduleTaskService.log.error("ScheduleTaskService_execute exception.", e);
      throw e;
    }
  }
}
