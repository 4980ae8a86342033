/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.expt.servicehelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.hr.hies.common.dto.Result;

/**
 * Stand-in for the export application's IExportService: recoveryTask records the id of the task
 * it was asked to recover (a run reads them with getRecoveredTaskIds) and answers a successful
 * Result carrying that id.
 */
public class ExportService {

    private static final List<Long> RECOVERED = new CopyOnWriteArrayList<>();

    public Result recoveryTask(long taskPkId) {
        RECOVERED.add(taskPkId);
        return new Result(true, taskPkId);
    }

    /** The ids recoveryTask was called with, in call order. */
    public static List<Long> getRecoveredTaskIds() {
        return RECOVERED;
    }
}
