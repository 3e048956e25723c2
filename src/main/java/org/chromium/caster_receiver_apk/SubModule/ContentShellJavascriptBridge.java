package org.chromium.caster_receiver_apk.SubModule;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The content shell's bridge object, exposed to page script as "jContentShellJBridge".
 */
public class ContentShellJavascriptBridge {
    private final TvMainActivity mTvMainActivity;

    public ContentShellJavascriptBridge(TvMainActivity tv_main_activity) {
        mTvMainActivity = tv_main_activity;
    }
}
