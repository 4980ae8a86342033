/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.expt.servicehelper;

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the service factory of the export application (outside this project), reached
 * through DispatchServiceHelper.invokeService("kd.hr.expt.servicehelper", ...). It serves only
 * the service the project calls: IExportService.
 */
public class ServiceFactory {

    private static final ExportService EXPORT_SERVICE = new ExportService();

    public static Object getService(String serviceName) {
        if ("IExportService".equals(serviceName)) {
            return EXPORT_SERVICE;
        }
        throw new KDBizException("export application: no service " + serviceName);
    }
}
