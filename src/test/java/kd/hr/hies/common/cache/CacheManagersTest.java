/*
 * Checks two cache managers. The off-heap manager stores texts one after another and hands back a
 * pair for each text, holding its start offset and its length. The disk manager maps string keys
 * to string values and returns null for a key it never stored.
 */
package kd.hr.hies.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.hr.hies.common.dto.Pair;

/** Off-heap and disk caches. */
class CacheManagersTest {

    @Test
    void offHeapKeepsTwoTextsApart() {
        NettyOutJVMHeapManager manager = new NettyOutJVMHeapManager();
        try {
            // The text mixes Chinese and ASCII characters, so its stored length also covers
            // multi-byte characters.
            Pair<Integer, Integer> first = manager.put("第一段文本 first text");
            Pair<Integer, Integer> second = manager.put("second text, a little longer than the first one");
            // The second text starts where the first one ends (offset plus length), so the two
            // stored regions touch but do not overlap.
            assertEquals(first.getFirst() + first.getSecond(), (int) second.getFirst());
            // The put position now points just past the last text, which is where the next put
            // would start.
            assertEquals(manager.getPutPos(), second.getFirst() + second.getSecond());
            assertEquals("second text, a little longer than the first one", manager.get(second));
            assertEquals("第一段文本 first text", manager.get(first));
        } finally {
            // The off-heap memory is released in finally, so a failed assertion does not leave it
            // allocated.
            manager.release();
        }
    }

    @Test
    void diskCachePutGet() throws Exception {
        EHcacheDiskCacheManager manager = new EHcacheDiskCacheManager();
        try {
            manager.put("k1", "值一");
            manager.put("k2", "value two");
            assertEquals("值一", manager.get("k1"));
            assertEquals("value two", manager.get("k2"));
            // A key that was never put gives null rather than an exception.
            assertNull(manager.get("k3"));
        } finally {
            manager.close();
        }
    }
}
