/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

/** A scheduled task: the scheduler (or a run) calls execute with the request context and the job's parameters. */
public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** Handler of messages sent to the running task; none by default. */
    public MessageHandler getMessageHandle() {
        return null;
    }
}
