/*
 * Stand-in for DLPluginManager of the dynamic-load-apk plugin framework. It loads no code: a
 * plugin is "loaded" when its APK file is readable, and its activity is a class of this app,
 * started by name.
 */
package com.ryg.dynamicload.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

public class DLPluginManager {
    private static final String TAG = "DLPluginManager";
    public static final int START_RESULT_SUCCESS = 0;
    public static final int START_RESULT_NO_PKG = 1;

    private static DLPluginManager sInstance;
    private final HashMap<String, DLPluginPackage> mPackages = new HashMap<String, DLPluginPackage>();

    public static synchronized DLPluginManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DLPluginManager();
        }
        return sInstance;
    }

    /** The plugin package for a readable file, null otherwise. */
    public synchronized DLPluginPackage loadApk(String dexPath) {
        if (dexPath == null || !new File(dexPath).isFile() || !new File(dexPath).canRead()) {
            return null;
        }
        DLPluginPackage pkg = new DLPluginPackage(dexPath);
        mPackages.put(dexPath, pkg);
        return pkg;
    }

    /** Starts the intent's activity when its plugin was loaded. */
    public int startPluginActivity(Context context, DLIntent intent) {
        String dexPath = intent.getStringExtra(DLIntent.EXTRA_DEX_PATH);
        synchronized (this) {
            if (!mPackages.containsKey(dexPath)) {
                Log.e(TAG, "startPluginActivity(): plugin not loaded: " + dexPath);
                return START_RESULT_NO_PKG;
            }
        }
        intent.setClassName(context, intent.getPluginClass());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return START_RESULT_SUCCESS;
    }
}
