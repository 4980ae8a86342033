/*
 * Decides, for each app, whether its service reports the old model version. It reads the apps'
 * rows from hies_schemeswitchserreg and answers rows stored as successfully invoked and old
 * straight from their flags. Every other row is asked live through its registered microservice's
 * getVersion call. Rows whose answer is a first success or a changed flag get their flags written
 * back in one update. Apps with no registration, a failed response or an exception are left out of
 * the returned map.
 */
package kd.hr.hies.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.hies.HRHiesVersionResp;
import kd.hr.hbp.common.util.HRQFilterHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 调用api获取新旧版本标志位
 *
 */
@ExcludeFromJacocoGeneratedReport
public class HiesVersionServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HiesVersionServiceHelper.class);

    public static Map<String, Boolean> getVersionByApps(Set<String> appIds) {

        // Null or empty input returns an empty map without querying.
        if (CollectionUtils.isEmpty(appIds)) {
            LOGGER.info("param[appIds] is null");
            return new HashMap<>(0);
        }
        HRBaseServiceHelper schemeSwitchSerRegService = new HRBaseServiceHelper("hies_schemeswitchserreg");

        DynamicObject[] schemeSwitchSerRegDyns = schemeSwitchSerRegService.loadDynamicObjectArray("hies_schemeswitchserreg", new QFilter[]{
                HRQFilterHelper.buildIn("mserviceapp", appIds)
        });
        if (ArrayUtils.isEmpty(schemeSwitchSerRegDyns)) {
            LOGGER.error("应用{}未注册IHRHiesVersionService相关微服务，将被忽略不做处理", appIds);
            return new HashMap<>(0);
        }
        //调用成功过并返回且为旧版本的结果
        Map<String, Boolean> sucInvokeResult = new HashMap<>(8);

        List<DynamicObject> targetDyns = new ArrayList<>(8);

        // Only a stored success together with old version skips the live call; a stored
        // new-version result is queried again on every run.
        for (DynamicObject schemeSwitchSerRegDyn : schemeSwitchSerRegDyns) {
            boolean sucInvokeFlag = Boolean.TRUE.equals(schemeSwitchSerRegDyn.getBoolean("sucinvokeflag"));
            boolean oldVersionFlag = Boolean.TRUE.equals(schemeSwitchSerRegDyn.getBoolean("oldversionflag"));
            //调用成功且版本字段为旧,则直接返回 不再调接口
            if (sucInvokeFlag && oldVersionFlag) {
                sucInvokeResult.put(schemeSwitchSerRegDyn.getDynamicObject("mserviceapp").getString("id"), oldVersionFlag);
            } else {
                targetDyns.add(schemeSwitchSerRegDyn);
            }
        }
        if (CollectionUtils.isEmpty(targetDyns)) {
            return sucInvokeResult;
        }
        int dynSize = targetDyns.size();
        List<DynamicObject> sucDyns = new ArrayList<>(dynSize);
        Map<String, Boolean> result = new HashMap<>(dynSize);

        for (DynamicObject dyn : targetDyns) {
            String appId = dyn.getDynamicObject("mserviceapp").getString("id");
            String appNumber = dyn.getDynamicObject("mserviceapp").getString("number");
            String mserviceClass = dyn.getString("mserviceclass");
            //原来的状态
            boolean oldVersionFlag = Boolean.TRUE.equals(dyn.getBoolean("oldversionflag"));
            //原来调用过结果
            boolean sucInvokeFlag = Boolean.TRUE.equals(dyn.getBoolean("sucinvokeflag"));
            try {
                // The app's cloud number, lowercased with the root locale, and the app number
                // route a no-argument getVersion call to the registered class.
                AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
                String cloudId = appInfo.getCloudNum().toLowerCase(Locale.ROOT);
                LOGGER.info("invokeBizService cloudId={} appNumber={} mserviceClass={}", cloudId, appNumber, mserviceClass);
                HRHiesVersionResp resp = (HRHiesVersionResp) HRMServiceHelper.invokeBizService(cloudId, appNumber,
                        mserviceClass, "getVersion", new Object[0]);

                // On a failed response or an exception the app is missing from the result and its
                // row stays unchanged.
                if (resp.isSucess()) {
                    boolean oldVersionFlagCur = resp.isOldVersionFlag();
                    result.put(appId, oldVersionFlagCur);
                    //如果结果标志没变化不做处理
                    if (!sucInvokeFlag || oldVersionFlag != oldVersionFlagCur) {
                        dyn.set("sucinvokeflag", true);
                        dyn.set("oldversionflag", oldVersionFlagCur);
                        sucDyns.add(dyn);
                    }
                    LOGGER.info("invokeBizService is sucess appId:{} appNumber:{} service:{} oldVersionFlagCur:{}", appId, appNumber, mserviceClass, oldVersionFlagCur);
                } else {
                    LOGGER.warn("invokeBizService is fail appId:{} appNumber:{} service:{}", appId, appNumber, mserviceClass);
                }
            } catch (Exception ex) {
                LOGGER.warn("invokeBizService is fail appId:{} appNumber:{} service:{}", appId, appNumber, mserviceClass, ex);
            }
        }
        //更新调用结果和标志
        if (CollectionUtils.isNotEmpty(sucDyns)) {
            // All changed rows are saved in a single batch.
            schemeSwitchSerRegService.update(sucDyns.toArray(sucDyns.toArray(new DynamicObject[0])));
        }
        // Stored old answers are put last, so if an app has both kinds of rows its stored true
        // value wins.
        result.putAll(sucInvokeResult);
        return result;
    }
}
