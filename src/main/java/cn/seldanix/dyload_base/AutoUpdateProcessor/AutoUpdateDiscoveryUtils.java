/*
 * Queries a discovery service over HTTP GET and returns its JSON reply. Request parameters are
 * URL-encoded as UTF-8 into a query string, and the body is fetched with HttpCommunication. The
 * reply counts only when its "ajaxResult" field equals "success"; otherwise null is returned and
 * FailedReason records code -17. getUrlFromDiscovery narrows that reply down to its "url" field.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.util.Log;

import cn.seldanix.dyload_base.base_utils.HttpCommunication;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoUpdateDiscoveryUtils {
    private static final String TAG = AutoUpdateBaseInfo.TAG;
    public static final String KEY_URL = "url";
    public static final String KEY_SCHEDULE = "schedule";

    private final static String DISCOVERY_BASEURL = "http://discovery.vendor.example/entrance_v1.php";

    public static String getUrlFromDiscovery(String key, String token, String category, String subtype) {
        JSONObject ret = getInfoFromDiscovery(key, token, category, subtype);

        // Null when discovery fails or when the reply has no "url" field.
        return ret != null ? ret.optString(KEY_URL, null) : null;
    }

    public static JSONObject getInfoFromDiscovery(String key, String token, String category, String subtype) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("category", category));
        params.add(new BasicNameValuePair("subtype", subtype));
        // The key argument is sent as the "timestamp" parameter.
        params.add(new BasicNameValuePair("timestamp", key));
        params.add(new BasicNameValuePair("token", token));

        return getInfoFromDiscovery(DISCOVERY_BASEURL, params);
    }

    public static JSONObject getInfoFromDiscovery(String discover_url, ArrayList<NameValuePair> params) {
        String discovery_str = null;
        try {
            StringBuilder url_builder = new StringBuilder();
            url_builder.append(discover_url);
            // The first pair follows "?" and later pairs follow "&", e.g. category=a, subtype=b
            // gives "…?category=a&subtype=b&timestamp=…&token=…"; a null value makes
            // URLEncoder.encode throw, which ends in the -17 path.
            for(int i = 0; i < params.size(); i++) {
                if(i == 0) {
                    url_builder.append("?");
                } else {
                    url_builder.append("&");
                }
                url_builder.append(URLEncoder.encode(params.get(i).getName(), "UTF-8") + "="
                        + URLEncoder.encode(params.get(i).getValue(), "UTF-8"));
            }
            Log.d(TAG, "getUrlFromDiscovery(): url=" + url_builder.toString());

            discovery_str = HttpCommunication.getFileStringFromServer(url_builder.toString());
        } catch (Exception e) {
            Log.e(TAG, "getUrlFromDiscovery(): get error");
        }
        Log.i(TAG, "getUrlFromDiscovery(): response=" + discovery_str);

        JSONObject discovery_json = null;

        if(discovery_str == null) {
            FailedReason.setFailedReason("AutoUpdater", -17,
                    "Discovery get url:"+discover_url+" throw exception. last error: "+HttpCommunication.getLastError());
            return null;
        } else {
            // Defaults to "failed", so a body that is not JSON or lacks ajaxResult fails the check
            // below.
            String ret = "failed";
            try {
                discovery_json = new JSONObject(discovery_str);
                ret = discovery_json.getString("ajaxResult");
            } catch (JSONException e) {
                Log.e(TAG, "getUrlFromDiscovery(): JSON error");
            }

            if(!ret.equals("success")) {
                FailedReason.setFailedReason("AutoUpdater", -17,
                        "Discovery get url:"+discover_url+" not successed. return value: "+discovery_str);
                // A parsed reply without "success" is discarded and never returned.
                discovery_json = null;
            }
        }

        return discovery_json;
    }

}
