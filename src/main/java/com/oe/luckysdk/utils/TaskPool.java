/*
 * Hands out two shared TaskPoolPort instances, created once when the class loads, one per mode;
 * the default and random getters return the same object.
 */
package com.oe.luckysdk.utils;

public class TaskPool {
    public static final int TASK_POOL_MODE_ASYNC_RANDOM = 0;
    public static final int TASK_POOL_MODE_ASYNC_SEQUENTIAL = 1;
    public static final int TASK_POOL_MODE_DEFAULT = TASK_POOL_MODE_ASYNC_RANDOM;
    /**
     * Equals the count of mode constants here, one above the highest value, so the defined modes
     * span 0 and 1.
     */
    public static final int MAX_TASK_POOL_MODE = 2;
    private static final TaskPoolPort randomPool = new TaskPoolPort(TASK_POOL_MODE_ASYNC_RANDOM);
    private static final TaskPoolPort sequentialPool = new TaskPoolPort(TASK_POOL_MODE_ASYNC_SEQUENTIAL);

    public static TaskPoolPort DefTaskPool() {
        // The default getter returns this same random-mode instance, so it also follows any change
        // to TASK_POOL_MODE_DEFAULT only if edited by hand.
        return randomPool;
    }

    public static TaskPoolPort DefRandTaskPool() {
        return randomPool;
    }

    public static TaskPoolPort DefSeqTaskPool() {
        return sequentialPool;
    }
}
