/*
 * Keeps the activity and the page's content view proxy. The proxy is null until
 * setContentViewProxy is called, and the code here reads neither field.
 */
package org.chromium.caster_receiver_apk.SubModule;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.SeldaNixContentViewProxy;

/**
 * The location module; it keeps the page's content view proxy.
 */
public class BaiduLocHelper {
    private final TvMainActivity mTvMainActivity;
    private SeldaNixContentViewProxy mContentViewProxy = null;

    public BaiduLocHelper(TvMainActivity tv_main_activity) {
        mTvMainActivity = tv_main_activity;
    }

    public void setContentViewProxy(SeldaNixContentViewProxy content_view_proxy) {
        mContentViewProxy = content_view_proxy;
    }
}
