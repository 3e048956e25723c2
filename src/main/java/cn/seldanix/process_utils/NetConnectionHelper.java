package cn.seldanix.process_utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Network state from the ConnectivityManager. init gives it the application context once at start;
 * from then on every connectivity change runs the status listeners, and the calls waiting for the
 * network run once when it connects.
 */
public class NetConnectionHelper
{
    private static final String TAG = "NetConnectionHelper";

    private static Context mContext = null;
    private static final List<Runnable> mStatusListeners = new ArrayList<Runnable>();
    private static final List<Runnable> mWaitingCalls = new ArrayList<Runnable>();

    public static void init(Context ctx)
    {
        mContext = ctx.getApplicationContext();
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onConnectivityChanged();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static NetworkInfo getActiveNetworkInfo()
    {
        if (mContext == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The type name of the active network (e.g. "WIFI", "ETHERNET"), "" when there is none.
     */
    public static String getLinkTypeName()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return info == null ? "" : info.getTypeName();
    }

    /**
     * The listener runs on the main thread after every connectivity change.
     */
    public static void registerNetStatusListener(Runnable listener)
    {
        synchronized (mStatusListeners) {
            mStatusListeners.add(listener);
        }
    }

    /**
     * Runs r at once when the network is connected, else once when it connects (on the main thread,
     * where connectivity changes are heard). With run_on_main_thread a call made now from another
     * thread is posted to the main thread, so r touches the caller's main-thread state only there.
     */
    public static void callWhenNetworkConnected(Runnable r, boolean run_on_main_thread)
    {
        if (!isConnected()) {
            Log.i(TAG, "callWhenNetworkConnected(): network is down, call waits");
            synchronized (mWaitingCalls) {
                mWaitingCalls.add(r);
            }
        } else if (run_on_main_thread && Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(r);
        } else {
            r.run();
        }
    }

    private static void onConnectivityChanged()
    {
        Log.i(TAG, "connectivity changed: connected=" + isConnected() + " type=" + getLinkTypeName());
        List<Runnable> listeners;
        synchronized (mStatusListeners) {
            listeners = new ArrayList<Runnable>(mStatusListeners);
        }
        for (Runnable listener : listeners) {
            listener.run();
        }

        if (isConnected()) {
            List<Runnable> calls;
            synchronized (mWaitingCalls) {
                calls = new ArrayList<Runnable>(mWaitingCalls);
                mWaitingCalls.clear();
            }
            for (Runnable call : calls) {
                call.run();
            }
        }
    }
}
