/*
 * Keeps task records for import and export features through one shared task-info service chosen
 * once in the static initializer, and turns two millisecond timestamps into a readable
 * elapsed-time text. doInsert, doUpdate and showHistory forward straight to that shared service,
 * so they rely on the static block having run, which class initialization ensures.
 * costTimeIgnoreMs trims both timestamps to whole seconds and passes the gap to formatTime2, which
 * splits it with the ss and mi constants.
 */
package kd.hr.hies.business;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.hr.hies.business.taskinfo.HIESDiaeTaskInfoService;
import kd.hr.hies.business.taskinfo.IHIESDiaeTaskInfoService;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.dto.TaskInfo;
import kd.hr.hies.servicehelper.ServiceFactory;

/**
 * @Description 功能点任务信息帮助类
 */
public class TaskInfoHelper {

    private static IHIESDiaeTaskInfoService service;

    /**
     * 计算相差时间格式化的常用数
     */
    static int ss = 1000;
    /**
     * mi and hh are built from ss, so they hold 60000 and 3600000 milliseconds.
     */
    static int mi = ss * 60;
    static int hh = mi * 60;
    @SuppressWarnings("unused")
    static int dd = hh * 24;

    public TaskInfoHelper() {
    }

    static {
        boolean isMService = false;
        // With the flag as written, the service is the local HIESDiaeTaskInfoService instance.
        if (isMService) {
            service = ServiceFactory.getService(IHIESDiaeTaskInfoService.class);
        } else {
            service = new HIESDiaeTaskInfoService();
        }
    }

    public static boolean doUpdate(TaskInfo taskInfo) {
        return service.doUpdate(taskInfo);
    }

    public static long doInsert(TaskInfo taskInfo) {
        return service.doInsert(taskInfo);
    }
    /**
     * 计算耗时，忽略毫秒部分
     */
    public static String costTimeIgnoreMs(Long endTime, Long startTime) {
        String endTimeStr = String.valueOf(endTime);
        // Replacing the last three digits with "000" floors a non-negative value to whole seconds,
        // e.g. 65432 becomes 65000; a value of fewer than three digits makes substring throw.
        String endTimeStr2 = endTimeStr.substring(0, endTimeStr.length() - 3) + "000";
        String startTimeStr = String.valueOf(startTime);
        String startTimeStr2 = startTimeStr.substring(0, startTimeStr.length() - 3) + "000";
        boolean ms =endTimeStr2.equals(startTimeStr2);
        if (ms) {
            return ResManager.loadKDString("少于1秒", HiesCommonRes.TaskInfoHelper_8.resId(),
                    "hrmp-hies-common",  new Object[0]);
        }
        // Example: end 65432 and start 2100 give 65000 - 2000 = 63000, which formatTime2 renders
        // as "1分3秒".
        return formatTime2(Long.parseLong(endTimeStr2) - Long.parseLong(startTimeStr2));
    }
    private static String formatTime2(Long ms) {
        // Hours are not split out, so 3720000 ms gives 62 minutes; a zero part is left out, and a
        // negative gap yields an empty string.
        long minute = ms / mi;
        long second = (ms - minute * mi) / ss;
        StringBuilder sb = new StringBuilder();
        if (minute > 0) {
            sb.append(minute).append(ResManager.loadKDString("分", HiesCommonRes.TaskInfoHelper_5.resId(), "hrmp-hies-common", new Object[0]));
        }
        if(second>0){
            sb.append(second).append(ResManager.loadKDString("秒", HiesCommonRes.TaskInfoHelper_6.resId(), "hrmp-hies-common", new Object[0]));
        }
        return sb.toString();
    }


    /**
     * 查看ToolBar点击列表
     */
    public static void showHistory(IFormView view, String oprType) {
        service.showHistory(view, oprType);
    }
}
