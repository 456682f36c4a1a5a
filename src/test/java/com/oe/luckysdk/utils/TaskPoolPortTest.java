/*
 * Tests TaskPoolPort's ordering, delayed tasks, cancelling, and repeated tasks that cancel
 * themselves.
 */
package com.oe.luckysdk.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TaskPoolPortTest {
    @Test
    public void sequentialPoolRunsInOrderAndSurvivesAThrowingTask() throws Exception {
        TaskPoolPort pool = new TaskPoolPort(TaskPool.TASK_POOL_MODE_ASYNC_SEQUENTIAL);
        List<Integer> order = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // Immediate tasks run in push order and the throwing one does not stop the queue. The 150
        // ms task follows and the 300 ms latch ends the wait last, which gives 1, 2, 3.
        pool.PushTask(() -> order.add(3), 150);
        pool.PushTask(() -> order.add(1));
        pool.PushTask(() -> { throw new IllegalStateException("boom"); });
        pool.PushTask(() -> order.add(2));
        pool.PushTask(done::countDown, 300);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(1, 2, 3), order);
    }

    @Test
    public void cancelTaskAnswersWhetherThePendingRunWasStopped() throws Exception {
        TaskPoolPort pool = new TaskPoolPort(TaskPool.TASK_POOL_MODE_ASYNC_RANDOM);
        AtomicInteger runs = new AtomicInteger();
        Runnable pending = runs::incrementAndGet;
        pool.PushTask(pending, 500);
        // CancelTask answers true only while the run is still pending; a second cancel, or one
        // made after the 10 ms task has run, answers false.
        assertTrue(pool.CancelTask(pending));
        assertFalse(pool.CancelTask(pending));

        CountDownLatch ran = new CountDownLatch(1);
        Runnable quick = ran::countDown;
        pool.PushTask(quick, 10);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        Thread.sleep(50);
        assertFalse(pool.CancelTask(quick));
        // Sleeping past the original 500 ms delay shows that the cancelled task never ran.
        Thread.sleep(600);
        assertEquals(0, runs.get());
    }

    @Test
    public void cycleCancelledFromInsideItselfStops() throws Exception {
        TaskPoolPort pool = new TaskPoolPort(TaskPool.TASK_POOL_MODE_ASYNC_RANDOM);
        AtomicInteger runs = new AtomicInteger();
        // The third run cancels its own cycle. The 400 ms wait leaves room for many more runs at
        // 20, so a count of exactly 3 shows that the later runs were stopped.
        pool.PushCycTask(new Runnable() {
            @Override
            public void run() {
                if (runs.incrementAndGet() == 3)
                    pool.CancelCycTask(this);
            }
        }, 20, 0);
        Thread.sleep(400);
        assertEquals(3, runs.get());
    }
}
