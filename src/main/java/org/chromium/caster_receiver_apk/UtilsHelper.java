/*
 * Wires utility modules into the activity and exposes several of them to page JavaScript. The
 * system helper is registered at construction, and the JavaScript bridge, HTTP server, payment and
 * location helpers when the browser starts. Once the browser is ready, the package manager, HTTP
 * proxy and volume control are created and, together with the bridge and download manager,
 * attached to the content view under fixed global names. Homepage load restores saved downloads
 * and, for seed builds, injects germination script, and downloads are forwarded to the download
 * manager.
 */
package org.chromium.caster_receiver_apk;

import android.util.Log;

import cn.seldanix.base.HttpProxy;
import cn.seldanix.base.HttpServerHelper;
import cn.seldanix.process_utils.ReleaseTvConfig;

import java.io.IOException;

import org.chromium.caster_receiver_apk.SubModule.BaiduLocHelper;
import org.chromium.caster_receiver_apk.SubModule.ContentShellJavascriptBridge;
import org.chromium.caster_receiver_apk.SubModule.DownloadManager;
import org.chromium.caster_receiver_apk.SubModule.PaymentHelper;
import org.chromium.caster_receiver_apk.SubModule.SeldanixPackageManager;
import org.chromium.caster_receiver_apk.SubModule.SeedGermination;
import org.chromium.caster_receiver_apk.SubModule.SystemHelper;
import org.chromium.caster_receiver_apk.SubModule.VolumeControl;
import org.chromium.content.browser.SeldaNixContentViewProxy;

public class UtilsHelper extends TvMainActivity.ModulesHelper {
    private static final String TAG = "UtilsHelper";

    public UtilsHelper(TvMainActivity main_activity) {
        super(main_activity);
        putModule(new SystemHelper(main_activity));
    }

    @Override
    public void onBrowserStarting() {
        // Keep an existing bridge instead of creating a second one.
        if (null == getModule(ContentShellJavascriptBridge.class)) {
            putModule(new ContentShellJavascriptBridge(tv_main_activity_));
        }
        putModule(new HttpServerHelper());
        putModule(new PaymentHelper(tv_main_activity_));
        putModule(new BaiduLocHelper(tv_main_activity_));
    }

    @Override
    public void onBrowserReady() {
        // Looks up the content view proxy held by the BrowserHelper module; every JavaScript
        // interface below is added to it.
        SeldaNixContentViewProxy content_view_proxy = tv_main_activity_.getModule("BrowserHelper",
                SeldaNixContentViewProxy.class);

        putModule(new SeldanixPackageManager(tv_main_activity_.getActualActivity()));
        putModule(new HttpProxy());
        // A failed proxy start is only logged, so the proxy object is still exposed to JavaScript
        // afterwards.
        try {
            getModule(HttpProxy.class).startProxy();
        } catch (IOException e) {
            Log.e(TAG, "start http proxy fail due to " + e.getMessage());
            e.printStackTrace();
        }

        // Each object becomes reachable from page scripts under the given global name; the bridge
        // was registered in onBrowserStarting, so that stage must have run before this one.
        content_view_proxy.addJavascriptInterface(
                getModule(ContentShellJavascriptBridge.class),
                "jContentShellJBridge");

        content_view_proxy.addJavascriptInterface(
                getModule(DownloadManager.class),
                "jDownloadManager");

        content_view_proxy.addJavascriptInterface(
                getModule(SeldanixPackageManager.class),
                "jPackageManager");

        content_view_proxy.addJavascriptInterface(
                getModule(HttpProxy.class),
                "jHttpProxy");

        // The location helper, registered in onBrowserStarting, receives the content view proxy
        // here because the proxy is only looked up at this stage.
        tv_main_activity_.quickGet(BaiduLocHelper.class).setContentViewProxy(content_view_proxy);

        putModule(new VolumeControl(tv_main_activity_));

        content_view_proxy.addJavascriptInterface(
                getModule(VolumeControl.class),
                "jVolumeController");
    }

    @Override
    public void onHomepageReady() {
        getModule(DownloadManager.class).restoreDownloadList();
        // Germination script is injected only when the release config marks this build as a seed.
        if (ReleaseTvConfig.getConfig(tv_main_activity_.getActualActivity()).mIsSeed) {
            SeedGermination.injectGerminationJs(tv_main_activity_.quickGet(SeldaNixContentViewProxy.class));
        }
    }

    public void onSeldaNixClientBridgeInited() {
    }

    public void onDownload(String download_url, String origin_download_url,
                           String suggest_name, String mime_type, long total_size_bytes) {
        // Passes the download details through unchanged to the download manager.
        getModule(DownloadManager.class).downloadFile(
                download_url,
                origin_download_url,
                suggest_name,
                mime_type,
                total_size_bytes);
    }
}
