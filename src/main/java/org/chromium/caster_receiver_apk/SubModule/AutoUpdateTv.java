/*
 * Ties the package updater to the screen. The constructor takes the ApkUpdater instance and gives
 * it the application context. checkUpdateWhileNetworkConnected starts an asynchronous check with
 * mUpdateListener, either at once or when the network comes up. Only a finish with
 * STATUS_ReadyForUpdate posts showUpdateDialog to the main thread, which reads the package path,
 * version name and description from the updater. Its install button hands the file to the system
 * installer; other statuses and failures are only logged.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.custom_dialog.CustomDialog;
import cn.seldanix.custom_dialog.CustomUpdateDialog;
import cn.seldanix.process_utils.NetConnectionHelper;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.caster_receiver_apk.R;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.ApkUpdater;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdater;
import org.chromium.caster_receiver_apk.TvMainActivity;

import java.io.File;

/**
 * Self update of the app on the TV: runs the APK updater and, when a new package is ready, offers
 * it in an update dialog whose install button opens Android's package installer.
 */
public class AutoUpdateTv {
    private static final String TAG = "AutoUpdateTv";
    private final TvMainActivity mTvMainActivity;
    private final ApkUpdater mApkUpdater;
    /**
     * The listener is called from the asynchronous check, so dialog work is posted through this
     * main-looper handler.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private CustomDialog mUpdateDialog = null;

    private final AutoUpdater.UpdateListener mUpdateListener = new AutoUpdater.UpdateListener() {
        @Override
        public void onStatusChanged(AutoUpdater.UpdateStatus status) {
            Log.i(TAG, "update status " + status);
        }

        @Override
        public void onProgressUpdated(double current_progress) {
        }

        @Override
        public void onFinished(AutoUpdater.UpdateStatus status) {
            // No other finishing status opens the dialog; those finishes end without any notice on
            // screen.
            if (status == AutoUpdater.UpdateStatus.STATUS_ReadyForUpdate) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showUpdateDialog();
                    }
                });
            }
        }

        @Override
        public void onFailed(int reason) {
            Log.w(TAG, "update failed, reason " + reason);
        }
    };

    /** The bridge client is taken as the helper hands it on; the update needs nothing of it. */
    public AutoUpdateTv(TvMainActivity activity, SeldaNixTvBridgeClient bridge_client) {
        mTvMainActivity = activity;
        // Passing false for disable_upgrade leaves upgrades on.
        mApkUpdater = AutoUpdater.getInstance(ApkUpdater.class);
        mApkUpdater.setBaseInfo(activity.getApplicationContext(), false);
    }

    /** With wait_for_network the check starts once the network is connected, else at once. */
    public void checkUpdateWhileNetworkConnected(final boolean force_update, boolean wait_for_network) {
        Runnable check = new Runnable() {
            @Override
            public void run() {
                mApkUpdater.checkToUpdateAsync(force_update, mUpdateListener);
            }
        };
        if (wait_for_network) {
            // The check then waits until NetConnectionHelper sees a connection.
            NetConnectionHelper.callWhenNetworkConnected(check, false);
        } else {
            check.run();
        }
    }

    private void showUpdateDialog() {
        // The path is read once and captured as final, so the install button uses the package that
        // was ready when this dialog was built.
        final String package_path = mApkUpdater.getPackagePath();
        Context ctx = mTvMainActivity.getActualActivity();
        // A dialog left from an earlier ready notice is dismissed, so only one update dialog is on
        // screen.
        if (mUpdateDialog != null) {
            mUpdateDialog.dismiss();
        }
        mUpdateDialog = new CustomUpdateDialog.Builder(ctx)
                .setTitle(ctx.getString(R.string.UPDATE_DIALOG_TITLE, mApkUpdater.getNewVersionName()))
                .setMessage(mApkUpdater.getNewDescription())
                .setPositiveButton(ctx.getString(R.string.UPDATE_DIALOG_INSTALL_BUTTON), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        install(package_path);
                    }
                })
                .setNegativeButton(ctx.getString(R.string.UPDATE_DIALOG_LATER_BUTTON), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        mUpdateDialog.show();
        // Focus goes to install, so OK on the remote installs right away.
        mUpdateDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
    }

    private void install(String package_path) {
        Log.i(TAG, "install " + package_path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file URI with the APK MIME type makes the system package installer take the intent.
        intent.setDataAndType(Uri.fromFile(new File(package_path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mTvMainActivity.getActualActivity().startActivity(intent);
    }
}
