/*
 * Scheduled task that syncs the switch registry with each service's reported version. deal loads
 * hies_switchregistry rows whose enable, ori and api statuses are all "0" and collects their
 * distinct bizapp ids. It asks HiesVersionServiceHelper for each app's version flag and passes the
 * answers to SwitchRegistryServiceHelper.refreshSwitchRegistry, which moves those rows out of the
 * all-"0" state. It stops early when no rows match or no version comes back.
 */
package kd.hr.hies.business;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRQFilterHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;

public class HiesVersionServiceTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(HiesVersionServiceTask.class);


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("HiesVersionServiceTask is start");
        // The request context and parameters are not used; all work happens in deal.
        deal();
        logger.info("HiesVersionServiceTask is sucess");
    }

    /**
     * 调api 获取服务版本 最新版 或 旧模型版 的最新标识 同步起开关切换注册表状态
     */
    public static void deal() {
        HRBaseServiceHelper switchRegistryService = new HRBaseServiceHelper("hies_switchregistry");
        DynamicObject[] switchRegistryDyns = switchRegistryService.queryOriginalArray(
                "bizapp",
                new QFilter[]{
                        HRQFilterHelper.buildEql("enablestatus", "0"),
                        HRQFilterHelper.buildEql("oristatus", "0"),
                        HRQFilterHelper.buildEql("apistatus", "0")
                }
        );
        logger.info("switchRegistryDyns.size={}",switchRegistryDyns.length);
        if (ArrayUtils.isEmpty(switchRegistryDyns)) {
            logger.info("HiesVersionServiceTask no match data with enablestatus=0 oristatus=0 apistatus=0");
            return;
        }
        // bizapp is read as the app id string, and the set keeps each app once even when it has
        // several rows.
        Set<String> appIds = Arrays.stream(switchRegistryDyns).map(item -> item.getString("bizapp")).collect(Collectors.toSet());
        Map<String, Boolean> versionByApps = HiesVersionServiceHelper.getVersionByApps(appIds);
        if (MapUtils.isEmpty(versionByApps)) {
            logger.info("HiesVersionServiceTask versionByApps is null ,param={}", appIds);
            return;
        }
        // A failed refresh is logged and not rethrown, so execute still logs its success message.
        try {
            SwitchRegistryServiceHelper.refreshSwitchRegistry(versionByApps);
        } catch (Exception ex) {
            logger.warn("HiesVersionServiceHelper#refreshSwitchRegistry is fail, versionByApps={} errmsg={}", versionByApps, ex.getMessage(), ex);
        }
    }
}
