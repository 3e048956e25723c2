/*
 * Stand-in for DLIntent of the dynamic-load-apk plugin framework: the intent that starts an
 * activity of a plugin APK. The plugin's path is in extra "extra.dex.path".
 */
package com.ryg.dynamicload.internal;

import android.content.Intent;

public class DLIntent extends Intent {
    public static final String EXTRA_DEX_PATH = "extra.dex.path";

    private final String mPluginClass;

    public DLIntent(String dexPath, String pluginClass) {
        putExtra(EXTRA_DEX_PATH, dexPath);
        mPluginClass = pluginClass;
    }

    public String getPluginClass() {
        return mPluginClass;
    }
}
