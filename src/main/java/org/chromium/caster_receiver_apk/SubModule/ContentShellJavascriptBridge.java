package org.chromium.caster_receiver_apk.SubModule;

import android.webkit.JavascriptInterface;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The content shell's bridge object, exposed to page script as "jContentShellJBridge": the
 * network status calls of the module hub's NetworkStatusUi.
 */
public class ContentShellJavascriptBridge {
    private final TvMainActivity mTvMainActivity;

    public ContentShellJavascriptBridge(TvMainActivity tv_main_activity) {
        mTvMainActivity = tv_main_activity;
    }

    private NetworkStatusUi networkStatusUi() {
        return mTvMainActivity.quickGet(NetworkStatusUi.class);
    }

    /** The network status as a JSON string: type "network", net_status and net_type. */
    @JavascriptInterface
    public String getNetworkTypeReport() {
        return networkStatusUi().getNetworkTypeReport();
    }

    /** Has the page told dispatchNetworkTypeStatus again. */
    @JavascriptInterface
    public void tiggerNetworkTypeReport() {
        networkStatusUi().tiggerNetworkTypeReport();
    }

    @JavascriptInterface
    public boolean isNetworkOK() {
        return networkStatusUi().isNetworkOK();
    }
}
