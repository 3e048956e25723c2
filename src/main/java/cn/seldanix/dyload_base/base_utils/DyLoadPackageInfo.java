/*
 * Answers package and device queries for the three module roles. The launcher getters read this
 * app's own PackageManager entry on each call. The booter and core getters delegate to the
 * launcher getters. The market code, device name and memory figures pass straight through to
 * DyLoadConstantsDup and SystemInfo.
 */
package cn.seldanix.dyload_base.base_utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.process_utils.SystemInfo;

/**
 * Package facts of the three dyload modules: launcher, booter and core (logic module). This app
 * is all three at once, so each gives its own package's name, version name and version code.
 */
public class DyLoadPackageInfo
{
    /**
     * Flags 0 ask for the basic fields only. NameNotFoundException goes up to the callers of every
     * version getter.
     */
    private static PackageInfo self(Context ctx) throws PackageManager.NameNotFoundException
    {
        return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
    }

    public static String getLauncherPkgName(Context ctx)
    {
        return ctx.getPackageName();
    }

    public static String getLauncherVerName(Context ctx) throws PackageManager.NameNotFoundException
    {
        // PackageInfo.versionName is null when the manifest sets no version name.
        return self(ctx).versionName;
    }

    public static int getLauncherVerCode(Context ctx) throws PackageManager.NameNotFoundException
    {
        return self(ctx).versionCode;
    }

    public static String getBooterPkgName(Context ctx)
    {
        // Delegates here, so a change to a launcher getter changes the booter's answer too, and
        // likewise the core's.
        return getLauncherPkgName(ctx);
    }

    public static String getBooterVerName(Context ctx) throws PackageManager.NameNotFoundException
    {
        return getLauncherVerName(ctx);
    }

    public static int getBooterVerCode(Context ctx) throws PackageManager.NameNotFoundException
    {
        return getLauncherVerCode(ctx);
    }

    public static String getCorePkgName(Context ctx)
    {
        return getLauncherPkgName(ctx);
    }

    public static String getCoreVerName(Context ctx) throws PackageManager.NameNotFoundException
    {
        return getLauncherVerName(ctx);
    }

    public static int getCoreVerCode(Context ctx) throws PackageManager.NameNotFoundException
    {
        return getLauncherVerCode(ctx);
    }

    /**
     * Passes straight through with no package lookup of its own.
     */
    public static int getMarketCode(Context ctx)
    {
        return DyLoadConstantsDup.getMarketCode(ctx);
    }

    public static String getDeviceName()
    {
        return SystemInfo.getSystemDeviceName();
    }

    public static String getMemoryInfo(Context ctx)
    {
        return SystemInfo.getMemoryInfo(ctx);
    }

    public static String getMemoryUsage(Context ctx)
    {
        return SystemInfo.getMemoryUsage(ctx);
    }
}
