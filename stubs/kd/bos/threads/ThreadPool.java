/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.threads;

import java.util.concurrent.Future;

/** A named pool of threads. */
public interface ThreadPool {

    Future<?> execute(Runnable task);
}
