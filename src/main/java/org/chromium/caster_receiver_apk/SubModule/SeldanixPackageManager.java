package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.content.pm.PackageInfo;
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

    /** The installed package's info, or null when it is not installed. */
    private PackageInfo packageInfo(String package_name) {
        try {
            return mContext.getPackageManager().getPackageInfo(package_name, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @JavascriptInterface
    public boolean isPackageInstalled(String package_name) {
        return packageInfo(package_name) != null;
    }

    /** The installed package's version name, or null when it is not installed. */
    @JavascriptInterface
    public String getPackageVersionName(String package_name) {
        PackageInfo info = packageInfo(package_name);
        return info == null ? null : info.versionName;
    }
}
