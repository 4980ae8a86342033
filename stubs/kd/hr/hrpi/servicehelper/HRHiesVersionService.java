/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hrpi.servicehelper;

import kd.hr.hbp.common.model.hies.HRHiesVersionResp;

/**
 * Stand-in for the hrpi application's version service: getVersion answers whether hrpi still runs
 * the old import/export version, from its own setting, the system property
 * "kd.hr.hrpi.hies.oldversion" ("true" = old; anything else or absent = new).
 */
public class HRHiesVersionService {

    public static final String OLD_VERSION_SETTING = "kd.hr.hrpi.hies.oldversion";

    public HRHiesVersionResp getVersion() {
        return new HRHiesVersionResp(true, Boolean.parseBoolean(System.getProperty(OLD_VERSION_SETTING)));
    }
}
