/*
 * Stores task information records in the hies_taskinfo entity and opens their history list.
 * doInsert gives each record a daily serial number from genSerialNo, builds the oprpage page info
 * from the entity and app ids, copies the remaining non-null bean properties with mapTranDyn, and
 * saves. doUpdate copies the same way, and when no primary key is given it finds one through
 * getFid by taskid. Serial numbers come from one counter in the shared cache, guarded by local
 * read and write locks and a distributed lock.
 */
package kd.hr.hies.business.taskinfo;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRAssert;
import kd.hr.hbp.common.util.time.CostTimeHelper;
import kd.hr.hies.business.HiesRedisKey;
import kd.hr.hies.common.bo.MetaMenuBO;
import kd.hr.hies.common.dto.TaskInfo;
import kd.hr.hies.common.util.MetaMenuUtil;

import org.apache.commons.beanutils.BeanMap;

/**
 * hies额外服务项：任务信息
 */
public class HIESDiaeTaskInfoService implements IHIESDiaeTaskInfoService {

    private static final Log LOGGER = LogFactory.getLog(HIESDiaeTaskInfoService.class);

    /**
     * Every query, empty object and save in this service goes through this helper bound to
     * hies_taskinfo.
     */
    private final HRBaseServiceHelper dbService = HRBaseServiceHelper.create("hies_taskinfo");

    /**
     * Static and distributed, so every instance and node shares the one serial counter stored
     * under taskNoRedisKey.
     */
    private static final DistributeSessionlessCache REDIS_CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache();

    /**
     * These locks belong to each instance and only order the threads of one service object; other
     * nodes are held back by the distributed lock taken in genSerialNo.
     */
    private final ReentrantReadWriteLock cacheLock = new ReentrantReadWriteLock();

    private final ReentrantReadWriteLock.ReadLock readLock = cacheLock.readLock();

    private final ReentrantReadWriteLock.WriteLock writeLock = cacheLock.writeLock();

    /**
     * 任务编号，计数器key，日切清零
     */
    private final String taskNoRedisKey = HiesRedisKey.TASK_NUMBER.getValue();

    /**
     * 任务编号，分布式lock redis key
     */
    private final String taskNoRedisLockKey = HiesRedisKey.TASK_NUMBER_LOCK.getValue();

    private static MainEntityType entityType = MetadataServiceHelper.getDataEntityType("hies_taskinfo");


    @Override
    public boolean doUpdate(TaskInfo taskInfo) {
        // HRAssert rejects a null task before any mapping happens.
        HRAssert.notNull(taskInfo, "param[taskInfo] cannot be empty");
        CostTimeHelper costTimeHelper = CostTimeHelper.create();

        Long pkId = taskInfo.getId();
        DynamicObject dynamicObject = this.dbService.generateEmptyDynamicObject();

        BeanMap beanMap = new BeanMap(taskInfo);

        mapTranDyn(dynamicObject, beanMap);
        // Without a primary key, taskid is required, and the id is loaded from the row with that
        // taskid; getFid fails if no such row exists.
        if (pkId == null) {
            String taskId = taskInfo.getTaskid();
            HRAssert.notBlank(taskId, "paramObject[taskInfo] field[taskid] must be not empty");
            dynamicObject.set("id", getFid(taskId));
        }
        SaveServiceHelper.update(dynamicObject);

        // true is returned after every run that throws nothing.
        costTimeHelper.logCost("HIESDiaeTaskInfoService#doUpdate");

        return true;
    }

    /**
     * 插入数据
     *
     * @param taskInfo 联调信息
     */
    @Override
    public long doInsert(TaskInfo taskInfo) {
        CostTimeHelper costTimeHelper = CostTimeHelper.create();

        // The serial number is set on the bean first so that mapTranDyn copies it into the new
        // row.
        taskInfo.setSerialno(genSerialNo());

        DynamicObject dynamicObject = this.dbService.generateEmptyDynamicObject();

        String entityId = taskInfo.getEntityid();
        LOGGER.info("entityId:{} appId:{} serviceAppId:{}", entityId, taskInfo.getAppid(), taskInfo.getServiceAppId());
        // oprpage is built only when an entity id is given: from the app id through MetaMenuUtil
        // if there is one, or else as JSON of a MetaMenuBO holding just the form and service app
        // ids.
        if (StringUtils.isNotBlank(entityId)) {
            String appId = taskInfo.getAppid();
            if (StringUtils.isNotBlank(appId)) {
                dynamicObject.set("oprpage", MetaMenuUtil.warpOprPageInfo(appId, entityId, taskInfo.getServiceAppId()));
                String businessField = MetaMenuUtil.getBusinessField(appId);

                if (StringUtils.isNotBlank(businessField)) {
                    dynamicObject.set("businessfield", businessField);
                } else {
                    LOGGER.warn("page appId:{} businessfield is null", appId);
                }
                dynamicObject.set("app", MetaMenuUtil.getAppId(appId));
            } else {

                MetaMenuBO metaMenuBO = new MetaMenuBO();
                metaMenuBO.setFormId(entityId);
                metaMenuBO.setServiceAppId(taskInfo.getServiceAppId());
                dynamicObject.set("oprpage", SerializationUtils.toJsonString(metaMenuBO));
                LOGGER.warn("page entityId:{} appId is null", entityId);
            }
        }
        // These values go into oprpage only, so they are cleared to keep mapTranDyn
        // from copying them as fields.
        taskInfo.setEntityid(null);
        taskInfo.setAppid(null);
        taskInfo.setServiceAppId(null);

        BeanMap beanMap = new BeanMap(taskInfo);

        mapTranDyn(dynamicObject, beanMap);

        // The saved object holds the generated primary key, and its boxed Long is unboxed for the
        // return value.
        DynamicObject dynObj = (DynamicObject) this.dbService.saveOne(dynamicObject);

        costTimeHelper.logCost("HIESDiaeTaskInfoService#doInsert");

        return (long) dynObj.get("id");
    }

    /**
     * Returns the next number from the shared counter, resetting it first to today's base when it
     * holds an earlier day's value. The base is the day's date digits followed by "00000", so the
     * first serial of a day is base plus one. Each check is repeated under the read lock, the
     * write lock and the distributed lock, so only one caller resets the counter.
     */
    @ExcludeFromJacocoGeneratedReport
    private String genSerialNo() {
        String todayStartNumber = DateUtils.dateToString(new Date(), DatePattern.YYYY_MM_DD_PURE).concat("00000");

        String serialNo;
        try {
            this.readLock.lock();
            String redisVal = (String) REDIS_CACHE.get(taskNoRedisKey);
            // The check compares strings, so a stored value that sorts below today's base counts
            // as stale.
            if (redisVal == null || todayStartNumber.compareTo(redisVal) > 0) {
                try {
                    // A held read lock can't be upgraded, so it is released before the write lock
                    // is taken, and the value is then read again.
                    this.readLock.unlock();
                    this.writeLock.lock();
                    redisVal = (String) REDIS_CACHE.get(taskNoRedisKey);
                    if (redisVal == null || todayStartNumber.compareTo(redisVal) > 0) {
                        try (DLock lock = DLock.create(taskNoRedisLockKey)) {
                            lock.lock();
                            String lockedVal = (String) REDIS_CACHE.get(taskNoRedisKey);
                            if (lockedVal == null || todayStartNumber.compareTo(lockedVal) > 0) {
                                REDIS_CACHE.put(taskNoRedisKey, todayStartNumber);
                            }
                        }
                    }
                    serialNo = String.valueOf(REDIS_CACHE.inc(taskNoRedisKey));
                } finally {
                    // Taking the read lock before releasing the write lock downgrades without a
                    // gap and leaves the read lock held for the outer finally to release.
                    this.readLock.lock();
                    this.writeLock.unlock();
                }
            } else {
                serialNo = String.valueOf(REDIS_CACHE.inc(taskNoRedisKey));
            }
        } finally {
            this.readLock.unlock();
        }
        return serialNo;
    }


    /**
     * Copies each bean property onto the same-named field of the dynamic object, skipping the
     * "class" entry that BeanMap exposes for getClass(). Null values are skipped, so fields left
     * unset on the bean keep the object's existing values.
     */
    private static void mapTranDyn(DynamicObject targetDyn, BeanMap sourceBeanMap) {
        HRAssert.notNull(targetDyn, "param[targetDyn] cannot be empty");
        HRAssert.notNull(sourceBeanMap, "param[sourceBeanMap] cannot be empty");
        for (Object o2 : sourceBeanMap.entrySet()) {
            Map.Entry entry = (Map.Entry) o2;
            if ("class".equals(entry.getKey())) {
                continue;
            }
            Object value = entry.getValue();
            if (value != null) {
                targetDyn.set(String.valueOf(entry.getKey()), value);
            }
        }
    }

    /**
     * 保存修改时而获取fid
     *
     * @param taskId 任务id，
     */
    @ExcludeFromJacocoGeneratedReport
    private Long getFid(String taskId) {
        // Only the id column is queried; HRAssert fails with the taskid in its message when no row
        // matches.
        DynamicObject resultDyn =
                this.dbService.queryOriginalOne("id", new QFilter[]{new QFilter("taskid", "=", taskId)});

        HRAssert.notNull(resultDyn,
                String.format("query result is null, please check param[taskid=%s] is correct", taskId));

        return resultDyn.getLong("id");
    }

    /**
     * Opens the hies_taskinfo list in a new main tab, filtered by operation type, and passes the
     * form the caller's parent view works on as oprFormId.
     */
    @Override
    public void showHistory(IFormView view, String oprType) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hies_taskinfo");
        showParameter.setFormId("bos_list");
        showParameter.setLookUp(false);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("oprtype", oprType);
        showParameter.setCustomParam("isHyperlink4Oprtype", Boolean.FALSE);
        // The caller's custom parameters are copied after oprtype and isHyperlink4Oprtype are set,
        // so same-named entries from the caller replace them; checkRightAppId is set afterwards
        // and always keeps this value.
        showParameter.getCustomParams().putAll(view.getFormShowParameter().getCustomParams());
        showParameter.setCustomParam("checkRightAppId", "15NPDX/GJFOO");

        IFormView parentView = view.getParentView();
        String queryEntityId = null;
        String billFormId;
        // For a list parent, the form's entity type is used, unless the list model is built on a
        // query entity, in which case that query's main entity name is used instead.
        if (parentView instanceof ListView) {
            IListView listview = (IListView) parentView;
            FormConfig config = FormMetadataCache.getFormConfig(listview.getBillFormId());
            billFormId = config.getEntityTypeId();
            if ("list".equalsIgnoreCase(config.getModelType())) {
                EntityType mainType = EntityMetadataCache.getDataEntityType(billFormId);
                if (mainType instanceof QueryEntityType) {
                    QueryEntityType queryType = (QueryEntityType) mainType;
                    billFormId = queryType.getMainEntityType().getName();
                    queryEntityId = ((ListView) parentView).getEntityTypeId();
                }
            }
        } else {
            // For any other parent, its own entity id is used.
            billFormId = parentView.getEntityId();
        }
        showParameter.setCustomParam("oprFormId", billFormId);
        view.showForm(showParameter);
    }
}
