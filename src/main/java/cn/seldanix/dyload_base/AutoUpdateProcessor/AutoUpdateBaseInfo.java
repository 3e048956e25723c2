/*
 * Static accessors for auto-update settings. Most values come from the booter control manager
 * through queryFromBooter, which posts a numeric query code and reads the answer from the reply's
 * "retval" key. Three getters fall back to DyLoadConstantsDup or the app cache directory when that
 * query yields null. Debug schedule, type and URL settings are read and written as named props
 * through DyLoadConstantsDup, and bulkDownloadSync fills in missing local names before a
 * synchronous download.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.content.Context;

import cn.seldanix.dyload_base.base_utils.BulkDownload;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;
import cn.seldanix.dyload_common.control_manager.SeldaNixDyLoadBooterCtrlMgr;

import org.json.JSONException;

/**
 * Abstract and made up of static members only.
 */
public abstract class AutoUpdateBaseInfo {
    public static final String TAG = "dyload.autoupdate";

    /**
     * This getter and the next two return null whenever the booter query fails, so callers have to
     * handle null.
     */
    public static String getDyLoadInternalPath() {
        return (String)queryFromBooter(1502);
    }
    public static String getDyLoadOptimizedPath() {
        return (String)queryFromBooter(1503);
    }
    public static String getSeldaNixCoreBranchName() {
        return (String)queryFromBooter(1504);
    }
    public static String getSeldaNixCoreVersion(Context context) {
        return DyLoadConstantsDup.getSeldaNixCoreVersion(context);
    }
    /**
     * Returns the booter-provided directory when one is available, otherwise "<app cache
     * dir>/auto_update/".
     */
    public static String getAutoUpdateCacheDir(Context context) {
        Object cachedir = queryFromBooter(1505);
        return cachedir != null ? (String)queryFromBooter(1505) :
                context.getCacheDir().getAbsolutePath()+"/auto_update/";
    }

    /**
     * The package name is sent in the query params under "name"; if it can't be put there, the
     * method returns null without querying.
     */
    public static String getPackageAbsolutePath(String pkgname) {
        org.json.JSONObject params = new org.json.JSONObject();
        try {
            params.put("name", pkgname);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return (String) queryFromBooter(1506, params);
    }

    public static String getPackageType(Context context) {
        Object pkgtype = queryFromBooter(1507);
        return pkgtype != null ? (String)pkgtype : DyLoadConstantsDup.getPackageType(context);
    }

    public static int getMarketCode(Context context) {
        Object mktcode = queryFromBooter(1508);
        // The booter answer is unboxed as an Integer; the device constant is used only when the
        // query yields null.
        return mktcode != null ? (Integer)mktcode : DyLoadConstantsDup.getMarketCode(context);
    }

    public static String getApkUpdateDebugSchedule(Context context) {
        return DyLoadConstantsDup.getDyLoadProp(context, "apkupdate_debug_schedule");
    }

    public static void setApkUpdateDebugSchedule(Context context, String schedule) {
        DyLoadConstantsDup.setDyLoadProp(context, "apkupdate_debug_schedule", schedule);
    }

    public static String getApkUpdateDebugType(Context context) {
        return DyLoadConstantsDup.getDyLoadProp(context, "apkupdate_debug_type");
    }

    public static void setApkUpdateDebugType(Context context, String debug_type) {
        DyLoadConstantsDup.setDyLoadProp(context, "apkupdate_debug_type", debug_type);
    }

    public static String getDiffUpdateDebugUrl(Context context) {
        return DyLoadConstantsDup.getDyLoadProp(context, "diffupdate_debug_url");
    }

    public static void setDiffUpdateDebugUrl(Context context, String debug_url) {
        DyLoadConstantsDup.setDyLoadProp(context, "diffupdate_debug_url", debug_url);
    }

    public static String getDiffUpdateDebugType(Context context) {
        return DyLoadConstantsDup.getDyLoadProp(context, "diffupdate_debug_type");
    }

    public static void setDiffUpdateDebugType(Context context, String debug_type) {
        DyLoadConstantsDup.setDyLoadProp(context, "diffupdate_debug_type", debug_type);
    }

    /**
     * Entries without "name" get one derived from their "url" by
     * BulkDownload.convertPathToLocalName. The entries are changed in place, so the caller's array
     * keeps the added names, and such an entry with no "url" throws JSONException.
     */
    public static int bulkDownloadSync(org.json.JSONArray info_list, String base_url, String cache_path, BulkDownload.Listener listener)
                                                                    throws JSONException, InterruptedException {
        BulkDownload bulk_download = new BulkDownload();
        for(int idx = 0; idx < info_list.length(); idx++) {
            org.json.JSONObject info = info_list.getJSONObject(idx);
            if(!info.has("name")) {
                String name = BulkDownload.convertPathToLocalName(info.getString("url"));
                info.put("name", name);
            }

        }
        return bulk_download.syncDownload(base_url, cache_path, info_list, listener);
    }

    private static Object queryFromBooter(int query_code) {
        return queryFromBooter(query_code, null);
    }

    /**
     * Returns null and records reason -16 in three cases: no processor, a nonzero postQuery
     * result, or a reply without "retval".
     */
    private static Object queryFromBooter(int query_code, org.json.JSONObject params) {
        ControlManagerProcessor ctrlmgr_processor = SeldaNixDyLoadBooterCtrlMgr.getProcessor();
        if(ctrlmgr_processor == null) {
            FailedReason.setFailedReason("AutoUpdater", -16, "SeldaNixDyLoadBooterCtrlMgr.getProcessor() return null.");
            return null;
        }

        // When params are given, that same object is passed to postQuery and then read for
        // "retval", so the caller's params object also ends up holding the reply.
        org.json.JSONObject result = params;
        if(result == null) {
            result = new org.json.JSONObject();
        }

        int ret = ctrlmgr_processor.postQuery(query_code, result);
        if(ret != 0) {
            FailedReason.setFailedReason("AutoUpdater", -16, "DyLoadBooterCtrlMgrProcessor.postQuery() return nonzero. ret=" + ret + " result:"+result.toString());
            return null;
        }

        Object retval = result.opt("retval");
        if(retval == null) {
            FailedReason.setFailedReason("AutoUpdater", -16, "DyLoadBooterCtrlMgrProcessor.postQuery() return value is null. result:"+result.toString());
            return null;
        }

        return retval;
    }
}
