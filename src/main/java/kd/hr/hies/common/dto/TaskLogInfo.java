/*
 * Carries only a task's id, batch number and four log texts (performance, system error, data
 * validation, plugin/interface return). It is a narrower serializable view than TaskInfo, which
 * holds the same six fields under the same names. Every field is a plain string with no
 * conversion, so getters return exactly what was set, and null by default.
 */
package kd.hr.hies.common.dto;

import java.io.Serializable;

public class TaskLogInfo implements Serializable {


    /**
     * Its own serialization id, distinct from the other task DTOs; changing it stops older
     * serialized copies from deserializing.
     */
    private static final long serialVersionUID = -8188058140097086408L;

    //------------页面信息--------------
    //任务id
    private String taskid;

    //批次号
    private String serialno;

    //性能日志
    private String performancelog;
    //系统异常日志
    private String systemerrlog;
    //数据校验错误日志
    private String datavalidlog;
    //插件/接口返回日志
    private String pluginrunlog;

    public String getTaskid() {
        return taskid;
    }

    public void setTaskid(String taskid) {
        this.taskid = taskid;
    }

    public String getSerialno() {
        return serialno;
    }

    public void setSerialno(String serialno) {
        this.serialno = serialno;
    }

    public String getPerformancelog() {
        return performancelog;
    }

    public void setPerformancelog(String performancelog) {
        this.performancelog = performancelog;
    }

    public String getSystemerrlog() {
        return systemerrlog;
    }

    public void setSystemerrlog(String systemerrlog) {
        this.systemerrlog = systemerrlog;
    }

    public String getDatavalidlog() {
        return datavalidlog;
    }

    public void setDatavalidlog(String datavalidlog) {
        this.datavalidlog = datavalidlog;
    }

    public String getPluginrunlog() {
        return pluginrunlog;
    }

    public void setPluginrunlog(String pluginrunlog) {
        this.pluginrunlog = pluginrunlog;
    }
}
