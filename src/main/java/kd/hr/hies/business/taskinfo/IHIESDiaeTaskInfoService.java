package kd.hr.hies.business.taskinfo;

import kd.bos.form.IFormView;
import kd.hr.hies.common.dto.TaskInfo;

/**
 * hies额外服务项：任务信息
 */
public interface IHIESDiaeTaskInfoService {

    /**
     * 更新数据
     *
     * @param taskInfo 联调信息
     */
    boolean doUpdate(TaskInfo taskInfo);

    /**
     * 插入数据
     *
     * @param taskInfo 联调信息
     */
    long doInsert(TaskInfo taskInfo);

    /**
     * Opens the task history list for the given operation type in a new main tab, under the
     * caller's view.
     */
    void showHistory(IFormView view, String oprType);

}
