package org.chromium.caster_receiver_apk.CustomApp;

import android.os.SystemClock;
import android.util.Log;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * Stands in for the analytics service the app reports its page time to, which is not rebuilt
 * here: it only logs the page's start and end and the time between.
 */
public class XiaomiStatistics {
    private static final String TAG = "XiaomiStatistics";
    private static long sPageStartMs = -1;

    public static void initialize(TvMainActivity activity) {
        Log.i(TAG, "initialize(): " + activity.getPackageName());
    }

    public static void recordPageStart() {
        sPageStartMs = SystemClock.elapsedRealtime();
        Log.i(TAG, "recordPageStart()");
    }

    public static void recordPageEnd() {
        long spent = sPageStartMs < 0 ? 0 : SystemClock.elapsedRealtime() - sPageStartMs;
        Log.i(TAG, "recordPageEnd(): " + spent + " ms on the page");
    }
}
