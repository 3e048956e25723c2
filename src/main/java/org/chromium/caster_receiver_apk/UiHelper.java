/*
 * Registers UI sub-modules with the activity's module registry at each browser lifecycle stage:
 * the startup screen and screen status at construction, a circle animation when the browser
 * starts, the IME view and status receiver once it is ready, and startup-screen completion when
 * the homepage loads.
 */
package org.chromium.caster_receiver_apk;

import org.chromium.caster_receiver_apk.SubModule.CircleAnimView;
import org.chromium.caster_receiver_apk.SubModule.ImeView;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.SubModule.ScreenStatusUi;
import org.chromium.caster_receiver_apk.SubModule.StartupScreenControl;

public class UiHelper extends TvMainActivity.ModulesHelper {
    private static final String TAG = "UiHelper";
    /**
     * Static so that loadEarly can build it before any UiHelper exists; the constructor registers
     * whatever instance is here at that moment, so loadEarly must run first.
     */
    private static StartupScreenControl mStartupScreenControl = null;

    public UiHelper(TvMainActivity main_activity) {
        super(main_activity);
        putModule(mStartupScreenControl);
        putModule(new ScreenStatusUi(tv_main_activity_));
    }

    public static void loadEarly(TvMainActivity main_activity) {
        mStartupScreenControl = new StartupScreenControl(main_activity);
        mStartupScreenControl.init();
    }

    @Override
    public void onBrowserStarting() {
        putModule(new CircleAnimView(tv_main_activity_));
    }

    @Override
    public void onBrowserReady() {
        // The IME view is given the runtime proxy's mid layer, fetched here at browser-ready time.
        putModule(new ImeView(tv_main_activity_, tv_main_activity_.getRuntimeProxy().getMidLayer()));
        getModule(ScreenStatusUi.class).registerStatusReceiver();
    }

    protected void showExitDialog() {
    }

    @Override
    public void onHomepageReady() {
        getModule(StartupScreenControl.class).startupMainpageLoadDone();
        getModule(NetworkStatusUi.class).notifyHomepageReady();
    }

    public void onSeldaNixClientBridgeInited() {
    }
}
