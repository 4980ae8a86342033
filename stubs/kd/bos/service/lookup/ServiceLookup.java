/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.service.lookup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Which applications are deployed. The stand-in deploys the ones named in the system property
 * kd.deployedAppIds (comma separated); none by default.
 */
public class ServiceLookup {

    public static boolean hasDeployedAppId(String appId) {
        String prop = System.getProperty("kd.deployedAppIds", "");
        Set<String> ids = new HashSet<>(Arrays.asList(prop.split("\\s*,\\s*")));
        return appId != null && ids.contains(appId);
    }
}
