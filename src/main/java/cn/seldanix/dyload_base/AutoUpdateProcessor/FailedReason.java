/*
 * Keeps the numeric code of the latest update failure for the whole process and logs each failure
 * with its module and message.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.util.Log;

/**
 * Keeps and logs the last reason an update step failed.
 */
public class FailedReason
{
    private static final String TAG = "FailedReason";
    private static final String APK_MODULE = "ApkUpdate";

    /**
     * Stays 0 until a failure is set, and each call overwrites it, so only the last code is kept.
     */
    private static int mLastReason = 0;

    public static synchronized void setFailedReason(String module, int reason, String message)
    {
        mLastReason = reason;
        Log.e(TAG, module + " failed, reason " + reason + ": " + message);
    }

    public static void setApkFailedReason(int reason, String message)
    {
        setFailedReason(APK_MODULE, reason, message);
    }

    public static synchronized int getLastReason()
    {
        return mLastReason;
    }
}
