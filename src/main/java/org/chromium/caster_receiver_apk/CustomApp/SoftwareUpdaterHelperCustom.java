/*
 * Extends the base updater helper with three start-up steps, each run before the base class's own
 * handler. When the browser starts, it arranges a homepage URL refresh for the first time the
 * network is ready. When the browser is ready, it checks the startup image against the server.
 * When the homepage is ready, it creates and registers the automatic updater and defers its first
 * update check until the network is ready.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.caster_receiver_apk.SoftwareUpdaterHelper;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdateTv;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.SubModule.QHomePageUpdater;
import org.chromium.caster_receiver_apk.SubModule.StartupScreenControl;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class SoftwareUpdaterHelperCustom extends SoftwareUpdaterHelper {
    private final static String TAG = "SoftwareUpdateHelperCustom";

    public SoftwareUpdaterHelperCustom(TvMainActivity main_activity) {
        super(main_activity);
    }

    @Override
    public void onBrowserStarting() {
        // update Homepage URL from cloud
        tv_main_activity_.quickGet(NetworkStatusUi.class).addNetFirstReadyListener(
                new NetworkStatusUi.StartUpNetworkReadyListener() {
                    @Override
                    public void onNetworkReady() {
                        tv_main_activity_.quickGet(QHomePageUpdater.class).updateFromWeb();
                    }
                }
        );
        super.onBrowserStarting();
    }

    @Override
    public void onBrowserReady() {
        // check satrtup image
        tv_main_activity_.quickGet(StartupScreenControl.class).checkStartupImageWithServer();
        super.onBrowserReady();
    }

    @Override
    public void onHomepageReady(){
        // initial AutoUpdateTv
        final AutoUpdateTv auto_updater = new AutoUpdateTv(tv_main_activity_,
                tv_main_activity_.getModule("CastLinkerHelper", SeldaNixTvBridgeClient.class));
        // Registered before the listener below is added, because the listener finds the updater
        // again through getModule rather than holding it.
        putModule(auto_updater);
        // Check updates
        tv_main_activity_.quickGet(NetworkStatusUi.class).addNetFirstReadyListener(
                new NetworkStatusUi.StartUpNetworkReadyListener() {
                    @Override
                    public void onNetworkReady() {
                        // 联网设备在网络就绪之后再检查
                        getModule(AutoUpdateTv.class).checkUpdateWhileNetworkConnected(false, false);
                    }
                }
        );
        super.onHomepageReady();
    }
}
