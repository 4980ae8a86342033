/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.business.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls of micro-services of HR applications. A service of application APP in cloud CLOUD is
 * reached through DispatchServiceHelper with the factory prefix "kd.CLOUD.APP.servicehelper".
 */
public class HRMServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object[] args) {
        String prefix = "kd." + cloudId + "." + appId + ".servicehelper";
        return DispatchServiceHelper.invokeService(prefix, appId, serviceName, methodName, args);
    }

    /** A service of an application of the HR middle platform (cloud "hrmp"). */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        return invokeBizService("hrmp", appId, serviceName, methodName, args);
    }
}
