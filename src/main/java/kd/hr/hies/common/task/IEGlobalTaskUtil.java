/*
 * Starts a tracked background task and records its progress. createNewGlobalTask dispatches a
 * realtime job that runs BlankPlatFormTask and seeds a RUNNING TaskInfo at progress 0 in the
 * "hies" cache under the task's "ball" key. It then registers the task with TaskClientProxy and
 * starts an IEBackgroundTaskSubscriber that polls that key. Worker code calls feedbackProgress
 * with the same taskPKId and importType, so both sides build the same cache key.
 */
package kd.hr.hies.common.task;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.util.MethodUtil;

/**
 * 进度条实现帮助类
 *
 */
@ExcludeFromJacocoGeneratedReport
public class IEGlobalTaskUtil {

	/**
	 * 创建全局任务
	 * 
	 * @param importType 类型
	 * @param view 进度条父视图
	 * @param taskPkid 任务主键
	 * @param des 任务描述
	 * @param clickClassName 点击回调插件
	 * @param closeCallBack 关闭回调方法
	 * @return 任务id
	 */
	public static String createNewGlobalTask(String importType, IFormView view, String taskPkid, String des, String clickClassName,
			String closeCallBack) {
		JobFormInfo jobFormInfo = IEGlobalTaskUtil.createJobFormInfo(view, des, clickClassName, closeCallBack);
		String taskId  = JobClient.dispatch(jobFormInfo.getJobInfo());
		TaskInfo taskInfo = new TaskInfo();
		taskInfo.setId(taskId);
		// The business task key is stored as JSON under "taskPkId" in the TaskInfo data field.
		Map<String, Object> data = Maps.newHashMapWithExpectedSize(6);
		data.put("taskPkId", taskPkid);
		taskInfo.setData(SerializationUtils.toJsonString(data));
		taskInfo.setProgress(0);
		taskInfo.setStatus("RUNNING");
		taskInfo.setDesc(des);
		// 写入缓存
		String key =  MethodUtil.getTaskCachePath(taskPkid,importType,"ball");
		IHRAppCache appCache = HRAppCache.get("hies");
		// Written before the subscriber starts, so its first poll finds the entry instead of
		// reporting a status-fetch failure.
		appCache.put(key,taskInfo);
		// 添加排程任务
		TaskClientProxy.addTask(jobFormInfo, taskInfo, null);
		// 增加监控进度和超时处理的线程
		IEBackgroundTaskSubscriber subscriber = new IEBackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId, taskPkid, importType);
		// The monitor runs once on the pool, and this method returns the task id without waiting
		// for it.
		ThreadPools.executeOnce("task-hrbackground-monitor", subscriber); 
		return taskId;
	}

	/**
	 * 反馈进度到缓存
	 * 
	 * @param taskPKId 任务主键
	 * @param progress 进度
	 * @param importType 类型
	 */
	public static void feedbackProgress(String taskPKId, int progress, String importType) {
		String key = MethodUtil.getTaskCachePath(taskPKId,importType,"ball");
		IHRAppCache appCache = HRAppCache.get("hies");
		TaskInfo taskInfo = appCache.get(key,TaskInfo.class);
		// Does nothing when no entry exists for the key, for example before createNewGlobalTask
		// has written one.
		if (taskInfo == null) {
			return;
		}
		// 进度到100认为结束
		if (progress >= 100) {
			// Progress 100 or more marks the task COMPLETED; 99 keeps whatever status is cached.
			taskInfo.setStatus("COMPLETED");
		}
		taskInfo.setProgress(progress);
		// 更新时间戳
		taskInfo.setRunTime(System.currentTimeMillis());
		// runTime is refreshed on every call, but the subscriber leaves it out of its comparison,
		// so a call with unchanged progress does not restart its stall timer.
		appCache.put(key, taskInfo);
	}

	private static JobFormInfo createJobFormInfo(IFormView view, String des, String clickClassName,
			String closeCallBack) {
		JobInfo jobInfo = new JobInfo();
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setName(des);
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		jobInfo.setAppId("hies");
		jobInfo.setTaskClassname(BlankPlatFormTask.class.getName());
		Map params = Maps.newHashMap();
		jobInfo.setParams(params);

		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		// Parent and root page ids come from the view's show parameter, so the close callback
		// later targets the view's parent, not the view itself.
		jobFormInfo.setParentPageId(view.getFormShowParameter().getParentPageId());
		jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
		jobFormInfo.setParams(params);
		jobFormInfo.setClickClassName(clickClassName);
		jobFormInfo.getParams().putAll(view.getFormShowParameter().getCustomParams());

		jobFormInfo.setCanBackground(true);
		// The callback is attached with action id "background_actionid" only when a method name is
		// given; otherwise none is set.
		if (StringUtils.isNotEmpty(closeCallBack)) {
			CloseCallBack closeBack = new CloseCallBack(closeCallBack, "background_actionid");
			jobFormInfo.setCloseCallBack(closeBack);
		}
		return jobFormInfo;
	}
}
