/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.cache;

import java.io.Serializable;

/** High-availability options of a distributed cache (two switches). */
public class DistributeCacheHAPolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean first;
    private final boolean second;

    public DistributeCacheHAPolicy(boolean first, boolean second) {
        this.first = first;
        this.second = second;
    }
}
