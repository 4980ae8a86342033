/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hrpi.servicehelper;

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the service factory of another HR application, hrpi of cloud "hr" (outside this
 * project), reached through HRMServiceHelper.invokeBizService("hr", "hrpi", ...). It serves only
 * the service the project calls: its import/export version service IHRHiesVersionService.
 */
public class ServiceFactory {

    private static final HRHiesVersionService VERSION_SERVICE = new HRHiesVersionService();

    public static Object getService(String serviceName) {
        if ("IHRHiesVersionService".equals(serviceName)) {
            return VERSION_SERVICE;
        }
        throw new KDBizException("hrpi application: no service " + serviceName);
    }
}
