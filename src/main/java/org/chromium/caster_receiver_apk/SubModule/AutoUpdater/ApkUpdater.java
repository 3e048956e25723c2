/*
 * Carries out AutoUpdater's two steps for the app's own package. onCheckUpdate asks discovery for
 * the version info URL, parses it and compares the online version code with the app's. A higher
 * code keeps the parser in mVersionInfo and reports progress 0; otherwise no update is needed.
 * onProcessUpdate relies on that kept parser. It downloads the package and its description into
 * mCacheDir, checks the MD5, makes the file readable and stores the path and text that
 * AutoUpdateTv reads. Failures go through updateFailedNotify with a FAILED_ code or the parser's
 * own code.
 */
package org.chromium.caster_receiver_apk.SubModule.AutoUpdater;

import android.content.Context;
import android.util.Log;

import cn.seldanix.dyload_base.AutoUpdateProcessor.AUVersionInfoParser;
import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateDiscoveryUtils;
import cn.seldanix.dyload_base.AutoUpdateProcessor.FailedReason;
import cn.seldanix.dyload_base.base_utils.BulkDownload;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.process_utils.MD5Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Updates the app's own package: discovery gives the version info URL, a package with a version
 * code above the app's own is downloaded with its description into the cache dir and its MD5
 * checked. Made with AutoUpdater.getInstance(ApkUpdater.class).
 */
public class ApkUpdater extends AutoUpdater {
    /** Discovery gave no version info URL. */
    public static final int FAILED_DISCOVERY = -17;
    /** Download of the package failed; a new check may run at once. */
    public static final int FAILED_DOWNLOAD = -19;
    /** The package downloaded does not have the MD5 of the version info. */
    public static final int FAILED_MD5 = -8;

    private AUVersionInfoParser mVersionInfo = null;
    private String mPackagePath = null;
    private String mDescription = null;

    @Override
    public void setBaseInfo(Context context, boolean disable_upgrade) {
        super.setBaseInfo(context, disable_upgrade);
        // The package cache is an "apk" subfolder of the shared auto-update cache dir. It is set
        // after the base setup, so this value is the one used.
        mCacheDir = new File(AutoUpdateBaseInfo.getAutoUpdateCacheDir(context), "apk").getPath();
    }

    @Override
    protected void onCheckUpdate(boolean force_update) {
        String info_url = AutoUpdateDiscoveryUtils.getUrlFromDiscovery(
                DyLoadConstantsDup.DYLOAD_INFO_AUTOUPDATE_DISCOVERY_KEY_DEFVAL,
                DyLoadConstantsDup.DYLOAD_INFO_AUTOUPDATE_DISCOVERY_TOKEN_DEFVAL,
                DyLoadConstantsDup.DYLOAD_INFO_APKUPDATE_DISCOVERY_CATEGORY,
                DyLoadConstantsDup.DYLOAD_INFO_AUTOUPDATE_DISCOVERY_TYPE_DEFVAL);
        // Without a URL there is nothing to parse, so the check stops with FAILED_DISCOVERY.
        if (info_url == null) {
            updateFailedNotify(FAILED_DISCOVERY);
            return;
        }

        AUVersionInfoParser parser = new AUVersionInfoParser(mContext);
        int ret;
        int new_vercode = 0;
        try {
            // The version code is read only when parsing returned 0. A code that is not a number
            // throws and is caught below.
            ret = parser.parseVersionInfo(info_url, null);
            if (ret == 0) {
                new_vercode = Integer.parseInt(parser.getPackageVerCode());
            }
        } catch (Exception e) {
            // Any exception, whether from parsing or from the number, becomes this code, and the
            // URL and exception are kept as the failure reason.
            ret = -7;
            FailedReason.setApkFailedReason(ret, "version info failed. url:" + info_url + " " + e);
        }
        if (ret != 0) {
            updateFailedNotify(ret);
            return;
        }

        int own_vercode = DyLoadConstantsDup.getSeldaNixLauncherVerCode(mContext);
        Log.i(TAG, "version code online " + new_vercode + ", own " + own_vercode);
        // The comparison is strict. Online 120 against own 120 gives noNeedUpdateNotify, while
        // online 121 keeps the parser.
        if (new_vercode > own_vercode) {
            mVersionInfo = parser;
            // The kept parser supplies the package URL, description URL and MD5 to
            // onProcessUpdate.
            refreshUpdateProgress(0D);
        } else {
            noNeedUpdateNotify();
        }
    }

    @Override
    protected void onProcessUpdate() {
        int ret;
        JSONObject pkg = new JSONObject();
        JSONObject desc = new JSONObject();
        try {
            pkg.put("url", mVersionInfo.getPackageUrl());
            desc.put("url", mVersionInfo.getPackageDescUrl());
            // Both files go in one bulk request. Afterwards the code expects each passed
            // JSONObject to hold the "local_path" that it reads below.
            ret = AutoUpdateBaseInfo.bulkDownloadSync(new JSONArray().put(pkg).put(desc), null, mCacheDir,
                    new BulkDownload.Listener() {
                        @Override
                        public void onProgress(double percent) {
                            refreshUpdateProgress(percent);
                        }
                    });
        } catch (Exception e) {
            // An exception counts the same as a nonzero result.
            ret = -1;
        }
        if (ret != 0) {
            // Whatever code the download returned, it is reported as FAILED_DOWNLOAD.
            FailedReason.setApkFailedReason(FAILED_DOWNLOAD, "download failed. url:" + mVersionInfo.getPackageUrl());
            updateFailedNotify(FAILED_DOWNLOAD);
            return;
        }

        String path = pkg.optString("local_path");
        String md5 = MD5Util.getFileMD5(path);
        // A null MD5, when the file could not be hashed, fails too. The comparison ignores letter
        // case.
        if (md5 == null || !md5.equalsIgnoreCase(mVersionInfo.getPackageMD5())) {
            FailedReason.setApkFailedReason(FAILED_MD5, "md5 " + md5 + " is not " + mVersionInfo.getPackageMD5());
            updateFailedNotify(FAILED_MD5);
            return;
        }
        try {
            // The package installer reads the file from another process.
            DiskIOUtils.chmod(path, 0644);
            mDescription = new String(Files.readAllBytes(new File(desc.optString("local_path")).toPath()),
                    StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            Log.e(TAG, "package description: " + e);
            // A missing or unreadable description does not fail the update; it leaves the text
            // empty.
            mDescription = "";
        }
        // The path is set last, so it stays null until a package has passed the MD5 check.
        mPackagePath = path;
    }

    /** The downloaded package, once the status is ReadyForUpdate. */
    public String getPackagePath() {
        return mPackagePath;
    }

    public String getNewVersionName() {
        // This is null until a check has found a newer version.
        return mVersionInfo == null ? null : mVersionInfo.getPackageVerName();
    }

    public String getNewDescription() {
        return mDescription;
    }
}
