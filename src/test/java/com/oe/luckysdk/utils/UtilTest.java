/*
 * Checks that ValueCache keeps one access-order entry per key through puts, remove and clear.
 */
package com.oe.luckysdk.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UtilTest {
    @Test
    public void cacheOrderHoldsOneEntryPerKey() throws Exception {
        Util.ValueCache<Integer, String> cache = new Util.ValueCache<>(60000, 8, (k, p, t) -> "v" + k);
        // Twelve puts over four keys must leave four entries, not twelve.
        for (int round = 0; round < 3; round++)
            for (int k = 0; k < 4; k++) cache.put(k, "x" + round);
        assertEquals(4, cache.accessOrder.size());
        Thread.sleep(2);
        cache.remove(0);
        assertEquals(3, cache.accessOrder.size());
        cache.clear();
        assertEquals(0, cache.accessOrder.size());
    }
}
