/*
 * Works out which templates in hies_diaetplconf a user may use and returns them as an "id in"
 * filter. getTemplateQFilter unions five id sets: global templates (allocationpolicy "0"),
 * templates listing the user, templates listing any of the user's roles, templates scoped to the
 * user's organization, and templates scoped to an organization–role pair. The two
 * organization-based sets can widen each configured org to its sub-organizations through
 * getSubAdminOrgList, which finds them by long-number prefix in haos_adminorgstruct. Every call
 * runs fresh queries; nothing is cached between calls.
 */
package kd.hr.hies.business;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description: 模板应用范围帮助类
 */
public class TemplateApplyScopeServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(TemplateApplyScopeServiceHelper.class);
    /**
     * Name of the field holding an org's "!"-separated long-number path in the structure.
     */
    private static final String FIELD_STRUCT_LONG_NUMBER = "structlongnumber";

    /**
     *
     * 当前用户可用模板过滤
     *
     * @return 可用的模板id
     */
    public static QFilter getCurrentUserTemplate() {
        try {
            Long currentUserId = UserServiceHelper.getCurrentUserId();
            long mainOrgId = UserServiceHelper.getUserMainOrgId(currentUserId);
            Set<String> roles =  PermissionServiceHelper.getRolesByUser(currentUserId);
            return getTemplateQFilter(currentUserId,roles,mainOrgId,true);
        } catch (Exception e){
            // Any failure is logged and null is returned instead of a filter, so callers must
            // handle null.
            LOGGER.error("TemplateApplyScopeServiceHelper getCurrentUserTemplate error",e);
        }
        return null;
    }

    public static  QFilter getTemplateQFilter(long userId, Set<String> roles, long orgId,boolean isIncludeFullTpl) throws Exception{
        LOGGER.info("TemplateApplyScopeServiceHelper getTemplateQFilter parameter,userId:{},roles:{},orgId:{}",
            userId,roles,orgId);
        HRBaseServiceHelper baseDataListHelper = new HRBaseServiceHelper("hies_diaetplconf");
        Set<Long> templateIds = Sets.newHashSetWithExpectedSize(16);
        //取全局模板
        Set<Long> globalTemplate = new HashSet<>(16);
        // true keeps every global template; false keeps only global templates whose source is
        // "normal" or empty.
        if(isIncludeFullTpl){
            //取全局模板，包含全量模板
            globalTemplate  = getGlobalTemplate(baseDataListHelper);
        }else{
            //取全局模板，不包含全量模板
            globalTemplate  = getGlobalTemplateExFullTpl(baseDataListHelper);
        }

        templateIds.addAll(globalTemplate);
        LOGGER.info("userId:{},GlobalTemplate:{}",userId,globalTemplate);

        // 人员单独模板
        Set<Long> userScopeTemplate = getUserScopeTemplate(baseDataListHelper, userId);
        LOGGER.info("userId:{},userScopeTemplate:{}",userId,userScopeTemplate);
        templateIds.addAll(userScopeTemplate);



        // 角色单独模板
        Set<Long> roleScopeTemplate = getRoleScopeTemplate(baseDataListHelper, roles);
        LOGGER.info("userId:{},roleScopeTemplate:{}",userId,roleScopeTemplate);
        templateIds.addAll(roleScopeTemplate);
        // 组织单独模板
        Set<Long> orgScopeTemplate = getOrgScopeTemplate(baseDataListHelper, orgId);
        LOGGER.info("userId:{},orgScopeTemplate:{}",userId,orgScopeTemplate);
        templateIds.addAll(orgScopeTemplate);
        // 组织角色单独模板，是角色和组织的交集
        Set<Long> orgRoleScopeTemplate = getOrgRoleTemplate(baseDataListHelper, roles, orgId);
        templateIds.addAll(orgRoleScopeTemplate);
        LOGGER.info("userId:{},orgRoleScopeTemplate:{}",userId,orgRoleScopeTemplate);

        LOGGER.info("userId:{},templateIds:{}",userId,templateIds);
        // Duplicates across the five sets collapse in the HashSet; if all sets are empty the
        // filter carries an empty in list.
        return new QFilter("id","in",templateIds);
    }

    @ExcludeFromJacocoGeneratedReport
    private static Set<Long> getOrgRoleTemplate(HRBaseServiceHelper baseDataListHelper, Set<String> roles, long orgId) {
        Set<Long> templateIds = new HashSet<>(16);

        // 组织角色单独模板，是角色和组织的交集
        String orgRoleAlgoKey = TemplateApplyScopeServiceHelper.class.getName() + ".getTemplateQFilter";
        // Reads the ids of templates that have org-role rows straight from t_hies_diaetplroleorg
        // on route "hmp", then loads only those templates; the DataSet is closed in finally even
        // if reading fails.
        DataSet orgRoleTplIds  =  DB.queryDataSet(orgRoleAlgoKey, new DBRoute("hmp"), "select fid from t_hies_diaetplroleorg");

        Set<Long> orgRoleTplIdSet = new HashSet<>(16);
        try {
            while (orgRoleTplIds.hasNext()) {
                Row row = orgRoleTplIds.next();
                orgRoleTplIdSet.add(row.getLong("fid"));
            }
        } finally {
            orgRoleTplIds.close();
        }

        QFilter  orgRoleTplFilter = new QFilter("id","in",orgRoleTplIdSet);

        QFilter[] orgRoleTplFilterArray = new QFilter[1];
        orgRoleTplFilterArray[0] = orgRoleTplFilter;

        DynamicObject[] orgRoleTplDys = baseDataListHelper.query("id,orgrolelist,orgrole,orgrolenumber,isincludesuborgrole", orgRoleTplFilterArray);
        for (DynamicObject dynamicObject : orgRoleTplDys) {
            DynamicObjectCollection orgRoleList = dynamicObject.getDynamicObjectCollection("orgrolelist");
            for (DynamicObject orgRole : orgRoleList) {
                // Each entry is checked on its own: its org, widened to sub-orgs when
                // isincludesuborgrole is set, must contain orgId and its own role must be in
                // roles. Example: entries (org A, role R1) and (org B, role R2) do not match a
                // user in B holding only R1.
                Set<Long> adminOrgIds = new HashSet<>(orgRoleList.size());
                Long org = (Long) ((DynamicObject) orgRole.get("orgrolenumber")).get("id");
                String role = (String) ((DynamicObject) orgRole.get("orgrole")).get("id");

                adminOrgIds.add(org);
                boolean isincludesuborg = orgRole.getBoolean("isincludesuborgrole");
                if (isincludesuborg) {
                    Set<Long> subAdminOrgList = getSubAdminOrgList(adminOrgIds,Boolean.TRUE);
                    adminOrgIds.addAll(subAdminOrgList);
                }
                if (adminOrgIds.contains(orgId) && roles.contains(role)) {
                    templateIds.add(dynamicObject.getLong("id"));
                }
            }
        }
        return templateIds;
    }

    private static Set<Long> getOrgScopeTemplate(HRBaseServiceHelper baseDataListHelper, long orgId) {
        Set<Long> templateIds = new HashSet<>(16);

        String algoKey = TemplateApplyScopeServiceHelper.class.getName() + ".getTemplateQFilter";
        // Same raw-table pattern as the org-role case, reading template ids from
        // t_hies_diaetplorg.
        DataSet hrTplIds  =  DB.queryDataSet(algoKey, new DBRoute("hmp"), "select fid from t_hies_diaetplorg");

        Set<Long> hrTplIdSet = new HashSet<>(16);
        try {
            while (hrTplIds.hasNext()) {
                Row row = hrTplIds.next();
                hrTplIdSet.add(row.getLong("fid"));
            }
        } finally {
            hrTplIds.close();
        }

        QFilter  tplFilter = new QFilter("id","in",hrTplIdSet);

        QFilter[] tplFilterArray = new QFilter[1];
        tplFilterArray[0] = tplFilter;

        DynamicObject[] tplDys = baseDataListHelper.query("id,orglist,org,isincludesuborg", tplFilterArray);
        for (DynamicObject dynamicObject : tplDys) {
            DynamicObjectCollection orglist = dynamicObject.getDynamicObjectCollection("orglist");
            // Unlike the org-role case, one set gathers the orgs of all entries of a template, and
            // when an entry asks for sub-orgs the whole set gathered so far is widened; the
            // template matches if orgId is anywhere in the set.
            Set<Long> adminOrgIds = new HashSet<>(orglist.size());
            for (DynamicObject org : orglist) {
                adminOrgIds.add((Long) ((DynamicObject) org.get("org")).get("id"));

                boolean isincludesuborg = org.getBoolean("isincludesuborg");
                if (isincludesuborg) {
                    Set<Long> subAdminOrgList = getSubAdminOrgList(adminOrgIds,Boolean.TRUE);
                    adminOrgIds.addAll(subAdminOrgList);
                }
            }
            if (adminOrgIds.contains(orgId)) {
                templateIds.add(dynamicObject.getLong("id"));
            }
        }
        return templateIds;
    }

    private static Set<Long> getRoleScopeTemplate(HRBaseServiceHelper baseDataListHelper, Set<String> roles) {
        // A template matches when any row of its rolelist names a role in roles.
        QFilter   roleIdFilter = new QFilter("rolelist.role", "in", roles);
        QFilter[] idFilterArray = new QFilter[1];
        idFilterArray[0] = roleIdFilter;

        DynamicObject[] roleDys = baseDataListHelper.query("id", idFilterArray);
        return  Arrays.stream(roleDys).map(dy -> dy.getLong("id"))
            .collect(Collectors.toSet());
    }

    private static Set<Long> getUserScopeTemplate(HRBaseServiceHelper baseDataListHelper, long userId) {
        // A template matches when any row of its userlist names userId.
        QFilter   userIdFilter = new QFilter("userlist.user", "=", userId);
        QFilter[] userIdFilterArray = new QFilter[1];
        userIdFilterArray[0] = userIdFilter;

        DynamicObject[] userDys = baseDataListHelper.query("id", userIdFilterArray);
        return  Arrays.stream(userDys).map(dy -> dy.getLong("id"))
            .collect(Collectors.toSet());
    }

    private static Set<Long> getGlobalTemplate(HRBaseServiceHelper baseDataListHelper) {
        QFilter   globalFilter = new QFilter("allocationpolicy", "=", "0");
        QFilter[] globalFilterArray = new QFilter[1];
        globalFilterArray[0] = globalFilter;
        DynamicObject[] ids = baseDataListHelper.query("id",globalFilterArray);
        return  Arrays.stream(ids).map(dy -> dy.getLong("id"))
            .collect(Collectors.toSet());
    }
    private static Set<Long> getGlobalTemplateExFullTpl(HRBaseServiceHelper baseDataListHelper) {
        QFilter   globalFilter = new QFilter("allocationpolicy", "=", "0");

        // The empty string is listed so templates with an empty source count alongside "normal"
        // ones.
        QFilter   qFilter = new QFilter("source", "in", Arrays.asList("normal", ""));


        QFilter[] globalFilterArray = new QFilter[2];
        globalFilterArray[0] = globalFilter;
        globalFilterArray[1] = qFilter;
        DynamicObject[] ids = baseDataListHelper.query("id",globalFilterArray);
        return  Arrays.stream(ids).map(dy -> dy.getLong("id"))
            .collect(Collectors.toSet());
    }

    /**
     * 获取对应组织下所有的下级组织
     */
    @ExcludeFromJacocoGeneratedReport
    public static Set<Long> getSubAdminOrgList(Set<Long> orgIds, Boolean isEnabled) {
        QFilter   orgIdFilter = new QFilter("adminorg.id","in",orgIds);
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        // Only current-version rows with datastatus "1" supply long numbers; when there are none,
        // an empty set is returned, without even the given orgs.
        DynamicObject[] longNumberDys = HRBaseDaoFactory.getInstance("haos_adminorgstruct").query(FIELD_STRUCT_LONG_NUMBER, new QFilter[] {orgIdFilter, currentFilter,dataStatusFilter});
        final Set<Long> subOrgIds = Sets.newHashSetWithExpectedSize(16);
        if(Objects.isNull(longNumberDys)||longNumberDys.length==0){
            return subOrgIds;
        }

        //先计算一遍前缀 长编码,加快查询提前
        initLongNumberParams(orgIdFilter, longNumberDys);
        // 计算当前行政组织的子行政组织
        final QFilter[] filters;
        // A null isEnabled throws on unboxing; TRUE also requires adminorg.enable "1". This second
        // query does not apply the datastatus filter.
        if (isEnabled) {
            QFilter enableFilter = new QFilter("adminorg.enable", "=", "1");
            filters = new QFilter[] {orgIdFilter, enableFilter, currentFilter};
        } else {
            filters = new QFilter[] {orgIdFilter, currentFilter};
        }

        // orgIdFilter now also carries the prefix conditions OR-ed on by initLongNumberParams, so
        // the result holds the given orgs plus every row below them; e.g. an org with long number
        // "1!2" brings in all rows whose number starts with "1!2!".
        final DynamicObjectCollection dyColl = HRBaseDaoFactory
            .getInstance("haos_adminorgstruct").queryColl("adminorg.id adminorg", filters, null);

        final int size = dyColl.size();
        for (int i = 0; i < size; i++) {
            subOrgIds.add(((DynamicObject) dyColl.get(i)).getLong("adminorg"));
        }
        return subOrgIds;
    }
    /**
     * Appends one LIKE condition per distinct top-level branch onto orgIdFilter, which
     * getSubAdminOrgList reuses for its sub-org query.
     */
    @ExcludeFromJacocoGeneratedReport
    private static void initLongNumberParams(QFilter orgIdFilter, DynamicObject[] longNumberDys) {
        // Sorting places a path before its descendants, since a prefix sorts ahead of its longer
        // extensions.
        final List<String> longNumList = Arrays.stream(longNumberDys).map(it -> it.getString(FIELD_STRUCT_LONG_NUMBER)).sorted()
            .collect(Collectors.toList());
        LOGGER.info("initLongNumberParams_before,count:{}",longNumList.size());

        Set<String> longNumSet = Sets.newHashSetWithExpectedSize(longNumberDys.length);
        for (String longNumber : longNumList) {
            // A long number is kept only if it is not equal to or below one already kept, so one
            // LIKE covers a whole branch. Example: "1!2", "1!2!5", "1!20" keep "1!2" and "1!20",
            // since the "!" separator stops "1!20" counting as below "1!2". Empty values are
            // skipped.
            if (HRStringUtils.isNotEmpty(longNumber) && longNumSet.stream()
                .noneMatch(p -> longNumber.equals(p) || longNumber.startsWith(p + "!"))) {
                longNumSet.add(longNumber);
            }
        }

        if (longNumSet.size() > 0) {
            LOGGER.info("initLongNumberParams_after,count:{}",longNumSet.size());
            for (String longNum : longNumSet) {
                // "prefix!%" matches strict descendants only; the org itself still matches through
                // the original in condition.
                QFilter longNumberFilter = new QFilter(FIELD_STRUCT_LONG_NUMBER, "like",
                    longNum + "!" + "%");
                orgIdFilter.or(longNumberFilter);
            }
        }
    }
}
