/*
 * Runs a one-time upgrade of the import/export template records kept in the hies_diaetplconf
 * entity and its table t_hies_diaetplconf. updateAll checks an app-cache flag and then runs three
 * steps in a fixed order. First it resets each template's base-data field formats from its stored
 * format code and blanks that code. Next it turns plain-text field value descriptions into JSON
 * locale maps. Last it fills in an empty query entity id with the entity id using raw SQL. The two
 * SQL steps share the static DB route, and each step catches its own errors so that one failure
 * only ends up in the log.
 */
package kd.hr.hies.business.upgrade;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hies.common.util.MethodUtil;

/**
 * @Description 迁移标准导入导出模板数据
 */
@ExcludeFromJacocoGeneratedReport
public class UpdateTplDataService {
    private static final Log logger = LogFactory.getLog(UpdateTplDataService.class);
    /**
     * Route named "hmp", used by every raw SQL call here: the format query, the format reset and
     * the query entity id update.
     */
    private static DBRoute hmpDbRoute;
    static {
        hmpDbRoute = new DBRoute("hmp");
    }

    /**
     * Entry point. It returns at once when the cache flag is already "1", so the work runs once
     * for each cache lifetime.
     */
    public static void updateAll() {
        long start = System.currentTimeMillis();
        String flag = "1";
        String key = MethodUtil.getUpgradeFlagCachePath("UpdateTplDataService_updateAll");
        IHRAppCache cache = HRAppCache.get("hies");
        String val = cache.get(key, String.class);
        // A missing cache entry comes back as null, and equalsIgnoreCase(null) is false, so the
        // first call goes ahead.
        if(flag.equalsIgnoreCase(val)){
            return;
        }
        // The flag is stored before any step runs, so a later call skips everything even if a step
        // below failed.
        cache.put(key, flag);
        // 更新基础资料列表字段的格式标识为号、名、号名
        updateTplF7FieldFormatConfig();
        // 更新模板字段的取值格式描述
        updateTplEntitydescription();
        // Runs last, as plain SQL after the ORM saves made by the two steps above.
        updateTplQueryentityid();
        logger.info("UpdateTplDataService->updateAll expense:{}", System.currentTimeMillis() - start);
    }

    /**
     * 更新基础资料列表字段的格式标识为号（number）、名（name）、号名（number_name）
     */
    private static void updateTplF7FieldFormatConfig() {
        logger.info("UpdateTplFieldConfigServiceImpl_updateTplF7FieldFormatConfig excute.");
        long start = System.currentTimeMillis();
        StringBuilder log = new StringBuilder();
        log.append("updateTplF7FieldFormatConfig_UpgradeResultLog->");
        log.append("start to update.");

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hies_diaetplconf");
        try {
            // 删除来源为full的模板
            helper.deleteByFilter(new QFilter[]{new QFilter("source", "=", "full")});

            // Maps each template id to its format code ("number", "name" or "number_name"), taken
            // only from rows whose code is not a single blank.
            Map<Long, String> allUpdateTpl = getAllUpdateTpl();
            logger.info("updateTplF7FieldFormatConfig_allUpdateTpl="+JSONObject.toJSONString(allUpdateTpl));
            log.append("->allUpdateTpl count=");
            log.append(allUpdateTpl.size());
            int successCount = 0;
            Set<String> errors = new HashSet<>(6);
            for (Iterator<Map.Entry<Long, String>> iterator = allUpdateTpl.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<Long, String> next = iterator.next();
                try {
                    DynamicObject tpl = helper.loadSingle(next.getKey());
                    String tplnumber = tpl.getString("number");
                    String tmpltype = tpl.getString("tmpltype");
                    // tmpltype "IMPT" (any case) edits imptattr; any other value, null included,
                    // edits exptattr.
                    String editField = "IMPT".equalsIgnoreCase(tmpltype) ? "imptattr" : "exptattr";
                    // 获取现有的主实体的表单引用字段
                    Map<String, Map<String, Map<String, Object>>> propNameMap = MethodUtil.initEntityF7MainPropName(tpl);
                    // A template with no base-data properties is added to errors and not saved,
                    // and its format code stays set.
                    if (propNameMap.size() == 0) {
                        errors.add(tplnumber);
                        continue;
                    }
                    boolean hasError = false;
                    DynamicObjectCollection tpltreeentryentity = tpl.getDynamicObjectCollection("tpltreeentryentity");
                    for (DynamicObject field : tpltreeentryentity) {
                        boolean isimport = field.getBoolean("isimport");
                        // Only fields marked for import are reconfigured, even in export
                        // templates.
                        if(!isimport) {
                            continue;
                        }
                        String fieldnumber = field.getString("fieldnumber");
                        String childentity = field.getString("childentity");
                        if (StringUtils.isEmpty(fieldnumber) || StringUtils.isEmpty(childentity)) {
                            continue;
                        }
                        Map<String, Map<String, Object>> childentityprop = propNameMap.get(childentity);
                        // One field whose child entity is unknown stops the scan and marks the
                        // whole template as an error, so none of its edits are saved.
                        if (childentityprop == null) {
                            hasError = true;
                            break;
                        }
                        Map<String, Object> fieldprop = childentityprop.get(fieldnumber);
                        // A field that is not a base-data property keeps its current setting.
                        if (fieldprop == null) {
                            continue;
                        }

                        // 更新字段配置
                        String propNumber = (String) fieldprop.get("number");
                        String propName = (String) fieldprop.get("name");
                        // Each case falls back to whatever the property has. For example, with
                        // "number_name" and only a name present, the result is "name", and with
                        // neither it is "id". An unrecognised code changes no field, but the
                        // template is still saved and its code blanked.
                        switch (next.getValue()) {
                            case "number":
                                if(StringUtils.isNotEmpty(propNumber)) {
                                    field.set(editField, "number");
                                } else if(StringUtils.isNotEmpty(propName)) {
                                    field.set(editField, "name");
                                } else {
                                    field.set(editField, "id");
                                }
                                break;
                            case "name":
                                if(StringUtils.isNotEmpty(propName)) {
                                    field.set(editField, "name");
                                } else if(StringUtils.isNotEmpty(propNumber)) {
                                    field.set(editField, "number");
                                } else {
                                    field.set(editField, "id");
                                }
                                break;
                            case "number_name":
                                if(StringUtils.isNotEmpty(propNumber) && StringUtils.isNotEmpty(propName)) {
                                    field.set(editField, "number_name");
                                } else if(StringUtils.isNotEmpty(propNumber)) {
                                    field.set(editField, "number");
                                } else if(StringUtils.isNotEmpty(propName)) {
                                    field.set(editField, "name");
                                } else {
                                    field.set(editField, "id");
                                }
                                break;
                            default:
                        }
                    }

                    if (hasError) {
                        errors.add(tplnumber);
                    } else {
                        // The save comes before the code is blanked, so a failed save leaves the
                        // row to be picked up again by getAllUpdateTpl.
                        helper.saveOne(tpl);
                        logger.info("setBaseinfoformatBlank_pkid="+next.getKey());
                        setBaseinfoformatBlank(next.getKey());
                        successCount ++;
                    }
                } catch (Throwable e) {
                    logger.error(e);
                    log.append("->occur exception:");
                    log.append(e.getMessage());
                }
            }
            log.append("->finished update successCount=");
            log.append(successCount);
            log.append("->error tpl:");
            log.append(String.join(",", errors));
        } catch (Throwable e) {
            logger.error(e);
            log.append("->occur exception:");
            log.append(e.getMessage());
        }
        log.append("->end update.");
        log.append("->expense:").append(System.currentTimeMillis() - start);
        logger.info(log.toString());
    }

    /**
     * 更新模板字段的取值格式描述
     */
    private static void updateTplEntitydescription() {
        logger.info("UpdateTplFieldConfigServiceImpl_updateTplEntitydescription excute.");
        long start = System.currentTimeMillis();
        // Has its own flag value and cache key, separate from updateAll's flag, so this step is
        // also skipped once it has run for the current cache.
        String flag = "2";
        String key = MethodUtil.getUpgradeFlagCachePath("updateTplEntitydescription");
        IHRAppCache cache = HRAppCache.get("hies");
        String val = cache.get(key, String.class);
        if(flag.equalsIgnoreCase(val)){
            return;
        }
        cache.put(key, flag);
        StringBuilder log = new StringBuilder();
        log.append("updateTplEntitydescription_UpgradeResultLog->");
        log.append("start to update.");

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hies_diaetplconf");
        try {
            // Loads every template with no filter and checks each field's entitydescription.
            DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(null);
            int successCount = 0;
            Set<String> errors = new HashSet<>(6);
            for (DynamicObject tpl : dynamicObjects) {
                try {
                    // 获取现有的主实体的表单引用字段
                    Map<String, Map<String, Map<String, Object>>> propNameMap = MethodUtil.initEntityF7MainPropName(tpl);
                    DynamicObjectCollection tpltreeentryentity = tpl.getDynamicObjectCollection("tpltreeentryentity");
                    for (DynamicObject field : tpltreeentryentity) {
                        String fieldnumber = field.getString("fieldnumber");
                        String entitydescription = field.getString("entitydescription");
                        if (StringUtils.isNotEmpty(entitydescription)) {
                            try {
                                // A description that already parses as a JSON map counts as
                                // migrated and is left alone. Only a parse failure leads to the
                                // conversion below.
                                SerializationUtils.fromJsonString(entitydescription, Map.class);
                            } catch (Throwable e) {
                                String childentity = field.getString("childentity");
                                Map<String, Map<String, Object>> childentityprop = propNameMap.get(childentity);

                                // 拆分取值格式
                                String[] split = null;
                                // A space is tried before a comma, so "Code Name" splits into
                                // ["Code","Name"]. Text with neither separator leaves split null.
                                if (entitydescription.contains(" ")) {
                                    split = StringUtils.split(entitydescription, " ");
                                } else if (entitydescription.contains(",")) {
                                    split = StringUtils.split(entitydescription, ",");
                                }

                                // 存放取值格式的Map
                                Map<String, String> map = Maps.newHashMapWithExpectedSize(3);
                                Map<String, Object> fieldprop = null;
                                if(childentityprop != null) {
                                    fieldprop = childentityprop.get(fieldnumber);
                                }
                                // Example: split ["A","B"] with property number "number" and name
                                // "name" gives {"number": locale JSON of A, "name": locale JSON of
                                // B}. Only split[0] is used unless there are exactly two parts.
                                if(split != null && fieldprop != null) {
                                    ILocaleString lang = new LocaleString();
                                    lang.setLocaleValue(split[0]);
                                    map.put((String) fieldprop.get("number"), SerializationUtils.toJsonString(lang));
                                    if(split.length == 2) {
                                        ILocaleString lang2 = new LocaleString();
                                        lang2.setLocaleValue(split[1]);
                                        map.put((String) fieldprop.get("name"), SerializationUtils.toJsonString(lang2));
                                    }
                                    field.set("entitydescription", SerializationUtils.toJsonString(map));
                                } else {
                                    // 无对应字段属性时按原描述保存
                                    if(fieldprop == null) {
                                        ILocaleString lang = new LocaleString();
                                        lang.setLocaleValue(entitydescription);
                                        map.put(fieldnumber, SerializationUtils.toJsonString(lang));
                                        field.set("entitydescription", SerializationUtils.toJsonString(map));
                                    }
                                }
                                // Saves the whole template after each converted field, so one
                                // template can be saved several times and counted once per field.
                                helper.saveOne(tpl);
                                successCount ++;
                            }
                        }
                    }
                } catch (Throwable e) {
                    logger.error(e);
                    log.append("->occur exception:");
                    log.append(e.getMessage());
                }
            }
            log.append("->finished update successCount=");
            log.append(successCount);
            log.append("->error tpl:");
            log.append(String.join(",", errors));
        } catch (Throwable e) {
            logger.error(e);
            log.append("->occur exception:");
            log.append(e.getMessage());
        }
        log.append("->end update.");
        log.append("->expense:").append(System.currentTimeMillis() - start);
        logger.info(log.toString());
    }

    private static void updateTplQueryentityid() {
        logger.info("UpdateTplFieldConfigServiceImpl_updateTplQueryentityid excute.");
        try {
            // Copies FENTITYID into FQUERYENTITYID on every row where the query entity id is null
            // or a single blank.
            String sql = "UPDATE T_HIES_DIAETPLCONF SET FQUERYENTITYID = FENTITYID  WHERE FQUERYENTITYID  IS NULL OR FQUERYENTITYID = ' '";
            DB.execute(hmpDbRoute, sql);
        } catch (Throwable e) {
            logger.error(e);
        }
    }

    private static Map<Long, String> getAllUpdateTpl() {
        // Rows whose code is a single blank, the value written by setBaseinfoformatBlank, are left
        // out, so templates that were already handled are not returned again.
        String querySql = "select fid,fbaseinfoformat from t_hies_diaetplconf where fbaseinfoformat !=' '";
        return DB.query(hmpDbRoute, querySql, null, rs -> {
            Map<Long, String> map = Maps.newHashMapWithExpectedSize(16);
            while (rs.next()) {
                // Each fid becomes a key. If a fid came back twice, the later row's code would
                // replace the earlier one.
                map.put(rs.getLong("fid"), rs.getString("fbaseinfoformat"));
            }
            return map;
        });
    }

    private static void setBaseinfoformatBlank(Long pkid){
        // Writes a single blank rather than NULL, matching the blank that getAllUpdateTpl filters
        // out.
        String sql = "update t_hies_diaetplconf set fbaseinfoformat =' ' where fid =?";
        Object[] params = new Object[]{pkid};
        HRDBUtil.update(hmpDbRoute, sql, params);
    }
}
