package org.chromium.caster_receiver_apk.CustomApp;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.caster_receiver_apk.SubModule.RemoteLocalResourceReceiver;
import org.chromium.caster_receiver_apk.SubModule.RemoteVideoCastReceiver;
import org.chromium.caster_receiver_apk.SubModule.ScreenshotReceiverPin;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.SeldaNixContentViewProxy;
import org.chromium.content.browser.SeldaNixCustomGuestureReceiver;

/**
 * The "CastLinkerHelper" helper: the cast receivers and the phone remote control over CastLinker.
 * Holds the TV bridge client; at browser ready links the receivers and a gesture receiver for the
 * current core (made again when the core changes), whose IME shows and hides reach the phone.
 */
public class CastLinkerHelperCustom extends TvMainActivity.ModulesHelper {
    private SeldaNixCustomGuestureReceiver mGuestureReceiver = null;

    public CastLinkerHelperCustom(TvMainActivity main_activity) {
        super(main_activity);
        putModule(new SeldaNixTvBridgeClient(main_activity));
    }

    @Override
    public void onBrowserReady() {
        SeldaNixContentViewProxy content_view_proxy = tv_main_activity_.getModule("BrowserHelper",
                SeldaNixContentViewProxy.class);

        new RemoteVideoCastReceiver(tv_main_activity_, content_view_proxy).connect();
        new RemoteLocalResourceReceiver(tv_main_activity_, content_view_proxy).connect();
        ScreenshotReceiverPin screenshot_pin = new ScreenshotReceiverPin(tv_main_activity_);
        screenshot_pin.SetContentViewProxy(content_view_proxy);
        screenshot_pin.connect();

        content_view_proxy.coreSetBrowserStateListener(new ContentViewCore.BrowserStateListener() {
            @Override
            public void onShowIme() {
                // the phone gets the IME only while it is there; else the engine shows the TV's own
                if (mGuestureReceiver != null && mGuestureReceiver.shouldUseRemoteIme()) {
                    mGuestureReceiver.notifyImeShow();
                }
            }

            @Override
            public void onHideIme() {
                if (mGuestureReceiver != null) {
                    mGuestureReceiver.notifyImeHide();
                }
            }
        });
        content_view_proxy.addCoreChangedListener(new SeldaNixContentViewProxy.ContentChangeListener() {
            @Override
            public void onContentViewChange(ContentViewCore content_view_core) {
                resetGuestureReceiver(content_view_core);
            }
        });
        resetGuestureReceiver(content_view_proxy.getContentViewCore());
        getModule(SeldaNixTvBridgeClient.class).connect();
    }

    private void resetGuestureReceiver(ContentViewCore content_view_core) {
        SeldaNixTvBridgeClient bridge_client = getModule(SeldaNixTvBridgeClient.class);
        mGuestureReceiver = null;
        if (content_view_core != null) {
            mGuestureReceiver = new SeldaNixCustomGuestureReceiver(content_view_core);
            mGuestureReceiver.setPhoneImeClient(bridge_client);
        }
        bridge_client.setGuestureReceiver(mGuestureReceiver);
    }
}
