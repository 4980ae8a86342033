/*
 * Keeps one system-generated full import template per entity number and template type in
 * hies_diaetplconf, and rebuilds it when the entity's form metadata changes. The three-argument
 * getFullTemplate validates its input and hands off to generateFullTemplate. That method looks up
 * the existing template, asks needGenerate whether it is missing or stale, deletes a stale one,
 * creates a new one from buildTemplateInfo through TemplateTreeEntityUtil and re-reads it.
 * Staleness is found by comparing the stored metaversion with a SHA-256 hex digest of the version
 * chain, read from T_META_FORMDESIGN by following parent ids. The other methods load templates, or
 * their related entity ids, by primary key through a shared helper.
 */
package kd.hr.hies.business;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.dto.DiaeTemplateInfo;
import kd.hr.hies.common.enu.BaseInfoFormatEnum;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.TemplateTreeEntityUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 模版维护工具类
 *
 */
@ExcludeFromJacocoGeneratedReport
public class TemplateServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(TemplateServiceHelper.class);
    /**
     * Map key for the version column, shared by getBizAppMap, getBizAppIdMap and both
     * getMetaVersion methods.
     */
    private static final String META_VERSION = "version";
    /**
     * Uppercase hex digits, indexed by nibble value 0 to 15, used by md5Str to render digest
     * bytes.
     */
    protected static char[] hex = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * 获取全量模板，不存在或元数据已变化时重新生成
     */
    public static DynamicObject getFullTemplate(String entityNumber, String uniqueVal, String tplType) {
        // uniqueVal may be blank; buildTemplateInfo then falls back to the entity's number
        // property.
        if (StringUtils.isBlank(entityNumber)
                || StringUtils.isBlank(tplType)) {
            throw new KDBizException("parameter error");
        }

        // May return null, either because generation failed and the exception was swallowed, or
        // because a query entity type has no stored template.
        DynamicObject template = generateFullTemplate(entityNumber, uniqueVal, tplType);
        return template;
    }

    /**
     * @param entityNumber 实体编码
     * @param tplType      实体配置类型
     * @return 已有的全量模板，不存在时为 null
     */
    public static DynamicObject getFullTemplate(String entityNumber, String tplType) {
        // Matches on source full, entity and template type together; deleteFullTemplate uses the
        // same three filters, so it removes exactly what this lookup can find.
        final HRBaseServiceHelper baseDataListHelper = new HRBaseServiceHelper("hies_diaetplconf");
        // 过滤类型为全量
        QFilter fullTplFilter = new QFilter("source", QCP.equals, "full");
        // 主实体条件
        QFilter tplTypeFilter = new QFilter("tmpltype", QCP.equals, tplType);
        QFilter numberFilter = new QFilter("entity", QCP.equals, entityNumber);
        QFilter[] fullTplFilterArray = new QFilter[]{fullTplFilter, numberFilter, tplTypeFilter};
        DynamicObject[] dynamicObjects = baseDataListHelper.loadDynamicObjectArray(fullTplFilterArray);
        if (ArrayUtils.isNotEmpty(dynamicObjects)) {
            // If several rows match, only the first loaded one is returned.
            return dynamicObjects[0];
        }
        return null;
    }

    @ExcludeFromJacocoGeneratedReport
    private static DynamicObject generateFullTemplate(String entityNumber, String uniqueVal, String tplType) {
        // Any exception, including the one thrown below for a failed creation, is logged and
        // turned into a null result.
        try {
            // 已有的全量模板
            DynamicObject fullTemplate = getFullTemplate(entityNumber, tplType);
            // 判断是否需要生成全量模板
            boolean needGenerate = needGenerate(fullTemplate, entityNumber, uniqueVal);
            // Query entity types, and templates whose stored version matches the current digest,
            // are returned as they are.
            if (!needGenerate) {
                // 不需要生成直接返回
                return fullTemplate;
            }
            // The old template is deleted before creation, so if createTemplate fails afterwards
            // no full template remains until the next call.
            if (ObjectUtils.isNotEmpty(fullTemplate)) {
                // 删除老数据
                deleteFullTemplate(entityNumber, tplType);
            }
            LOGGER.info("开始生成全量模板 entityNumber：{} tplType:{}", entityNumber, tplType);
            OperationResult result =
                    TemplateTreeEntityUtil.getInstance().createTemplate(buildTemplateInfo(entityNumber, uniqueVal, tplType));
            if (!result.isSuccess()) {
                LOGGER.error("buildFullTemplate error result:{}", result);
                throw new KDBizException("buildFullTemplate error");
            }
            LOGGER.info("生成全量模板成功 entityNumber：{} tplType:{}", entityNumber, tplType);
            // Re-reads from the database rather than using the operation result, so the caller
            // gets the stored record with its generated id.
            return getFullTemplate(entityNumber, tplType);
        } catch (Exception e) {
            LOGGER.error("TemplateServiceHelper_getCurrentUserTemplate_error", e);
            return null;
        }
    }

    /**
     * Fills a DiaeTemplateInfo for a system-generated full template: metaversion holds the same
     * digest that needGenerate later compares against, the import type is update-and-new, and base
     * data is referenced by number.
     */
    private static DiaeTemplateInfo buildTemplateInfo(String entityNumber, String uniqueVal, String tplType) {
        Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(entityNumber);
        DiaeTemplateInfo diaeTemplateInfo = new DiaeTemplateInfo();
        diaeTemplateInfo.setMetaVersion(getMetaVersion(entityNumber));
        diaeTemplateInfo.setSource("full");
        diaeTemplateInfo.setTplGenMode("sysgen");
        diaeTemplateInfo.setNumber(entityNumber + "_" + DBServiceHelper.genLongIds("tpltreeentryentity", 1)[0]);
        // The name's suffix comes from a second genLongIds call, so it need not equal the suffix
        // used in the number.
        diaeTemplateInfo.setName(String.format(Locale.ROOT, ResManager.loadKDString("全量模板_%s",
                HiesCommonRes.TemplateServiceHelper_0.resId(), "hrmp-hies-common"),
                DBServiceHelper.genLongIds("tpltreeentryentity", 1)[0]));
        diaeTemplateInfo.setTmpltype(tplType);
        diaeTemplateInfo.setEntitytype("SE");
        diaeTemplateInfo.setEntity(entityNumber);
        diaeTemplateInfo.setInstruction("");
        // A blank uniqueVal falls back to the number entry returned by MethodUtil.getBdMainProp,
        // cast to String.
        String entityUniqueVal = StringUtils.isBlank(uniqueVal) ? (String) bdMainProp.get("number") : uniqueVal;
        diaeTemplateInfo.setImporttype("updateandnew");
        diaeTemplateInfo.setBaseinfoformat(BaseInfoFormatEnum.NUMBER.getCode());
        diaeTemplateInfo.setMainentityuniqueval(entityUniqueVal);
        diaeTemplateInfo.setPlugin("");
        diaeTemplateInfo.setAllocationpolicy("0");
        return diaeTemplateInfo;
    }

    /**
     * Never regenerates for a QueryEntityType, always regenerates when no template exists, and
     * otherwise regenerates only when the stored metaversion differs from the freshly computed
     * digest.
     */
    private static boolean needGenerate(DynamicObject fullTemplate, String entityNumber, String uniqueVal) {
        boolean needGenerate = false;
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (mainType instanceof QueryEntityType) {
            return false;
        }
        if (ObjectUtils.isEmpty(fullTemplate)) {
            needGenerate = true;
        } else {
            String dbVersion = fullTemplate.getString("metaversion");
            String metaVersion = getMetaVersion(entityNumber);
            if (!HRStringUtils.equals(metaVersion, dbVersion)) {
                //元数据发生变化 ，删除老模板，生成新模板
                needGenerate = true;
                LOGGER.info("entityNumber:{} 元数据发生变化，将删除当前全量模板，重新生成全量模板", entityNumber);
            }
        }
        return needGenerate;
    }

    /**
     * Reads the form row by number, then walks up the parent chain by id; the joined versions are
     * hashed, so a change to any form in the chain changes the result.
     */
    private static String getMetaVersion(String entityNumber) {
        Map<String, String> bizAppMap = getBizAppMap(entityNumber);
        String parentId = bizAppMap.get("parentid");
        String version = bizAppMap.get(META_VERSION);

        // Joins this form's version with the versions resolved up its parent chain. For example,
        // with version "v3", parent P (version "v2", parent Q) and Q (version "v1", no parent),
        // the result is "v3_v2_v1".
        String metaVersion = version + "_" + getMetaVersion(version, parentId);
        // If hashing throws, the error is logged and the unhashed joined string is returned
        // instead.
        try {
            metaVersion = md5Str(metaVersion);
        } catch (Exception e) {
            LOGGER.error(e);
        }
        return metaVersion;
    }

    /**
     * Hashes the UTF-8 bytes with SHA-256 and returns 64 uppercase hex characters, two for each of
     * the 32 digest bytes.
     */
    public static String md5Str(String sourceStr) throws Exception {
        StringBuilder result = new StringBuilder();
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        // 进行哈希计算
        sha256.update(sourceStr.getBytes(StandardCharsets.UTF_8));
        byte[] bytes = sha256.digest();
        // 将字节数组转换为十六进制字符串
        for (byte b : bytes) {
            // The unsigned shift and mask keep only the high nibble even for negative bytes: for
            // 0xAB (int -85) this index is 0xA and the next line's is 0xB, giving AB.
            result.append(hex[(b >>> 4) & 0x0F]);
            result.append(hex[b & 0x0F]);
        }

        return result.toString();
    }

    @ExcludeFromJacocoGeneratedReport
    private static void deleteFullTemplate(String entityNumber, String tplType) {
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hies_diaetplconf");
        // 过滤类型为全量
        QFilter fullTplFilter = new QFilter("source", QCP.equals, "full");
        // 主实体条件
        QFilter tplTypeFilter = new QFilter("tmpltype", QCP.equals, tplType);
        QFilter numberFilter = new QFilter("entity", QCP.equals, entityNumber);
        QFilter[] fullTplFilterArray = new QFilter[]{fullTplFilter, numberFilter, tplTypeFilter};
        // Loads every matching row and deletes them all by primary key; when nothing matches,
        // nothing is deleted.
        DynamicObject[] dynamicObjects = baseServiceHelper.loadDynamicObjectArray(fullTplFilterArray);
        if (ArrayUtils.isNotEmpty(dynamicObjects)) {
            Object[] pks =
                    Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getPkValue()).toArray();
            baseServiceHelper.delete(pks);
            LOGGER.info("deleteFullTemplate entityNumber:{} TemplateId:{}", entityNumber, pks);
        }
    }

    /**
     * Looks up the row whose FID is id and returns its version followed by those of its ancestors,
     * joined with underscores; the recursion stops only at a row with a blank parent id.
     */
    private static String getMetaVersion(String metaVersion, String id) {
        Map<String, String> bizAppIdMap = getBizAppIdMap(id);
        String parentId = bizAppIdMap.get("parentid");
        String version = bizAppIdMap.get(META_VERSION);
        // A blank parent ends the recursion and returns only this form's version; the caller has
        // already put its own version in front.
        if (StringUtils.isBlank(parentId)) {
            return version;
        }
        return version + "_" + getMetaVersion(version, parentId);
    }

    /**
     * Queries the meta database route; a missing form yields an empty map, so version and parentid
     * then read as null.
     */
    private static Map<String, String> getBizAppMap(String entityNumber) {
        // 查询parentid & version
        String sql = "SELECT FNUMBER,FVERSION,FPARENTID FROM T_META_FORMDESIGN WHERE FNUMBER = ?";
        SqlParameter[] params = {new SqlParameter(":FNUMBER", Types.VARCHAR, entityNumber)};
        ResultSetHandler<Object> callBackHanlder = rs -> {
            Map<String, String> bizUnitMap = new HashMap<>(3);
            try {
                while (rs.next()) {
                    bizUnitMap.put("number", rs.getString(1));
                    bizUnitMap.put(META_VERSION, rs.getString(2));
                    bizUnitMap.put("parentid", rs.getString(3));
                    // Only the first row is used; break stops the loop after it.
                    break;
                }
                return bizUnitMap;
            } catch (SQLException e) {
                // A SQLException is wrapped in a KDException with BosErrorCode.sQL and the
                // original message.
                throw new KDException(e, BosErrorCode.sQL,
                        new Object[]{String.format(Locale.ROOT, "Error:%s", e.getMessage())});
            }
        };
        return (Map<String, String>) DB.query(DBRoute.meta, sql, params, callBackHanlder);
    }

    /**
     * Works like getBizAppMap but matches on FID, and stores the id under the key id instead of
     * number.
     */
    private static Map<String, String> getBizAppIdMap(String id) {
        //查询parentid & version
        String sql = "SELECT FID,FVERSION,FPARENTID FROM T_META_FORMDESIGN WHERE FID = ?";
        SqlParameter[] params = {new SqlParameter(":FNUMBER", Types.VARCHAR, id)};
        ResultSetHandler<Object> callBackHanlder = rs -> {
            Map<String, String> bizUnitMap = new HashMap<>(3);
            try {
                while (rs.next()) {
                    bizUnitMap.put("id", rs.getString(1));
                    bizUnitMap.put(META_VERSION, rs.getString(2));
                    bizUnitMap.put("parentid", rs.getString(3));
                    break;
                }
                return bizUnitMap;
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL,
                        new Object[]{String.format(Locale.ROOT, "Error:%s", e.getMessage())});
            }
        };
        return (Map<String, String>) DB.query(DBRoute.meta, sql, params, callBackHanlder);
    }

    /**
     * One helper for hies_diaetplconf, shared by the three lookup methods below.
     */
    private static HRBaseServiceHelper diaeTplConfHelper = new HRBaseServiceHelper("hies_diaetplconf");

    /**
     * Returns the template with this id, or null when none exists.
     */
    public static DynamicObject getTemplateByPkId(long pkId) {
        QFilter pkIdFilter = new QFilter("id", QCP.equals, pkId);
        QFilter[] fullTplFilterArray = new QFilter[]{pkIdFilter};
        DynamicObject[] dynamicObjects = diaeTplConfHelper.loadDynamicObjectArray(fullTplFilterArray);
        if (ArrayUtils.isNotEmpty(dynamicObjects)) {
            return dynamicObjects[0];
        }
        return null;
    }

    public static DynamicObject[] getTemplateByPkIds(Set<Long> pkIds) {
        // An in-filter over the given ids returns the loaded templates for those that exist.
        QFilter pkIdFilter = new QFilter("id", QCP.in, pkIds);
        QFilter[] fullTplFilterArray = new QFilter[]{pkIdFilter};
        return diaeTplConfHelper.loadDynamicObjectArray(fullTplFilterArray);
    }

    /**
     * Collects the ids of the related entities (rentity) from the template's entityrelation rows
     * as strings; duplicates collapse in the set, and an unknown template gives an empty set.
     */
    public static Set<String> getRelationEntitys(Long tplPkId) {
        QFilter numberFilter = new QFilter("id", QCP.equals, tplPkId);
        QFilter[] fullTplFilterArray = new QFilter[]{numberFilter};
        DynamicObject[] dynamicObjects = diaeTplConfHelper.loadDynamicObjectArray(fullTplFilterArray);
        if (ArrayUtils.isNotEmpty(dynamicObjects)) {
            DynamicObjectCollection relationEntitys = dynamicObjects[0].getDynamicObjectCollection("entityrelation");
            return relationEntitys.stream().map(item -> item.getString("rentity.id")).collect(Collectors.toSet());
        }
        return new HashSet<>(0);
    }
}
