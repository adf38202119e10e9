/*
 * Checks that Utilities.stageQueue runs posted runnables one at a time and in the order they were
 * posted. 200 tasks each append their index to a plain list. A final runnable releases a latch,
 * and the list must read 0 to 199 in order.
 */
package com.calbevex.hookup.util;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UtilitiesTest {

    @Test
    public void stageQueueRunsOneAtATimeInPostedOrder() throws Exception {
        final List<Integer> order = new ArrayList<Integer>();
        final CountDownLatch done = new CountDownLatch(1);
        for (int i = 0; i < 200; i++) {
            final int n = i;
            Utilities.stageQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // An unsynchronised list: only a single worker keeps it consistent.
                    order.add(n);
                    // Yields now and then to give any other worker thread a chance to interleave,
                    // which would show up as misordering.
                    if (n % 50 == 0) {
                        Thread.yield();
                    }
                }
            });
        }
        // Posted last, so it runs only after all 200 tasks if the queue keeps order.
        Utilities.stageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // A bounded wait turns a stalled queue into a failure instead of a hung test.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        for (int i = 0; i < 200; i++) {
            assertEquals(i, (int) order.get(i));
        }
    }
}
