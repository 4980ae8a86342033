/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.util.time;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Measures the time since create() and logs it.
 */
public class CostTimeHelper {

    private static final Log LOGGER = LogFactory.getLog(CostTimeHelper.class);

    private final long startTime;

    private CostTimeHelper() {
        this.startTime = System.currentTimeMillis();
    }

    public static CostTimeHelper create() {
        return new CostTimeHelper();
    }

    /** Logs "tag cost N ms" at info level. */
    public void logCost(String tag) {
        LOGGER.info(tag + " cost " + (System.currentTimeMillis() - startTime) + " ms");
    }
}
