package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

/**
 * The installed-packages bridge, exposed to page script as "jPackageManager".
 */
public class SeldanixPackageManager {
    private final Context mContext;

    public SeldanixPackageManager(Context context) {
        mContext = context;
    }

    @JavascriptInterface
    public boolean isPackageInstalled(String package_name) {
        try {
            mContext.getPackageManager().getPackageInfo(package_name, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The installed package's version name, or null when it is not installed. */
    @JavascriptInterface
    public String getPackageVersionName(String package_name) {
        try {
            return mContext.getPackageManager().getPackageInfo(package_name, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
