/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.servicehelper.org;

/** Organisation lookups. */
public class OrgUnitServiceHelper {

    /** Id of the root organisation of the stand-in's organisation tree. */
    public static final long ROOT_ORG_ID = 1L;

    public static long getRootOrgId() {
        return ROOT_ORG_ID;
    }
}
