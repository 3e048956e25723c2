/*
 * Fetches a version-info XML document, caches it under the auto-update cache directory and
 * extracts download details for one package. parseVersionInfo downloads the file only when the
 * cached copy can't be reused, parses it, resolves a base URL, selects the package node by market
 * code and package type, and fills the fields. The getters combine those fields into URLs and
 * version data, so they are meant to be read after a call that returned 0. Each failure returns a
 * negative code and also records a reason through FailedReason.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.content.Context;
import android.util.Log;

import cn.seldanix.dyload_base.base_utils.BulkDownload;
import cn.seldanix.dyload_base.base_utils.DiskIOUtilsEx;
import cn.seldanix.dyload_base.base_utils.XPathUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AUVersionInfoParser {
    private static final String TAG = AutoUpdateBaseInfo.TAG;
    // marker: no market code given, use the device's own
    private static final int NIL_MARKETCODE = -99999;
    private Context mContext = null;

    /**
     * Resolved base URL: the basepath itself when it is absolute, otherwise the scheme and host of
     * info_url followed by basepath.
     */
    private String mBaseUrl = null;
    private String mPackageDir = null;
    private String mPackageName = null;
    private String mPackageMD5 = null;
    private String mPackageDesc = null;
    private String mPackageVerName = null;
    /**
     * Remains null until a parse; set to "0" when the document lists no matching package.
     */
    private String mPackageVerCode = null;

    /**
     * One fixed file name, so every info URL overwrites the same cache file; the copy is reused
     * only when cached_url equals info_url.
     */
    private final String mCachedFileName = "apkupdate-versioninfo.xml";

    public AUVersionInfoParser(Context context) {
        mContext = context;
    }

    public int parseVersionInfo(String info_url, String cached_url) throws Exception {
        // NIL_MARKETCODE makes the parse take the market code from AutoUpdateBaseInfo.
        return parseVersionInfo(info_url, cached_url, NIL_MARKETCODE);
    }

    public int parseVersionInfo(String info_url, String cached_url, int marketcode) throws Exception {
        Log.d(TAG, "get and parse " + info_url);

        // 1. download version info xml file

        String local_dir = AutoUpdateBaseInfo.getAutoUpdateCacheDir(mContext);
        DiskIOUtilsEx.createDir(local_dir);

        // The download is skipped only when cached_url is non-null, equals info_url, and the
        // cached file is readable; in any other case the file is fetched again.
        if(cached_url == null || !cached_url.equals(info_url)
                || !DiskIOUtilsEx.isFileReadable(local_dir+"/"+mCachedFileName)) {
            JSONArray ver_info_array = new JSONArray();
            JSONObject ver_info = new JSONObject();
            ver_info.put("url", info_url);
            ver_info_array.put(ver_info);

            BulkDownload bulk_download = new BulkDownload();
            // The downloaded file's path is read back from ver_info's "local_path" key below, so
            // syncDownload is relied on to set that key on the entry it was given.
            int ret = bulk_download.syncDownload(null, local_dir, ver_info_array);
            if(ret != 0) {
                // failed to download version info xml file.
                Log.e(TAG, "failed to download version info xml file.");
                FailedReason.setApkFailedReason(-2, "get version info failed. info:"+ver_info.toString());
                return -2;
            }

            // Renaming to the fixed cache name lets a later call with the same cached_url find
            // this file.
            DiskIOUtilsEx.renameFile(ver_info.getString("local_path"), local_dir+"/"+mCachedFileName);
        }

        // 2. parse version info xml file

        Document verinfo_doc = XPathUtils.parseXml("file://"+local_dir+"/"+mCachedFileName);

        if(verinfo_doc == null) {
            // parse version info xml failed.
            Log.e(TAG, "parse " + info_url + " failed.");
            FailedReason.setApkFailedReason(-6, "parse xml failed. url:"+info_url);
            return -6;
        }

        final String expression_basepath = "/root/basepath";
        String basepath = XPathUtils.getNodeTextContent(verinfo_doc, expression_basepath);
        if(basepath != null) {
            if(basepath.startsWith("http://") || basepath.startsWith("https://")) {
                mBaseUrl = basepath;
            } else {
                int index = info_url.indexOf("/", info_url.indexOf("://") + "://".length());
                if(index >= 0) {
                    mBaseUrl = info_url.substring(0, index) + basepath;
                } else {
                    FailedReason.setApkFailedReason(-7, "basepath format failed. url:"+info_url+" basepath:"+basepath);
                    return -7;
                }
            }

            int use_market_code = marketcode == NIL_MARKETCODE ? AutoUpdateBaseInfo.getMarketCode(mContext) : marketcode;
            String expression_uri = "/root/packages/package[@marketcode='"+use_market_code+"' and @type='"+AutoUpdateBaseInfo.getPackageType(mContext)+"']";
            Node pkg_node = XPathUtils.getNode(verinfo_doc, expression_uri);
            // A missing package is not an error: 0 is returned with vercode "0", and getPackageUrl
            // then returns null unless an earlier call on this same instance set a name.
            if(pkg_node == null) {
                // no version info for this package, no update needed.
                mPackageVerCode = "0";
                return 0;
            }

            NodeList childlist = pkg_node.getChildNodes();

            for(int idx = 0; idx < childlist.getLength(); idx++) {
                Node nodeinfo = childlist.item(idx);

                // Text, whitespace and comment nodes between the child elements are skipped.
                if(nodeinfo.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }

                String nodename = nodeinfo.getNodeName();
                String nodecontent = nodeinfo.getTextContent().trim();

                // Any element other than the six known names aborts the whole parse with -7.
                if( nodename.equals("dir") ) {
                    mPackageDir = nodecontent;
                } else if( nodename.equals("name") ) {
                    mPackageName = nodecontent;
                } else if( nodename.equals("md5") ) {
                    mPackageMD5 = nodecontent;
                } else if( nodename.equals("desc") ) {
                    mPackageDesc = nodecontent;
                } else if( nodename.equals("vername") ) {
                    mPackageVerName = nodecontent;
                } else if( nodename.equals("vercode") ) {
                    mPackageVerCode = nodecontent;
                } else {
                    // unknown details info node name
                    Log.e(TAG, "unknown details info node name:"+nodename);
                    FailedReason.setApkFailedReason(-7, "get version info failed. url:"+info_url+" unknown:"+nodename);
                    return -7;
                }
            }

            // All six details must be present; partial package data is rejected with -7.
            if(mPackageDir == null || mPackageName == null || mPackageMD5 == null
                    || mPackageDesc == null || mPackageVerName == null || mPackageVerCode == null) {
                // not complete version info
                FailedReason.setApkFailedReason(-7, "get version info failed. url:"+info_url+" expression:"+expression_uri);
                return -7;
            }
        } else {
            // not find basepath in version info xml file.
            FailedReason.setApkFailedReason(-7, "get xml basepath failed. url:"+info_url+" content:"+XPathUtils.convXmlToStringCut512Byte(verinfo_doc));
            return -7;
        }

        return 0;
    }

    public String getPackageUrl() {
        // Built as base/dir/name; it is null only while no package name has been parsed.
        return mPackageName == null ? null : (mBaseUrl+"/"+mPackageDir+"/"+mPackageName);
    }

    public String getPackageVerName() {
        return mPackageVerName;
    }

    public String getPackageVerCode() {
        return mPackageVerCode;
    }

    public String getPackageMD5() {
        return mPackageMD5;
    }

    public String getPackageDescUrl() {
        // Uses the same base/dir layout as getPackageUrl, with the desc entry as the file name.
        return mBaseUrl+"/"+mPackageDir+"/"+mPackageDesc;
    }
}
