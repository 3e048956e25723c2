/*
 * Reads one entry of this app's own application meta-data through the PackageManager and hands it
 * back as text.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class SeldaNixPackageInfo
{
    /**
     * The application meta-data value under key as text, def when absent.
     */
    public static String getSelfApplicationMetaData(Context ctx, String key, String def)
            throws PackageManager.NameNotFoundException
    {
        ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
        // A package without meta-data counts as absent; a non-string value comes back through
        // toString, e.g. a boolean true gives "true".
        Object value = info.metaData == null ? null : info.metaData.get(key);
        return value == null ? def : value.toString();
    }
}
