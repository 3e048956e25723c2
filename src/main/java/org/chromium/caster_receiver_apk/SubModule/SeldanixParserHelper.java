package org.chromium.caster_receiver_apk.SubModule;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The parser TV module of the "ThirdPartyHelper" helper, registered when the home page is ready.
 */
public class SeldanixParserHelper {
    private final TvMainActivity mTvMainActivity;

    public SeldanixParserHelper(TvMainActivity tv_main_activity) {
        mTvMainActivity = tv_main_activity;
    }
}
