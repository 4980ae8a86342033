/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.servicehelper;

/** Operation business-rule sets; the stand-in keeps no rule cache, so clearing it does nothing. */
public class OpBizRuleSetServiceHelper {

    public static void clearCache() {
        // nothing is cached
    }
}
