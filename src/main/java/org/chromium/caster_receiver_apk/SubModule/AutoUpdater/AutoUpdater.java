/*
 * Base class for updaters that check for and apply an update in the background and report status
 * and progress to a listener. getInstance keeps one instance per concrete subclass, and
 * setBaseInfo must supply the Context before a check, because the market-code and prop lookups
 * read it. checkToUpdate runs a status machine: Checking, the subclass's onCheckUpdate, a purged
 * cache directory, then onProcessUpdate, ending in ReadyForUpdate unless a notify helper moved the
 * status elsewhere. Every status change goes through changeAndNotifyStatus, which fires the
 * listener callbacks that match the new state.
 */
package org.chromium.caster_receiver_apk.SubModule.AutoUpdater;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.dyload_base.AutoUpdateProcessor.FailedReason;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AutoUpdater {
    protected static final String TAG = "AutoUpdater";
    protected Context mContext = null;
    protected String mCacheDir = null;

    /**
     * Starts true so the first check passes the gate in checkToUpdate. It is cleared when a check
     * starts and set back to true after the first-run skip or a -19 failure, so a later call can
     * run again even when the status is not Idle.
     */
    private boolean mUpdatePermission = true;
    private boolean mDisableUpgrade = false;
    private UpdateStatus mUpdateStatus = UpdateStatus.STATUS_Idle;
    private double mUpdateProgress = 0;
    private int mFailedReason = 0;
    private boolean mForceCheckUpdate = false;
    private UpdateListener mUpdateListener = null;

    /**
     * Shared by all subclasses; each concrete subclass maps to its single instance.
     */
    private static ConcurrentHashMap<Class<?>, Object> mInstanceMap = new ConcurrentHashMap<Class<?>, Object>();

    public interface UpdateListener {
        public void onStatusChanged(UpdateStatus status);
        public void onProgressUpdated(double current_progress);
        public void onFinished(UpdateStatus status);
        public void onFailed(int reason);
    }

    public enum UpdateStatus {
        STATUS_Idle,
        STATUS_Checking,
        STATUS_Processing,
        STATUS_ReadyAtPrevTime,
        STATUS_ReadyForUpdate,
        STATUS_Latest,
        STATUS_Failed;
    }

    /**
     * Double-checked lookup under the class lock. It returns null when the class is not an
     * AutoUpdater subclass or when newInstance throws, which needs an accessible no-argument
     * constructor.
     */
    public static <T> T getInstance(Class<T> instance_class) {
        Object instance = mInstanceMap.get(instance_class);
        if(instance == null){
            synchronized (AutoUpdater.class) {
                instance = mInstanceMap.get(instance_class);
                if(instance == null) {
                    if(AutoUpdater.class.isAssignableFrom(instance_class)) {
                        try {
                            instance = instance_class.newInstance();
                            mInstanceMap.put(instance_class, instance);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return (T)instance;
    }

    public void setBaseInfo(Context context, boolean disable_upgrade) {
        mContext = context;
        mDisableUpgrade = disable_upgrade;
    }

    /**
     * Each call starts a new background-priority thread. Whether a check actually runs is decided
     * by the synchronized gate in checkToUpdate.
     */
    public void checkToUpdateAsync(final boolean force_update, final UpdateListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                checkToUpdate(force_update, listener);
            }
        }).start();
    }

    /**
     * Returns false while a check or process step is running. Otherwise it resets status, progress
     * and reason without notifying anyone, then reruns with the force flag from the last call.
     */
    public boolean recheckToUpdateAsync(UpdateListener listener) {
        boolean ret = false;
        if(mUpdateStatus != UpdateStatus.STATUS_Checking
                && mUpdateStatus != UpdateStatus.STATUS_Processing) {
            mUpdateStatus = UpdateStatus.STATUS_Idle;
            mUpdateProgress = 0;
            mFailedReason = 0;
            mUpdateListener = null;

            checkToUpdateAsync(mForceCheckUpdate, listener);
            ret = true;
        }
        return ret;
    }

    private void checkToUpdate(boolean force_update, final UpdateListener listener) {
        int ret = 0;

        // The listener is stored before the gate, so a rejected call still reports the current
        // status to the new listener through forceNotifyStatus.
        mUpdateListener = listener;
        mForceCheckUpdate = force_update;
        synchronized (UpdateStatus.class) {
            // The check proceeds when the status is Idle or permission is set. For example, after
            // a run ends as Latest with permission cleared, a second call only re-reports Latest.
            if(mUpdateStatus == UpdateStatus.STATUS_Idle
                    || mUpdatePermission) {
                mUpdatePermission = false;
                Log.w(TAG, "Start to update " + this.getClass().getSimpleName());
                changeAndNotifyStatus(UpdateStatus.STATUS_Checking);
            } else {
                forceNotifyStatus();
                return;
            }
        }

        // A debug build or disabled upgrades end as Latest without touching the cache directory.
        if (AutoUpdateBaseInfo.getMarketCode(mContext) == DyLoadConstantsDup.MarketCodeForDebug) {
            Log.w(TAG, "Current version is for debug, will be not check new version for " + this.getClass().getSimpleName());
            noNeedUpdateNotify();
        } else if (mDisableUpgrade) {
            Log.w(TAG, "Current market is disable " + this.getClass().getSimpleName());
            noNeedUpdateNotify();
        } else {
            // On the first run of a subclass this gives -18, so the run ends as Failed, and
            // permission is restored so the next call proceeds.
            ret = checkFirstRun();
            if (ret != 0) {
                updateFailedNotify(ret);
                mUpdatePermission = true;
            } else {
                // If the subclass leaves the status at Checking or moves it to Processing, the
                // update goes on. Calling one of the notify helpers instead ends the run here.
                onCheckUpdate(mForceCheckUpdate);
                if(mUpdateStatus == UpdateStatus.STATUS_Checking
                        || mUpdateStatus == UpdateStatus.STATUS_Processing) {
                    ret = purgeCacheDir();
                    if (ret != 0) {
                        updateFailedNotify(ret);
                    } else {
                        changeAndNotifyStatus(UpdateStatus.STATUS_Processing);
                        onProcessUpdate();
                        // onProcessUpdate reports failure by changing the status away from
                        // Processing. A -19 reason reopens the gate for a later call.
                        if(mUpdateStatus != UpdateStatus.STATUS_Processing) {
                            if(mFailedReason == -19) {
                                mUpdatePermission = true;
                            }
                        } else {
                            // refreshUpdateProgress keeps the status at Processing, so only the
                            // progress callback fires before the final ReadyForUpdate.
                            refreshUpdateProgress(100D);
                            changeAndNotifyStatus(UpdateStatus.STATUS_ReadyForUpdate);
                        }
                    }
                }
            }
        }
    }

    public UpdateStatus getUpdateStatus() {
        return mUpdateStatus;
    }

    public double getUpdateProgress() {
        return mUpdateProgress;
    }

    public int getUpdateFailedReason() {
        return mFailedReason;
    }

    /**
     * changeAndNotifyStatus does nothing when the status is already Processing, so onStatusChanged
     * fires only on the first progress report of a run.
     */
    protected void refreshUpdateProgress(double progress) {
        mUpdateProgress = progress;
        changeAndNotifyStatus(UpdateStatus.STATUS_Processing);
        if(mUpdateListener != null) {
            mUpdateListener.onProgressUpdated(mUpdateProgress);
        }
    }

    /**
     * Progress is set to 100 before the status change, so getUpdateProgress reads 100 when the
     * listener gets its terminal callback.
     */
    protected void readyAtPrevTimeNotify() {
        mUpdateProgress = 100D;
        changeAndNotifyStatus(UpdateStatus.STATUS_ReadyAtPrevTime);
    }

    protected void noNeedUpdateNotify() {
        mUpdateProgress = 100D;
        changeAndNotifyStatus(UpdateStatus.STATUS_Latest);
    }

    /**
     * The reason is stored before notifying so that onFailed passes it along.
     */
    protected void updateFailedNotify(int failed_reason) {
        mFailedReason = failed_reason;
        mUpdateProgress = 100D;
        changeAndNotifyStatus(UpdateStatus.STATUS_Failed);
    }

    protected abstract void onCheckUpdate(boolean force_update);
    protected abstract void onProcessUpdate();

    /**
     * Removes and then recreates the directory, returning the first nonzero code: -10 if removal
     * or creation fails, -11 if creation throws.
     */
    protected int purgeCacheDir() {
        Log.d(TAG,"purge cache folder: " + mCacheDir);
        int ret = 0;

        ret = removeCacheDir();
        if (ret == 0) {
            ret = createCacheDir();
        }

        return ret;
    }

    @SuppressLint("NewApi")
    private int createCacheDir() {
        int ret = 0;
        try {
            if (!DiskIOUtils.createDir(mCacheDir)) {
                Log.e(TAG, "can't make dir " + mCacheDir);
                ret = -10;
                FailedReason.setFailedReason(TAG, ret, "create dir failed. path:" + mCacheDir + " diskfree:" + DiskIOUtils.getFreeSpace(mCacheDir));
            } else {
                // 0755 gives the owner read, write and execute, and gives everyone else read and
                // execute.
                DiskIOUtils.chmod(mCacheDir, 0755);
            }
        } catch (Exception e) {
            Log.e(TAG, "can't make dir or chmod" + mCacheDir);
            ret = -11;
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw, true));
            FailedReason.setFailedReason(TAG, ret, sw.toString());
        }

        return ret;
    }

    private int removeCacheDir() {
        // Success is judged by whether the path still exists afterwards, not by what the delete
        // call returns.
        DiskIOUtils.deleteFileOrDir(mCacheDir);
        int ret = 0;
        if (DiskIOUtils.isFileExist(mCacheDir)) {
            Log.e(TAG, "can't remove dir " + mCacheDir);
            ret = -10;
            FailedReason.setFailedReason(TAG, ret, "remove dir failed. path:" + mCacheDir);
        }
        return ret;
    }

    // The first run of each updater is only recorded in the props and skips the update
    private int checkFirstRun() {
        // The prop holds semicolon-joined class names with the newest first. For example, an empty
        // value becomes "a.B;" after the first run of a.B.
        String first_run_flags = DyLoadConstantsDup.getDyLoadProp(mContext, "autoupdate_first_run_flags");
        if(first_run_flags == null) {
            first_run_flags = "";
        }

        String updater_name = getClass().getName();

        int ret = 0;
        // This is a substring test against the whole flag string.
        if(!first_run_flags.contains(updater_name)) {
            DyLoadConstantsDup.setDyLoadProp(mContext, "autoupdate_first_run_flags", updater_name + ";" + first_run_flags);
            Log.w(TAG, "It's first time to run, ignore auto update.");
            ret = -18;
            FailedReason.setFailedReason(TAG, ret, "first time to run, ignore auto update.");
        }

        return ret;
    }

    /**
     * Listeners hear only about real transitions; setting the same status again is silent.
     */
    private void changeAndNotifyStatus(UpdateStatus status) {
        if(mUpdateStatus != status) {
            mUpdateStatus = status;
            forceNotifyStatus();
        }
    }

    /**
     * onStatusChanged always comes first. ReadyForUpdate, ReadyAtPrevTime and Latest then get
     * onFinished, and Failed gets onFailed with the stored reason. The in-progress states get no
     * further callback.
     */
    private void forceNotifyStatus() {
        if(mUpdateListener != null) {
            mUpdateListener.onStatusChanged(mUpdateStatus);
            switch (mUpdateStatus) {
                case STATUS_ReadyForUpdate:
                case STATUS_ReadyAtPrevTime:
                case STATUS_Latest:
                    mUpdateListener.onFinished(mUpdateStatus);
                    break;
                case STATUS_Failed:
                    mUpdateListener.onFailed(mFailedReason);
                    break;
                case STATUS_Idle:
                case STATUS_Checking:
                case STATUS_Processing:
                default:
                    break;
            }
        }
    }
}
