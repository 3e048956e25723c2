package cn.seldanix.process_utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class CurrentAppVersion
{
    /**
     * The versionName of this app's package, "" if it can't be read.
     */
    public static String getVerName(Context ctx)
    {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
