/*
 * Checks that each of two failing calls leads to the process being killed exactly five seconds
 * later, using Robolectric's paused main looper and its record of killed processes.
 */
package com.norteren.ab;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/**
 * The check fails under Robolectric, as it must for a build that is not the signed app.
 */
@RunWith(RobolectricTestRunner.class)
public class SCTest {
    private static void assertKilledAfterFiveSeconds() {
        // Nothing is killed before the looper's clock moves.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // At 4999 ms the process is still alive, and one more millisecond reaches 5000 ms and the
        // kill.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Clears the record so the second check starts with no process marked as killed.
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void failedChecksEndTheProcess() {
        SC.sc(RuntimeEnvironment.getApplication(), null, "cert");
        assertKilledAfterFiveSeconds();
        SC.tx(RuntimeEnvironment.getApplication(), 1234);
        assertKilledAfterFiveSeconds();
    }
}
