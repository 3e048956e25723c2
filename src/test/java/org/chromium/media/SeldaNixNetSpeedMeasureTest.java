/*
 * Checks that SeldaNixNetSpeedMeasure saves the lowest and highest peak speeds across measure
 * runs, with TrafficStats.getUidRxBytes shadowed to return a counter the test raises. Start and
 * stop are asynchronous, so runs are watched from outside by scanning every thread's stack for a
 * startMeasure frame.
 */
package org.chromium.media;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.TrafficStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.FloatBuffer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeldaNixNetSpeedMeasureTest.ShadowRx.class)
public class SeldaNixNetSpeedMeasureTest {
    /** The bytes this app received, as the test sets them. */
    @Implements(TrafficStats.class)
    public static class ShadowRx {
        /**
         * Written by the test thread and read by the measuring thread.
         */
        static volatile long bytes;
        /**
         * Ignores uid and returns the counter for any app.
         */
        @Implementation protected static long getUidRxBytes(int uid) { return bytes; }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /** "min/max" as saved. */
    private String saved() {
        FloatBuffer min = FloatBuffer.allocate(1), max = FloatBuffer.allocate(1);
        // getNetSpeed writes the saved values into index 0 of each buffer.
        SeldaNixNetSpeedMeasure.getNetSpeed(context, min, max);
        return min.get(0) + "/" + max.get(0);
    }

    /** The threads in a measure run (only those sleeping between samples, if asked). */
    private static int measuring(boolean sleeping) {
        // Counts the threads with a startMeasure frame; with sleeping set, only those whose top
        // frame is a sleep method, that is, waiting between samples.
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                if (e.getMethodName().equals("startMeasure")
                        && (!sleeping || stack[0].getMethodName().startsWith("sleep"))) n++;
        return n;
    }

    /** Runs a measure that receives the given bytes in its first interval, then stops it. */
    private void measure(long received, boolean startTwice) throws Exception {
        SeldaNixNetSpeedMeasure measurer = SeldaNixNetSpeedMeasure.getInstance();
        measurer.startMeasureAsync(context);
        while (measuring(true) == 0) Thread.sleep(10);
        if (startTwice) {
            // A second start returns the same instance and must not start a second run: one thread
            // still measures after 100 ms.
            assertSame(measurer, SeldaNixNetSpeedMeasure.getInstance());
            measurer.startMeasureAsync(context);
            Thread.sleep(100);
            assertEquals(1, measuring(false));
        }
        ShadowRx.bytes += received;
        long started = System.currentTimeMillis();
        measurer.stopMeasureAsync();
        while (measuring(false) > 0) Thread.sleep(10);
        // Stopping must take effect within 5 s.
        assertTrue(System.currentTimeMillis() - started < 5000);
    }

    @Test public void measuresKeepTheLowestAndHighestPeaks() throws Exception {
        // Before any run both saved values are 0.
        assertEquals("0.0/0.0", saved());
        measure(1_000_000, true);
        String peak = saved().split("/")[1];
        assertTrue(Float.parseFloat(peak) > 0);
        // The first run's peak becomes both the lowest and the highest value; a run that receives
        // no bytes then lowers the lowest to 0 and leaves the highest.
        assertEquals(peak + "/" + peak, saved());
        measure(0, false);
        assertEquals("0.0/" + peak, saved());
    }
}
