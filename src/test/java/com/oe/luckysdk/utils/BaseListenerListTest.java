/*
 * Checks that a listener can remove itself from a BaseListenerList while a broadcast is running.
 */
package com.oe.luckysdk.utils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class BaseListenerListTest {
    /**
     * The first broadcast reaches both listeners, the self-removing one first, and the second
     * reaches only the other. The timeout fails the test if a broadcast never returns.
     */
    @Test(timeout = 5000)
    public void listenerRemovesItselfDuringBroadcast() {
        BaseListenerList<Runnable> list = new BaseListenerList<>();
        List<String> calls = new ArrayList<>();
        list.addLsnr(new Runnable() {
            @Override
            public void run() {
                calls.add("once");
                list.remLsnr(this);
            }
        });
        list.addLsnr(() -> calls.add("other"));
        list.broadcast(Runnable::run);
        list.broadcast(Runnable::run);
        assertEquals(Arrays.asList("once", "other", "other"), calls);
    }
}
