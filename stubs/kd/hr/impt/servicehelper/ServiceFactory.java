/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.impt.servicehelper;

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the service factory of the import application (outside this project), reached
 * through DispatchServiceHelper.invokeService("kd.hr.impt.servicehelper", ...). It serves only
 * the service the project calls: IImportService.
 */
public class ServiceFactory {

    private static final ImportService IMPORT_SERVICE = new ImportService();

    public static Object getService(String serviceName) {
        if ("IImportService".equals(serviceName)) {
            return IMPORT_SERVICE;
        }
        throw new KDBizException("import application: no service " + serviceName);
    }
}
