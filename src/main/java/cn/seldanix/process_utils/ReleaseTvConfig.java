package cn.seldanix.process_utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The release settings shipped with the app, read from the application meta-data.
 */
public class ReleaseTvConfig
{
    /** Meta-data "IsSeed": the build is a seed; off when absent. */
    public boolean mIsSeed = false;

    public static ReleaseTvConfig getConfig(Context ctx)
    {
        ReleaseTvConfig config = new ReleaseTvConfig();
        try {
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                config.mIsSeed = info.metaData.getBoolean("IsSeed", false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return config;
    }
}
