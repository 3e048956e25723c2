/*
 * Reports app lifecycle usage through UserLog with one lazily created instance shared by the
 * static onResume, onPause and onStop entry points. The first resume queues a start event.
 * Foreground time is measured with SystemClock.elapsedRealtime and sent as an end event at three
 * points: every 20 minutes of live time, 30 seconds after a pause, or at stop when connected.
 * Events are queued as LogRecord entries, and mSendLogInternal is handed to NetConnectionHelper to
 * flush them. All timers share one main-thread Handler.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.NetConnectionHelper;
import cn.seldanix.process_utils.SeldaNixPackageInfo;

import java.util.ArrayList;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.userlog.UserLog;

public class LifecycleLogger {

  private static LifecycleLogger sInstance = null;
  private TvMainActivity mTvMainActivity = null;

  Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

  // Pending log before network initially connected.
  private class LogRecord {
    public int logId_;
    /**
     * Held in milliseconds and divided by 1000 when sent, so 1200000 goes out as 1200.0 seconds.
     */
    public float duration_;

    LogRecord(int log_id, float duration) {
      logId_ = log_id;
      duration_ = duration;
    }
  }

  private ArrayList<LogRecord> mPendingLogs = new ArrayList<LogRecord>();

  private static final String TAG = "LifecycleLogger";
  private static final int DURATION_REPORT_PERIOD = 1200000; // 20mins
  private String mApkVersionName;
  private String mMainContentId;
  private String mContentId;
  private boolean mStartLogged = false;
  /**
   * Foreground milliseconds not yet reported; mLogDuration resets it to 0 after each send.
   */
  private long mAccumulateLiveTime = 0;
  /**
   * elapsedRealtime mark where the current measuring window began.
   */
  private long mAccumulateStartTime = 0;

  private Runnable mPeriodicityReportDuration = new Runnable() {
    @Override
    public void run() {
      Log.i(TAG, "Do log duration");
      accumulateLiveTime();
      sendUpdateDurationLog(0);
      // Reschedules itself, so once started it fires every 20 minutes until pauseLogger removes
      // it.
      mMainThreadHandler.postDelayed(mPeriodicityReportDuration, DURATION_REPORT_PERIOD);
    }
  };

  private Runnable mLogDuration = new Runnable() {
    @Override
    public void run() {
      // Sends nothing when no time has accumulated or no start event was queued yet.
      if (mAccumulateLiveTime > 0 && mStartLogged) {
        sendLog(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END, mAccumulateLiveTime);
        mAccumulateLiveTime = 0;
      }
    }
  };

  private Runnable mSendLogInternal = new Runnable() {
    @Override
    public void run() {
      LogRecord record = null;
      for (int i = 0; i < mPendingLogs.size(); ++i) {
        record = mPendingLogs.get(i);
        UserLog.packUserLogMessage(record.logId_,
          record.duration_ / 1000.0f,
          mApkVersionName,
          mContentId,
          mMainContentId,
          true);
        Log.i(TAG, "Send log: id=" + record.logId_ + " duration=" + record.duration_ / 1000.0f);
      }
      // Clearing after the loop means each queued record is packed once per run.
      mPendingLogs.clear();
    }
  };

  private LifecycleLogger(TvMainActivity main_activity) {
    mTvMainActivity = main_activity;
    mApkVersionName = CurrentAppVersion.getVerName(main_activity.getActualActivity());
    try {
      mContentId = SeldaNixPackageInfo.getSelfApplicationMetaData(main_activity.getActualActivity(), "SeldaNixContentId", "");
    } catch (PackageManager.NameNotFoundException e) {
      // Fallback content id when the package lookup throws.
      mContentId = "ContentIdError";
    }
    // The main content id starts out equal to the app's own content id.
    mMainContentId = mContentId;
    sInstance = this;
  }

  public static void onResume(TvMainActivity main_activity) {
    ensureInit(main_activity);
    sInstance.restartLogger();
  }

  public static void onPause(TvMainActivity main_activity) {
    ensureInit(main_activity);
    sInstance.pauseLogger();
  }

  public static void onStop(TvMainActivity main_activity) {
    ensureInit(main_activity);
    if (NetConnectionHelper.isConnected()) {
      sInstance.doLastLogging();
    }
  }

  private static void ensureInit(TvMainActivity main_activity) {
    if (sInstance == null) {
      sInstance = new LifecycleLogger(main_activity);
    }
  }

  private void restartLogger() {
    Log.i(TAG, "restartLogger");
    if (!mStartLogged) {
      // Only the first resume queues the start event, because the flag is never reset.
      sendLog(UserLog.USER_ACTION_TV_SERVICE_CLIENT_START,  0);
      mStartLogged = true;
    }
    mAccumulateStartTime = SystemClock.elapsedRealtime();
    // Subtracts live time accumulated but not yet reported. For example, with 300000 ms pending,
    // the next report comes after 900000 ms. At 1200000 ms or more, it runs at once.
    if (DURATION_REPORT_PERIOD - mAccumulateLiveTime > 0) {
      mMainThreadHandler.postDelayed(mPeriodicityReportDuration, DURATION_REPORT_PERIOD - mAccumulateLiveTime);
    } else {
      mPeriodicityReportDuration.run();
    }
  }

  private void pauseLogger() {
    Log.i(TAG, "pauseLogger");
    accumulateLiveTime();
    mMainThreadHandler.removeCallbacks(mPeriodicityReportDuration);
    // The end event goes out 30000 ms later; restartLogger does not remove this post.
    sendUpdateDurationLog(30000);
  }

  private void sendUpdateDurationLog(int delay) {
    // Removing any earlier post first leaves at most one pending duration send.
    mMainThreadHandler.removeCallbacks(mLogDuration);
    if (delay != 0) {
      mMainThreadHandler.postDelayed(mLogDuration, delay);
    } else {
      mLogDuration.run();
    }
  }

  private void accumulateLiveTime() {
    // Adds the time since the last mark and moves the mark, so repeated calls never count the same
    // interval twice.
    mAccumulateLiveTime += SystemClock.elapsedRealtime() - mAccumulateStartTime;
    mAccumulateStartTime = SystemClock.elapsedRealtime();
  }

  private void sendLog(int log_id, float duration) {
    mPendingLogs.add(new LogRecord(log_id, duration));
    NetConnectionHelper.callWhenNetworkConnected(mSendLogInternal, true);
  }

  private void doLastLogging() {
    if (mAccumulateLiveTime > 0 && mStartLogged) {
      sInstance.mLogDuration.run();
      // Blocks the calling thread for 500 ms after queuing the final end event.
      SystemClock.sleep(500);
    }
  }
}
