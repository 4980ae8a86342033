/*
 * Carries a task's id, batch number, four file URLs and outcome, a result-only slice of the fields
 * TaskInfo holds under the same names. The result is stored as a TaskResult but read back as its
 * value text, so a set SUCCESS reads as "success" and an unset result as null. The other fields
 * are plain strings returned as set.
 */
package kd.hr.hies.common.dto;

import java.io.Serializable;

import kd.hr.hies.common.enu.TaskResult;

public class TaskResultInfo  implements Serializable {
    private static final long serialVersionUID = -6888058140097086408L;

    //------------页面信息--------------
    //任务id
    private String taskid;

    //批次号
    private String serialno;
    //上传文件
    private String uploadfileurl;
    //全部数据文件
    private String alldatafileurl;
    //错误数据文件
    private String errdatafileurl;
    //下载文件
    private String downloadfileurl;
    //结果
    private TaskResult result;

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

    public String getUploadfileurl() {
        return uploadfileurl;
    }

    public void setUploadfileurl(String uploadfileurl) {
        this.uploadfileurl = uploadfileurl;
    }

    public String getAlldatafileurl() {
        return alldatafileurl;
    }

    public void setAlldatafileurl(String alldatafileurl) {
        this.alldatafileurl = alldatafileurl;
    }

    public String getErrdatafileurl() {
        return errdatafileurl;
    }

    public void setErrdatafileurl(String errdatafileurl) {
        this.errdatafileurl = errdatafileurl;
    }

    public String getDownloadfileurl() {
        return downloadfileurl;
    }

    public void setDownloadfileurl(String downloadfileurl) {
        this.downloadfileurl = downloadfileurl;
    }

    /**
     * The String return does not match setResult's enum parameter. Convert with
     * TaskResult.tranEnum before copying between objects; it gives null for unknown text.
     */
    public String getResult() {
        return result == null ? null : result.getValue();
    }

    public void setResult(TaskResult result) {
        this.result = result;
    }
}
