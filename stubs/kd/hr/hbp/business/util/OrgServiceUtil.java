/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.business.util;

import kd.bos.context.RequestContext;

/**
 * HR organisation facts.
 */
public class OrgServiceUtil {

    /**
     * The id of the root organisation of HR.
     * TODO behaviour: the current organisation of the request stands for it.
     */
    public static Long getHRRootOrgId() {
        return RequestContext.get().getOrgId();
    }
}
