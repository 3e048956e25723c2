package org.chromium.caster_receiver_apk.SubModule;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The system API module of the "UtilsHelper" helper.
 */
public class SystemHelper {
    private final TvMainActivity mTvMainActivity;

    public SystemHelper(TvMainActivity tv_main_activity) {
        mTvMainActivity = tv_main_activity;
    }
}
