/*
 * Looks up menu, application and business-cloud information from platform metadata for HR import
 * pages. Menu rows are read by direct SQL on the meta database into MetaMenuBO objects, and
 * warpOprPageInfo serialises one of them to JSON. Application lookups go through the app metadata
 * cache. queryHbssBizCloudId then maps an app's business cloud to a record in the hbss_cloud
 * entity. The entity-number helpers climb the parent chain of entity metadata so that a form's
 * inherited entities are included. Most lookups log failures and return an empty string instead of
 * throwing.
 */
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hies.common.bo.MetaMenuBO;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class MetaMenuUtil {
    private static final Log LOGGER = LogFactory.getLog(kd.hr.hies.common.util.MetaMenuUtil.class);

    /**
     * Service helper bound to the hbss_cloud entity. queryHbssBizCloudId uses it to find the
     * record linked to a business cloud.
     */
    private static final HRBaseServiceHelper cloudDbHelper = HRBaseServiceHelper.create("hbss_cloud");

    @ExcludeFromJacocoGeneratedReport
    public static MetaMenuBO getMetaMenuBO(String appId, String formId) {
        // The LEFT JOINs keep a menu row even when no form or entity design matches, in which case
        // bizAppId is null.
        String sql = "SELECT c.fbizappid bizAppId, a.fid menuId from T_META_MENURUNTIME a LEFT JOIN t_meta_formdesign b on a.fformid = b.fnumber LEFT JOIN t_meta_entitydesign c ON b.fentityid = c.fid where 1=1 AND a.fappid = ? AND a.fformid = ? ";
        return (MetaMenuBO)HRDBUtil.query(DBRoute.meta, sql, new Object[] {appId, formId}, (resultSet) -> {
            // Only the first matching menu row is used. With no match, the returned object carries
            // just formId and appId.
            if (resultSet.next()) {
                MetaMenuBO metaMenuBO = new MetaMenuBO();
                metaMenuBO.setBizAppId(resultSet.getString("bizAppId"));
                metaMenuBO.setMenuItemId(resultSet.getString("menuId"));
                metaMenuBO.setFormId(formId);
                metaMenuBO.setAppId(appId);
                return metaMenuBO;
            } else {
                MetaMenuBO metaMenuBO = new MetaMenuBO();
                metaMenuBO.setFormId(formId);
                metaMenuBO.setAppId(appId);
                return metaMenuBO;
            }
        });
    }

    @ExcludeFromJacocoGeneratedReport
    public static List<MetaMenuBO> getMetaMenuBOs(String formId) {
        String sql = "SELECT c.fbizappid bizAppId, a.fid menuId, a.fappid appId from T_META_MENURUNTIME a LEFT JOIN t_meta_formdesign b on a.fformid = b.fnumber LEFT JOIN t_meta_entitydesign c ON b.fentityid = c.fid where 1=1 AND a.fformid = ? ";
        List<MetaMenuBO> metaMenuBOs = new ArrayList(2);
        // The callback fills the outer list and returns null, so the result comes from
        // metaMenuBOs. If no rows match, the list is empty.
        HRDBUtil.query(DBRoute.meta, sql, new Object[] {formId}, (resultSet) -> {
            while(resultSet.next()) {
                MetaMenuBO metaMenuBO = new MetaMenuBO();
                metaMenuBO.setBizAppId(resultSet.getString("bizAppId"));
                metaMenuBO.setMenuItemId(resultSet.getString("menuId"));
                metaMenuBO.setFormId(formId);
                metaMenuBO.setAppId(resultSet.getString("appId"));
                metaMenuBOs.add(metaMenuBO);
            }

            return null;
        });
        return metaMenuBOs;
    }

    @ExcludeFromJacocoGeneratedReport
    public static String warpOprPageInfo(String appId, String formId, String serviceAppId) {
        MetaMenuBO metaMenuBO = getMetaMenuBO(appId, formId);
        // Attaches the serving app id before the object is serialised to JSON.
        metaMenuBO.setServiceAppId(serviceAppId);
        return metaMenuBO == null ? "" : SerializationUtils.toJsonString(metaMenuBO);
    }

    @ExcludeFromJacocoGeneratedReport
    public static String getBusinessField(String appNumber) {
        try {
            AppInfo appInfo = AppMetadataCache.getAppInfoByNumber(appNumber);
            // Resolves the app number to its id and then to the hbss_cloud record id. An unknown
            // app gives "" without querying further.
            return !ObjectUtils.isNotEmpty(appInfo) ? "" : queryHbssBizCloudId(appInfo.getId());
        } catch (Exception e) {
            LOGGER.warn("getBusinessField is err,errMsg:{}", e.getMessage(), e);
            return "";
        }
    }

    @ExcludeFromJacocoGeneratedReport
    public static String getAppId(String appNumber) {
        try {
            AppInfo appInfo = AppMetadataCache.getAppInfoByNumber(appNumber);
            return ObjectUtils.isNotEmpty(appInfo) ? appInfo.getId() : "";
        } catch (Exception e) {
            LOGGER.warn("getAppId is err,errMsg:{}", e.getMessage(), e);
            return "";
        }
    }

    @ExcludeFromJacocoGeneratedReport
    public static String getAppName(String appNumber) {
        try {
            AppInfo appInfo = AppMetadataCache.getAppInfoByNumber(appNumber);
            // Returns the name in the current locale, or "" when the app is not found or the
            // lookup throws.
            return ObjectUtils.isNotEmpty(appInfo) ? appInfo.getName().getLocaleValue() : "";
        } catch (Exception e) {
            LOGGER.warn("getAppName is err,errMsg:{}", e.getMessage(), e);
            return "";
        }
    }

    @ExcludeFromJacocoGeneratedReport
    public static String getBizCloudName(String appNumber) {
        try {
            String appId = getAppId(appNumber);
            // A blank app id short-circuits to "" before the business-cloud service is called.
            if (!StringUtils.isNotBlank(appId)) {
                return "";
            } else {
                DynamicObject bizCloudDyn = BizCloudServiceHelp.getBizCloudByAppID(appId);
                if (!ObjectUtils.isNotEmpty(bizCloudDyn)) {
                    return "";
                } else {
                    OrmLocaleValue bizCloudName = (OrmLocaleValue)bizCloudDyn.get("name");
                    return bizCloudName.getLocaleValue();
                }
            }
        } catch (Exception e) {
            LOGGER.warn("getBizCloudName is err,errMsg:{}", e.getMessage(), e);
            return "";
        }
    }

    @ExcludeFromJacocoGeneratedReport
    public static String queryHbssBizCloudId(String appId) {
        try {
            // Works in three steps: app id to business cloud, business cloud id to the hbss_cloud
            // record whose cloud field matches, then that record's id. Any empty step logs a
            // warning and yields "", and any exception is logged and also yields "".
            DynamicObject bizCloudDyn = BizCloudServiceHelp.getBizCloudByAppID(appId);
            String bizCloudId = bizCloudDyn.getString("id");
            if (StringUtils.isBlank(bizCloudId)) {
                LOGGER.warn("table[t_meta_bizapp] fid={} is not data", appId);
                return "";
            } else {
                DynamicObject dynamicObject = cloudDbHelper.queryOriginalOne("id", new QFilter("cloud", "=", bizCloudId));
                if (!Objects.nonNull(dynamicObject)) {
                    return "";
                } else {
                    String businessFieldId = dynamicObject.getString("id");
                    if (!StringUtils.isBlank(businessFieldId)) {
                        return businessFieldId;
                    } else {
                        LOGGER.warn("table[t_hbss_cloud] fcloudid={} is not data", bizCloudId);
                        return "";
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("queryHbssBizCloudId is err,errMsg:{}", e.getMessage(), e);
            return "";
        }
    }

    public static String getModelType(String entityNumber) {
        // Returns null, not "", when the number has no form. Otherwise it reads the entity
        // metadata stored under that form id.
        String queryFormId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
        if (StringUtils.isEmpty(queryFormId)) {
            return null;
        } else {
            EntityMetadata entityMeta = (EntityMetadata)MetadataDao.readMeta(queryFormId, MetaCategory.Entity);
            return entityMeta.getModelType();
        }
    }

    @ExcludeFromJacocoGeneratedReport
    public static Set<String> getQueryEntityNumbers(String billFormId) {
        // Collects the entity names joined by a query entity plus its main entity. An unknown form
        // id gives an empty set.
        QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType(billFormId);
        if (ObjectUtils.isEmpty(queryEntityType)) {
            return new HashSet(0);
        } else {
            List<JoinEntity> joinEntitys = queryEntityType.getJoinEntitys();
            Set<String> entityNumbers = (Set)joinEntitys.stream().map(JoinEntity::getEntityName).collect(Collectors.toSet());
            entityNumbers.add(queryEntityType.getMainEntityType().getName());
            return entityNumbers;
        }
    }

    public static Set<String> getAllEntityNumber(Set<String> entityNumbers) {
        // Starts from a copy of the input and adds every ancestor entity key found for each number
        // that resolves to a form id.
        Set<String> result = new HashSet(4);
        result.addAll(entityNumbers);
        Iterator iterator = entityNumbers.iterator();

        // The outer loop runs only once: the inner loop drains the iterator and the method then
        // returns.
        while(true) {
            while(iterator.hasNext()) {
                String entityNumber = (String)iterator.next();
                String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
                if (!StringUtils.isEmpty(entityId)) {
                    getParentEntityNumber(result, entityId);
                }
            }

            return result;
        }
    }

    public static Set<String> getAllEntityNumber(String entityNumber) {
        Set<String> result = new HashSet(4);
        result.add(entityNumber);
        // The given number is always in the result, even when it has no form id and no ancestors
        // are added.
        String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
        if (StringUtils.isEmpty(entityId)) {
            return result;
        } else {
            getParentEntityNumber(result, entityId);
            return result;
        }
    }

    /**
     * Adds the entity's key and recurses on its parent id until readMeta returns null. For C
     * extending B extending A, it adds the keys of C, B and A. The set absorbs any key that is
     * already present.
     */
    private static void getParentEntityNumber(Set<String> result, String entityId) {
        EntityMetadata entityMeta = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
        if (entityMeta != null) {
            result.add(entityMeta.getKey());
            getParentEntityNumber(result, entityMeta.getParentId());
        }

    }
}
