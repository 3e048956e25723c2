/*
 * Reports the screen turning off and on to the page while registered, calling
 * SystemJs.onDispatchScreenOnOffEvent with "on", "off" or "unknown". unregisterStatusReceiver only
 * has an effect after registerStatusReceiver, and clearing the receiver field lets a second
 * unregister call do nothing. When the screen goes off and QCastSurfaceInterface.isVR() is false,
 * the receiver schedules the app's launch intent three seconds ahead and then asks the activity to
 * prepare to exit, so the app is started again after it leaves.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import org.chromium.base.QCastSurfaceInterface;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.SeldaNixContentViewProxy;

public class ScreenStatusUi {

    private static final String TAG = "ScreenStatusUi";

    private TvMainActivity mTvMainActivity;
    private ScreenBroadcastReceiver mScreenBroadcastReceiver;

    public ScreenStatusUi(final TvMainActivity tvmain_activity) {
        mTvMainActivity = tvmain_activity;
    }

    /**
     * The receiver is registered on the activity from getActualActivity, and unregister uses the
     * same call, so both must reach the same activity.
     */
    public void registerStatusReceiver() {
        mScreenBroadcastReceiver = new ScreenBroadcastReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        mTvMainActivity.getActualActivity().registerReceiver(mScreenBroadcastReceiver, intentFilter);

        Log.i(TAG, "ScreenStatusUi is registered.");
    }

    public void unregisterStatusReceiver() {
        if(mScreenBroadcastReceiver != null) {
            mTvMainActivity.getActualActivity().unregisterReceiver(mScreenBroadcastReceiver);
            // Clearing the field makes a repeat call, or a call with no prior register, skip the
            // unregister.
            mScreenBroadcastReceiver = null;
            Log.i(TAG, "ScreenStatusUi is unregisted.");
        }
    }

    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "screen status received: " + intent.getAction());

            // The filter admits only the two screen actions, so "unknown" is only a fallback.
            String status = "unknown";
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                status = "off";
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                status = "on";
            }
            String jscode = "SystemJs.onDispatchScreenOnOffEvent('" + status + "')";

            mTvMainActivity.quickGet(SeldaNixContentViewProxy.class).evaluateJavaScript(jscode);

            if(status == "off" && !QCastSurfaceInterface.isVR()) {
                Context appctx = mTvMainActivity.getApplicationContext();

                // schedule a relaunch, then exit
                Intent launcher_intent = appctx.getPackageManager().getLaunchIntentForPackage(appctx.getPackageName());
                PendingIntent pending_intent = PendingIntent.getActivity(appctx, 0, launcher_intent, launcher_intent.getFlags());
                AlarmManager manager = (AlarmManager)appctx.getSystemService(Context.ALARM_SERVICE);
                // RTC counts wall-clock time, so the launch intent fires 3000 ms after this
                // broadcast; it is scheduled before prepareToExit so the alarm is already pending
                // when the app exits.
                manager.set(AlarmManager.RTC, System.currentTimeMillis() + 3000L, pending_intent);
                
                mTvMainActivity.prepareToExit();
            }
        }
    };
    
}
