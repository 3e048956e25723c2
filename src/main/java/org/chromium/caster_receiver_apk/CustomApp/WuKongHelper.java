package org.chromium.caster_receiver_apk.CustomApp;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The wukong module of the "ThirdPartyHelper" helper: made before the browser starts and
 * registered when it is ready.
 */
public class WuKongHelper {
    private final TvMainActivity mTvMainActivity;

    public WuKongHelper(TvMainActivity tv_main_activity) {
        mTvMainActivity = tv_main_activity;
    }
}
