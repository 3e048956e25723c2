package org.chromium.caster_receiver_apk;

import org.chromium.caster_receiver_apk.SubModule.QHomePageUpdater;

/**
 * The software-upgrade module: the home page updater is there from the start.
 */
public class SoftwareUpdaterHelper extends TvMainActivity.ModulesHelper {
    public SoftwareUpdaterHelper(TvMainActivity main_activity) {
        super(main_activity);
        putModule(new QHomePageUpdater(tv_main_activity_));
    }
}
