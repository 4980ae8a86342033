/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.web;

/** Calls a platform (BOS) service by service name. */
public class DispatchServiceHelper {

    public static Object invokeBOSService(String serviceName, String methodName, Object... args) {
        // TODO behaviour: platform services (such as IAttachmentService) are not provided; no result
        return null;
    }
}
