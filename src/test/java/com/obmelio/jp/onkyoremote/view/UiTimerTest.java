/*
 * Checks that UiTimer drops a run that fired on its own thread and was posted to the main looper,
 * once the same slot is scheduled again before the looper handles that post. The test waits until
 * the main looper has work queued, reschedules slot 0 with a long delay, and then idles the
 * looper: the stale post must not run, and the slot must still count as running.
 */
package com.obmelio.jp.onkyoremote.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiTimerTest {
    @Test
    public void aRunFiredBeforeItsSlotIsScheduledAgainIsDropped() throws Exception {
        List<String> runs = new ArrayList<>();
        UiTimer timer = new UiTimer(new Handler(Looper.getMainLooper()), 1);
        timer.schedule(0, 0, () -> runs.add("old"));
        // Polls every 10 ms until the main looper has queued work, failing after 5 s. The test
        // thread posts nothing itself, so the queued work comes from the timer's fire.
        for (long end = System.currentTimeMillis() + 5000; shadowOf(Looper.getMainLooper()).isIdle(); ) {
            assertTrue("the timer fired", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // Rescheduling slot 0 while the old fire waits in the queue is the case under test; the
        // new delay keeps the new run from firing during the check.
        timer.schedule(0, 60000, () -> runs.add("new"));
        // Runs the queued post; it must find the slot rescheduled and do nothing, which leaves
        // runs empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", runs.toString());
        assertTrue(timer.isRunning(0));
    }
}
