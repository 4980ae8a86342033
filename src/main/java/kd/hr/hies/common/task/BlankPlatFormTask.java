/*
 * Schedule task whose execute does nothing. IEGlobalTaskUtil dispatches jobs with this class so
 * that a platform task exists, while the real progress goes through the app cache.
 */
package kd.hr.hies.common.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 后台空执行任务，仅占位
 *
 */
@ExcludeFromJacocoGeneratedReport
public class BlankPlatFormTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

    }

}
