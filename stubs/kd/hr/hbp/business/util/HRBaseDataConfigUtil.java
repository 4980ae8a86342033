/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.business.util;

/**
 * Configuration of HR base data.
 */
public class HRBaseDataConfigUtil {

    /**
     * Whether data of the entity goes through audit (then only data in status "A" can be edited).
     * TODO behaviour: read from the base-data configuration; no entity requires audit for now.
     */
    public static boolean getAudit(String entityId) {
        return false;
    }
}
