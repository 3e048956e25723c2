package org.chromium.caster_receiver_apk.SubModule;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The volume bridge, exposed to page script as "jVolumeController".
 */
public class VolumeControl {
    private final TvMainActivity mTvMainActivity;

    public VolumeControl(TvMainActivity tv_main_activity) {
        mTvMainActivity = tv_main_activity;
    }
}
