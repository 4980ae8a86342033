/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hies.api.servicehelper;

/**
 * Stand-in for the service factory of the HR import/export application ("imp-exp"), which
 * DispatchServiceHelper.invokeService reaches as "kd.hr.hies.api.servicehelper". It is not part of
 * the project: it answers from its own data (see ApiService).
 */
public class ServiceFactory {

    private static final ApiService API_SERVICE = new ApiService();

    /** The service of this name ("IApiService"), or null when the application has none. */
    public static Object getService(String serviceName) {
        return "IApiService".equals(serviceName) ? API_SERVICE : null;
    }
}
