/*
 * Polls the "hies" app cache on a pool thread for a task's progress entry and pushes what it finds
 * to the platform task progress box until the task ends or stalls. run first puts the caller's
 * request context and trace id on the thread, then execute loops. Each round it sleeps out the
 * rest of the interval and reads the "ball" TaskInfo and the "result" map. If either signals the
 * end, it feeds back and stops; otherwise it feeds back only when compareTaskInfo sees a change.
 * lastTaskInfo and lastTime hold the last reported state and when it changed, which drives the
 * stall timeout.
 */
package kd.hr.hies.common.task;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBackWraper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.schedule.form.TaskProgressFormEdit;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.util.MethodUtil;

/**
 * 定时查询任务进度，并反馈给后台任务进度模态框
 *
 */
@ExcludeFromJacocoGeneratedReport
public class IEBackgroundTaskSubscriber implements Runnable {

	private Log log = LogFactory.getLog(IEBackgroundTaskSubscriber.class);

	private RequestContext rc;
	private JobFormInfo jobFormInfo;
	private String taskId;
	private String taskPKId;
	/**
	 * Last reported state and the time it changed; only compareTaskInfo writes them, and execute's
	 * timeout branch reads lastTime.
	 */
	private TaskInfo lastTaskInfo;
	private Date lastTime;
	private String importType;

	public IEBackgroundTaskSubscriber(RequestContext rc, JobFormInfo jobFormInfo, String taskId, String taskPKId,String importType) {
		this.rc = rc;
		this.jobFormInfo = jobFormInfo;
		this.taskId = taskId;
		this.taskPKId = taskPKId;
		this.importType = importType;
	}

	public JobFormInfo getJobFormInfo() {
		return this.jobFormInfo;
	}

	public String getTaskId() {
		return this.taskId;
	}

	/**
	 * Reads the poll interval in seconds from a system property, default 2. Values outside 1 to 10
	 * fall back to 2, so "5" gives 5 while "0" or "15" give 2.
	 */
	public int getCircleInteval() {
		Object circleInteval = System.getProperty("backgroundtask.querytask.inteval", "2");// 默认2秒，配置示例：-Dbackgroundtask.querytask.inteval=2
		if (StringUtils.isBlank(circleInteval)) {
			return 2;
		}
		int inteval = Integer.parseInt(circleInteval.toString());
		// 巡检频度1秒到10秒之间，否则都按2秒的巡检频度来
		return inteval <= 10 && inteval >= 1 ? inteval : 2;
	}

	/**
	 * Copies the caller's request context and trace id before anything else, so the cache,
	 * resource and session calls below run with them. Any throwable from execute is then reported
	 * to the box as a FAILED task.
	 */
	@Override
	public void run() {
		// 复制一份新的请求上下文到当前线程
		RequestContext.copyAndSet(rc);
		// 复制traceId到当前线程
		MethodUtil.syncRequestTraceId(RequestContext.get());
		try {
			// 主要逻辑
			this.execute();
		} catch (Throwable exp) {
			// 异常写入日志
			log.error(exp);
			// 未知异常强行反馈
			TaskInfo taskInfo = new TaskInfo();
			taskInfo.setId(this.getTaskId());
			taskInfo.setStatus("FAILED");
			// Uses the exception message, or the exception's simple class name when the message is
			// blank.
			taskInfo.setDesc(String.format(ResManager.loadKDString("出错：%s", HiesCommonRes.IEBackgroundTaskSubscriber_1.resId(),
					"hrmp-hies-common", new Object[0]), StringUtils.isBlank(exp.getMessage()) ? exp.getClass().getSimpleName() : exp.getMessage()));
			// 写入反馈
			TaskClientProxy.feedbackProgress(this.getJobFormInfo(), taskInfo, null);
		}
	}

	// 定时获取任务进度和状态，并反馈给全局任务排程框
	public void execute() {
		// 超时时长毫秒数
		long timeout_MS = 1000 * getJobFormInfo().getTimeout();
		// 间隔时长毫秒数
		long circleInteval_MS = getCircleInteval() * 1000;
		// 本轮的启动时间，需要设置初始值
		long beginat_MS = System.currentTimeMillis();
		// 轮询状态进度
		while (true) {
			// 线程睡眠，降低系统负荷
			sleep(circleInteval_MS, beginat_MS);
			// 本轮的启动时间
			beginat_MS = System.currentTimeMillis();
			// Built from the same taskPKId, importType and "ball" parts that IEGlobalTaskUtil
			// uses, so both sides hit one cache entry.
			String key = MethodUtil.getTaskCachePath(taskPKId,importType,"ball");
			IHRAppCache appCache = HRAppCache.get("hies");
			// 获得任务的状态和进度
			TaskInfo taskInfo = appCache.get(key,TaskInfo.class);
			// A missing entry becomes a FAILED TaskInfo with a status-fetch message, so the box is
			// told of the failure rather than left waiting.
			if (taskInfo == null) {
				taskInfo = new TaskInfo();
				taskInfo.setId(this.getTaskId());
				taskInfo.setStatus("FAILED");
				taskInfo.setDesc(ResManager.loadKDString("任务状态获取失败。", HiesCommonRes.IEBackgroundTaskSubscriber_2.resId(),
						"hrmp-hies-common", new Object[0]));
			}
			// The result key uses the same importType as the ball key, so an export result ends
			// the loop as well.
			Map<String,Object> result =  appCache.get(MethodUtil.getTaskCachePath(taskPKId,importType,"result"),Map.class);
			// 任务结束则反馈，退出循环
			if (taskInfo.isTaskEnd() || result != null) {
				// 有关闭页面回调的情况
				List<Map<String, Object>> formActions = this.closeCallBack(taskInfo);
				// 写入反馈
				TaskClientProxy.feedbackProgress(this.getJobFormInfo(), taskInfo, formActions);
				// Leaving here ends polling; close-callback actions are built only on this path,
				// so the parent page gets them once.
				break;
			}
			// 有变化则反馈，无变化则判断是否超时
			if (this.compareTaskInfo(taskInfo)) {
				// 有变化则反馈
				TaskClientProxy.feedbackProgress(this.getJobFormInfo(), taskInfo, null);
			} else {
				// 无变化计算是否要超时，超时则主动结束任务
				// 距离更新进度过了多长时间
				long offset_MS = System.currentTimeMillis() - lastTime.getTime();
				// 超过了超时时长，则反馈失败并结束轮询
				if (offset_MS > timeout_MS) {
					// getTimeout is taken as seconds: with 600, the loop gives up once 600000 ms
					// pass since lastTime. The fresh TaskInfo replaces the cached state, so the
					// box shows the stall message instead of old progress.
					taskInfo = new TaskInfo();
					taskInfo.setId(this.getTaskId());
					taskInfo.setStatus("FAILED");
					taskInfo.setDesc(ResManager.loadKDString("异常：任务无法完成，因长时间未有进展。", HiesCommonRes.IEBackgroundTaskSubscriber_3.resId(),
							"hrmp-hies-common", new Object[0]));
					// 写入反馈
					TaskClientProxy.feedbackProgress(this.getJobFormInfo(), taskInfo, null);
					// 记录日志
					log.info("IEBackgroundTaskSubscriber_timeout_MS=" + timeout_MS + ",taskInfo="
							+ JSONObject.toJSONString(taskInfo));
					break;
				}
			}
		}
	}

	// 关闭回调的情况处理，激发父页面的回调事件
	private List<Map<String, Object>> closeCallBack(TaskInfo taskInfo) {
		// 任务不存在，则不必再分析和处理
		if (!TaskClientProxy.isExistTask(this.getTaskId())) {
			// Each early null here and below means the final feedback carries no close actions.
			// That happens when the task is gone, the progress view is still open in the session,
			// no callback is configured, there is no packaged return data, the parent page is
			// missing, or the parent returns no actions.
			return null;
		}
		// 进度页面视图仍存在，无需处理
		String progressPageId = TaskClientProxy.getProgressPageId(this.getTaskId());
		if (StringUtils.isNotBlank(progressPageId) && SessionManager.getCurrent()
				.getViewNoPlugin(progressPageId) != null) {
			return null;
		}
		// 无回调则不必再分析和处理
		if (this.getJobFormInfo().getCloseCallBack() == null) {
			return null;
		}
		// 包装无返回数据，则不必再分析和处理
		Map<String, String> returnData = TaskProgressFormEdit.packageReturnResult(taskInfo);
		if (returnData == null) {
			return null;
		}
		// 父页面不存在，则不必再分析和处理
		FormShowParameter parentViewParameter = SessionManager.getCurrent()
				.getFormShowParameter(this.getJobFormInfo().getParentPageId());
		if (parentViewParameter == null) {
			return null;
		}
		// 父页面存在，包装关闭事件，同时调父页面关闭事件处理，目的返回关闭页面的动作
		CloseCallBackWraper closeCallBackWraper = new CloseCallBackWraper(this.getJobFormInfo().getParentPageId(),
				this.getJobFormInfo().getCloseCallBack(), null, false);
		closeCallBackWraper.setReturnData(returnData);
		// Runs the callback for the parent page id through FormService in the parent view's
		// service app and collects the form actions it returns.
		List<Object> acts = (List<Object>) DispatchServiceHelper.invokeBOSService(parentViewParameter.getServiceAppId(),
				"FormService", "closeCallBack", new Object[] { closeCallBackWraper });
		// 无返回动作，则不必再分析和处理
		if (acts == null) {
			return null;
		}
		// 有返回动作，处理
		Map<String, Object> arg = new HashMap<>();
		arg.put("pageId", this.getJobFormInfo().getParentPageId());
		arg.put("actions", acts);

		List<Object> paras = new ArrayList<Object>();
		paras.add(arg);
		Map<String, Object> sendParentViewAction = new HashMap<>();
		// The actions are wrapped as one sendDynamicFormAction addressed to the parent page id,
		// which the final feedbackProgress call delivers.
		sendParentViewAction.put("a", "sendDynamicFormAction");
		sendParentViewAction.put("p", paras);
		List<Map<String, Object>> list = new ArrayList<>();
		list.add(sendParentViewAction);
		return list;
	}

	// 比较字段变化，也用于初次读取进度时开始计时
	private boolean compareTaskInfo(TaskInfo taskInfo) {
		// 两者都空则不变为false
		if (null == taskInfo && null == lastTaskInfo) {
			return false;
		}
		// 找不到上一个taskInfo，则认为有变化
		if (null == lastTaskInfo) {
			// The first call always lands here because lastTaskInfo starts null, so it returns
			// true and sets lastTime before execute's timeout branch can read it.
			lastTaskInfo = taskInfo;
			lastTime = new Date();
			return true;
		}
		// 找不到新的taskInfo，用空taskInfo冲掉老的
		if (null == taskInfo) {
			lastTaskInfo = null;
			lastTime = new Date();
			return true;
		}
		// 找不到的情况都处理后，但凡有一个字段值不一样，都认为有变化
		boolean equals = StringUtils.equals(taskInfo.getStatus(), lastTaskInfo.getStatus())
				&& StringUtils.equals(taskInfo.getDesc(), lastTaskInfo.getDesc())
				&& StringUtils.equals(taskInfo.getData(), lastTaskInfo.getData())
				&& taskInfo.getProgress() == lastTaskInfo.getProgress();
		// runTime每次都会变化，不参与比较
		if (!equals) {
			// lastTime moves only when status, desc, data or progress differ, so updates that
			// touch only runTime do not reset the stall timer.
			lastTaskInfo = taskInfo;
			lastTime = new Date();
		}
		return !equals;
	}

	// 线程睡眠，用于降低系统负载，实际上就是等待计时
	// 扣除本轮已用时长后再等待
	private void sleep(long circleInteval_MS, long beginat_MS) {
		// 需要等待的时长(毫秒)，等于预设等待时长减去本轮已用时长
		long sleeptime = circleInteval_MS - (System.currentTimeMillis() - beginat_MS);
		// 等待时长大于0则等待，否则本轮不需要等待
		if (sleeptime > 0L) {
			// Example: with a 2000 ms interval and 300 ms already spent since beginat, it sleeps
			// 1700 ms; a round longer than the interval skips the wait.
			try {
				// 设置等待时长
				Thread.sleep(sleeptime);
			} catch (InterruptedException e) {
				// An interrupt is only logged; execute goes on with the next poll.
				log.error(e);
			}
		}
	}

}
