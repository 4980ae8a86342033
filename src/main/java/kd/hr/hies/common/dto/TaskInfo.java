/*
 * Holds one import/export task's record as a mutable, serializable bean. It records who created
 * and last changed the task, what was run (operation type, category, entity kind, template),
 * counts and progress, timing and retry data, the file URLs produced, and several log texts. Most
 * fields come back exactly as set. Six are kept as enums but exposed as strings: each of those
 * setters takes the enum, while the matching getter returns its text, or null when unset. Copying
 * one TaskInfo into another therefore means mapping those strings back to enums first.
 */
package kd.hr.hies.common.dto;

import java.io.Serializable;
import java.util.Date;

import kd.hr.hies.common.enu.EntityType;
import kd.hr.hies.common.enu.ManualIntFlag;
import kd.hr.hies.common.enu.OprCategory;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.enu.TaskResult;
import kd.hr.hies.common.enu.TaskState;

public class TaskInfo implements Serializable {

    /**
     * Fixed serialization id; changing it makes instances serialized before the change fail to
     * deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = -3488058140097086408L;

    //id
    private Long id;

    private Long creator;

    private Date createtime;

    private Long modifier;

    private Date modifytime;

    //任务id
    private String taskid;

    //批次号
    private String serialno;

    //操作页面
    private String oprpage;
    //业务领域
    private Long businessfield;
    //操作类型
    private OprType oprtype;
    //操作品类
    private OprCategory oprcategory;
    //实体
    private EntityType entitytype;

    //模板
    private Long usetpl;
    //文件大小（byte）
    private Long filesize;
    //成功数
    private Integer sucamount;
    //失败数
    private Integer failamount;
    //进度
    private Integer progress;
    //是否人工介入
    private ManualIntFlag manualintflag;
    //负责人
    private Long inttor;
    //介入时间
    private Date inttime;
    //重试原因
    private String intreason;
    //开始时间
    private Date stime;
    //结束时间
    private Date etime;
    //重试次数
    private Integer retrynum;
    //最后重试时间
    private Date lastretrytime;

    //状态
    private TaskState status;

    //调度状态
    private String  schedulestatus;
    //总数
    private Integer totalamount;

    //总耗时
    private Integer totalcost;
    //执行处理机信息
    private String handlemachine;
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
    //性能日志
    private String performancelog;
    //系统异常日志
    private String systemerrlog;
    //数据校验错误日志
    private String datavalidlog;
    //插件/接口返回日志
    private String pluginrunlog;
    //请求参数
    private String reqparam;
    //扩展字段
    private String extparam;
    //实体id
    private String entityid;
    //申请方应用id
    private String appid;
    //服务应用id
    private String serviceAppId;

    /**
     * The id is a boxed Long and stays null on a record that has not been given one.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }

    public String getTaskid() {
        return taskid;
    }

    public void setTaskid(String taskid) {
        this.taskid = taskid;
    }

    /**
     * Unlike status, the scheduling state is a plain string with no enum behind it, so no value
     * check happens on set or get.
     */
    public String getSchedulestatus() {
        return schedulestatus;
    }

    public void setSchedulestatus(String schedulestatus) {
        this.schedulestatus = schedulestatus;
    }

    public String getSerialno() {
        return serialno;
    }

    public void setSerialno(String serialno) {
        this.serialno = serialno;
    }

    public String getOprpage() {
        return oprpage;
    }

    public void setOprpage(String oprpage) {
        this.oprpage = oprpage;
    }

    /**
     * Returns the stored OprType's value text, so IMPORT reads as "import" and EXPORT as "export",
     * or null when no type was set. The return type differs from setOprtype's parameter, so
     * setOprtype(other.getOprtype()) does not compile; wrap it in OprType.tranEnum, which throws
     * on any other text.
     */
    public String getOprtype() {
        return oprtype == null ? null : oprtype.getValue();
    }

    public void setOprtype(OprType oprtype) {
        this.oprtype = oprtype;
    }

    /**
     * Returns the category's value text, e.g. UPDATE_AND_NEW gives "updateandnew", or null.
     * OprCategory.tranEnum maps it back and fails its HRAssert check on unknown text.
     */
    public String getOprcategory() {
        return oprcategory == null ? null : oprcategory.getValue();
    }

    public void setOprcategory(OprCategory oprcategory) {
        this.oprcategory = oprcategory;
    }

    /**
     * Unlike the other enum-backed getters, this one uses the constant's name(), so MEMS reads as
     * "MEMS". EntityType.tranEnum matches on that same name and returns null, not an error, for
     * anything else.
     */
    public String getEntitytype() {
        return entitytype == null ? null : entitytype.name();
    }

    public void setEntitytype(EntityType entitytype) {
        this.entitytype = entitytype;
    }

    public Long getUsetpl() {
        return usetpl;
    }

    public void setUsetpl(Long usetpl) {
        this.usetpl = usetpl;
    }

    /**
     * Stored as a Long, so byte counts beyond Integer's 2147483647 limit still fit.
     */
    public Long getFilesize() {
        return filesize;
    }

    public void setFilesize(Long filesize) {
        this.filesize = filesize;
    }

    /**
     * Counts are boxed Integers, so an unset count reads as null rather than 0, and unboxing it
     * without a check throws NullPointerException.
     */
    public Integer getSucamount() {
        return sucamount;
    }

    public void setSucamount(Integer sucamount) {
        this.sucamount = sucamount;
    }

    public Integer getFailamount() {
        return failamount;
    }

    public void setFailamount(Integer failamount) {
        this.failamount = failamount;
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    /**
     * Returns "1" for Y and "0" for N, or null when the flag was never set. ManualIntFlag offers
     * no reverse lookup, so callers map these strings back themselves.
     */
    public String getManualintflag() {
        return manualintflag == null ? null : manualintflag.getValue();
    }

    public void setManualintflag(ManualIntFlag manualintflag) {
        this.manualintflag = manualintflag;
    }

    public Long getInttor() {
        return inttor;
    }

    public void setInttor(Long inttor) {
        this.inttor = inttor;
    }

    public Date getInttime() {
        return inttime;
    }

    public void setInttime(Date inttime) {
        this.inttime = inttime;
    }

    public Date getStime() {
        return stime;
    }

    public void setStime(Date stime) {
        this.stime = stime;
    }

    public Date getEtime() {
        return etime;
    }

    public void setEtime(Date etime) {
        this.etime = etime;
    }

    /**
     * Returns the TaskState value text, e.g. AFOOT gives "afoot", or null. TaskState.isAfoot,
     * isTerminated and isUninitiated accept this string directly, and a null status makes all
     * three return false.
     */
    public String getStatus() {
        return status == null ? null : status.getValue();
    }

    public void setStatus(TaskState status) {
        this.status = status;
    }

    public Integer getTotalamount() {
        return totalamount;
    }

    public void setTotalamount(Integer totalamount) {
        this.totalamount = totalamount;
    }

    public Integer getTotalcost() {
        return totalcost;
    }

    public void setTotalcost(Integer totalcost) {
        this.totalcost = totalcost;
    }

    public String getHandlemachine() {
        return handlemachine;
    }

    public void setHandlemachine(String handlemachine) {
        this.handlemachine = handlemachine;
    }

    /**
     * The four file URL fields are plain strings; TaskResultInfo carries the same four under the
     * same names.
     */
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
     * Returns "success" or "fail", or null while no result is recorded. TaskResult.tranEnum turns
     * the text back and yields null, rather than throwing, for other text.
     */
    public String getResult() {
        return result == null ? null : result.getValue();
    }

    public void setResult(TaskResult result) {
        this.result = result;
    }

    /**
     * The four log texts here match TaskLogInfo's fields one for one.
     */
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

    public Long getBusinessfield() {
        return businessfield;
    }

    public void setBusinessfield(Long businessfield) {
        this.businessfield = businessfield;
    }

    public String getEntityid() {
        return entityid;
    }

    public void setEntityid(String entityid) {
        this.entityid = entityid;
    }

    public String getReqparam() {
        return reqparam;
    }

    public void setReqparam(String reqparam) {
        this.reqparam = reqparam;
    }

    public String getIntreason() {
        return intreason;
    }

    public void setIntreason(String intreason) {
        this.intreason = intreason;
    }

    public String getExtparam() {
        return extparam;
    }

    public void setExtparam(String extparam) {
        this.extparam = extparam;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    /**
     * Null until first set, so incrementing with retrynum + 1 on a fresh object throws
     * NullPointerException on unboxing.
     */
    public Integer getRetrynum() {
        return retrynum;
    }

    public void setRetrynum(Integer retrynum) {
        this.retrynum = retrynum;
    }

    public Date getLastretrytime() {
        return lastretrytime;
    }

    public void setLastretrytime(Date lastretrytime) {
        this.lastretrytime = lastretrytime;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }
}
