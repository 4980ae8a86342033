/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/** Id generator: one increasing in-memory sequence shared by the whole stand-in. */
public final class ID {

    private static final AtomicLong SEQUENCE = new AtomicLong(1000000000L);

    private ID() {
    }

    public static long genLongId() {
        return SEQUENCE.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = SEQUENCE.incrementAndGet();
        }
        return ids;
    }
}
