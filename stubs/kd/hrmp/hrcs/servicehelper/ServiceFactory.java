/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hrmp.hrcs.servicehelper;

/** Services of the hrcs application reached by HRMServiceHelper.invokeHRMPService("hrcs", ...). */
public class ServiceFactory {

    private static final HRCSService HRCS = new HRCSService();

    public static Object getService(String serviceName) {
        return "IHRCSService".equals(serviceName) ? HRCS : null;
    }
}
