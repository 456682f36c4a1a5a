package com.oe.luckysdk.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on background threads: mode {@link TaskPool#TASK_POOL_MODE_ASYNC_RANDOM} on a pool whose tasks may
 * run side by side, mode {@link TaskPool#TASK_POOL_MODE_ASYNC_SEQUENTIAL} on one worker, in the order they fall due.
 * Tasks are matched by identity when cancelled. A task that throws is logged and leaves its worker running.
 */
public class TaskPoolPort {
    private static final String TAG = TaskPoolPort.class.getSimpleName();
    private static final int RANDOM_POOL_THREADS = 4;

    private final ScheduledThreadPoolExecutor executor;
    private final Map<Runnable, List<ScheduledFuture<?>>> delayed = new IdentityHashMap<>();
    private final Map<Runnable, List<ScheduledFuture<?>>> cycles = new IdentityHashMap<>();

    public TaskPoolPort(int mode) {
        if (mode < 0 || mode >= TaskPool.MAX_TASK_POOL_MODE)
            throw new IllegalArgumentException("Unknown task pool mode: " + mode);
        final String name = mode == TaskPool.TASK_POOL_MODE_ASYNC_SEQUENTIAL ? "TaskPool-seq" : "TaskPool-rand";
        executor = new ScheduledThreadPoolExecutor(mode == TaskPool.TASK_POOL_MODE_ASYNC_SEQUENTIAL ? 1 : RANDOM_POOL_THREADS, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
        executor.setRemoveOnCancelPolicy(true);
    }

    public boolean PushTask(Runnable task) {
        return PushTask(task, 0);
    }

    public boolean PushTask(final Runnable task, long delayMs) {
        if (task == null)
            return false;
        synchronized (delayed) {
            final ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
            self[0] = executor.schedule(() -> {
                synchronized (delayed) {
                    forget(delayed, task, self[0]);
                }
                runSafely(task);
            }, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
            remember(delayed, task, self[0]);
        }
        return true;
    }

    /**
     * @return true only when a pending run of the task was stopped and will now never happen; false when it has
     * already started or was never pushed.
     */
    public boolean CancelTask(Runnable task) {
        boolean cancelled = false;
        synchronized (delayed) {
            List<ScheduledFuture<?>> pending = delayed.remove(task);
            if (pending != null)
                for (ScheduledFuture<?> f : pending)
                    cancelled |= f.cancel(false);
        }
        return cancelled;
    }

    public void PushCycTask(final Runnable task, long periodMs, long firstDelayMs) {
        if (task == null)
            return;
        synchronized (cycles) {
            remember(cycles, task, executor.scheduleWithFixedDelay(() -> runSafely(task),
                    Math.max(0, firstDelayMs), Math.max(1, periodMs), TimeUnit.MILLISECONDS));
        }
    }

    public void CancelCycTask(Runnable task) {
        List<ScheduledFuture<?>> running;
        synchronized (cycles) {
            running = cycles.remove(task);
        }
        if (running != null)
            for (ScheduledFuture<?> f : running)
                f.cancel(false);
    }

    private static void remember(Map<Runnable, List<ScheduledFuture<?>>> map, Runnable task, ScheduledFuture<?> f) {
        List<ScheduledFuture<?>> list = map.get(task);
        if (list == null)
            map.put(task, list = new ArrayList<>());
        list.add(f);
    }

    private static void forget(Map<Runnable, List<ScheduledFuture<?>>> map, Runnable task, ScheduledFuture<?> f) {
        List<ScheduledFuture<?>> list = map.get(task);
        if (list != null && list.remove(f) && list.isEmpty())
            map.remove(task);
    }

    private static void runSafely(Runnable task) {
        try {
            task.run();
        } catch (Throwable e) {
            Log.e(TAG, "Task " + task + " failed", e);
        }
    }
}
