/*
 * Boots the scheduler module and uses the TaskSchedulerProvider it registers to check one-shot and
 * fixed-rate timing. Tasks record their run times and count down latches, so the test thread waits
 * with a timeout. The second test also shows that a failing periodic task keeps running, and that
 * cancelling or releasing the module stops further runs. It also checks that a zero period, and
 * any scheduling after release, are rejected.
 */
package com.qualara.ae.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.utilities.services.ServiceRegistrar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Tasks given to the scheduler the scheduler module registers run at their time.
 */
class SchedulerModuleTest {

    @Test
    void aTaskRunsAtItsTimeNotBeforeAndAPastTimeRunsAtOnce() throws Exception {
        SchedulerModule module = new SchedulerModule();
        module.boot();
        try {
            TaskSchedulerProvider scheduler = ServiceRegistrar.get().getService(TaskSchedulerProvider.class);
            // One-element arrays let the lambdas store a value, since captured locals must be
            // effectively final.
            final long[] ranAt = new long[1];
            final CountDownLatch done = new CountDownLatch(2);
            long at = System.currentTimeMillis() + 300;
            scheduler.schedule(() -> {
                ranAt[0] = System.currentTimeMillis();
                done.countDown();
            }, new Date(at));
            long before = System.currentTimeMillis();
            final long[] pastRanAt = new long[1];
            scheduler.schedule(() -> {
                pastRanAt[0] = System.currentTimeMillis();
                done.countDown();
            }, new Date(before - 60000));
            assertTrue(done.await(5, TimeUnit.SECONDS));
            // The task must not run before its due time, as measured by the wall clock.
            assertTrue(ranAt[0] >= at, "ran " + (at - ranAt[0]) + " ms early");
            // The past-time task must start within 250 ms of being scheduled.
            assertTrue(pastRanAt[0] - before < 250, "a past time waited " + (pastRanAt[0] - before) + " ms");
        } finally {
            module.release();
        }
    }

    @Test
    void aRepeatedTaskRunsEveryPeriodThroughFailuresUntilCancelledOrStopped() throws Exception {
        SchedulerModule module = new SchedulerModule();
        module.boot();
        TaskSchedulerProvider scheduler = ServiceRegistrar.get().getService(TaskSchedulerProvider.class);
        // Synchronized because runs are added from scheduler threads and read from the test
        // thread.
        final List<Long> runs = Collections.synchronizedList(new ArrayList<Long>());
        final CountDownLatch four = new CountDownLatch(4);
        long first = System.currentTimeMillis() + 100;
        ScheduledFuture<?> future = scheduler.schedule(() -> {
            runs.add(System.currentTimeMillis());
            four.countDown();
            // Every run throws, yet the latch reaches four, so an exception does not end the
            // repetition.
            throw new IllegalStateException("run " + runs.size() + " fails");
        }, new Date(first), 100);
        assertTrue(four.await(5, TimeUnit.SECONDS));
        // cancel(false) lets a run already in progress finish, so the count is taken after it.
        future.cancel(false);
        int counted = runs.size();
        // Waiting three periods must add no runs.
        Thread.sleep(300);
        assertEquals(counted, runs.size(), "ran after it was cancelled");
        // Fixed rate: the n-th run is due n periods after the first time.
        for (int n = 0; n < 4; n++) {
            // Run 2, for example, is due 200 ms after the first time.
            assertTrue(runs.get(n) >= first + n * 100L, "run " + n + " early");
        }
        // A period of 0 is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> scheduler.schedule(() -> { }, new Date(), 0));

        final boolean[] ran = new boolean[1];
        // Due 200 ms out, but the module is released at once. After 400 ms, past its due time, it
        // must still not have run.
        scheduler.schedule(() -> ran[0] = true, new Date(System.currentTimeMillis() + 200));
        module.release();
        Thread.sleep(400);
        assertTrue(!ran[0], "a task ran after the scheduler stopped");
        // After release, scheduling fails with RejectedExecutionException.
        assertThrows(RejectedExecutionException.class, () -> scheduler.schedule(() -> { }, new Date()));
    }
}
