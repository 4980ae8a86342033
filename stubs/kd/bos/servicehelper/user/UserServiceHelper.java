/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

/** The current user and the user's main organisation, as set in the RequestContext. */
public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The main organisation of the user: the current context's organisation. */
    public static long getUserMainOrgId(long userId) {
        return RequestContext.get().getOrgId();
    }
}
