/*
 * Shows a dialog while the network is down. The first call builds a CustomDialog with one button
 * that opens the system wireless settings, and later calls show that same dialog again.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import cn.seldanix.custom_dialog.CustomDialog;

import org.chromium.caster_receiver_apk.R;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * Network status with a dialog while the network is down; its button opens the system network
 * settings. NetworkStatusUi closes the dialog when the network is back.
 */
public class NetworkStatusUiCustom extends NetworkStatusUi {

    public NetworkStatusUiCustom(TvMainActivity activity) {
        super(activity);
    }

    @Override
    protected void showNetworkConfigDialog() {
        // The dialog is kept in mNetConfigDialog, so each later network drop reuses it and no
        // second dialog is built.
        if (mNetConfigDialog != null) {
            mNetConfigDialog.show();
            return;
        }
        DialogInterface.OnClickListener settingsLis = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                // The flag lets startActivity run from a context that need not be an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        };
        mNetConfigDialog = new CustomDialog.Builder(mContext)
                .setMessage(mContext.getResources().getString(R.string.TVnetworkanomalies))
                .setPositiveButton(mContext.getResources().getString(R.string.NETWORK_SETTINGS_BUTTON), settingsLis)
                .create();
        mNetConfigDialog.show();
        // Focus goes to the settings button, so the remote's OK key presses it at once.
        mNetConfigDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
    }
}
