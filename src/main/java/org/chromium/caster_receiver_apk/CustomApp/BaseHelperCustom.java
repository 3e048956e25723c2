package org.chromium.caster_receiver_apk.CustomApp;

import cn.seldanix.dyload_base.multiplets.BreakpadDup;
import cn.seldanix.process_utils.NetConnectionHelper;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The "BaseHelper" helper: general functions that belong to no other module.
 */
public class BaseHelperCustom extends TvMainActivity.ModulesHelper {
    public BaseHelperCustom(TvMainActivity main_activity) {
        super(main_activity);
    }

    /** Gives the network helper its context and enables the crash reporter, before anything else. */
    public static void loadEarly(TvMainActivity main_activity) {
        NetConnectionHelper.init(main_activity);
        BreakpadDup.enableCrashReporter(main_activity.getApplicationContext(), BreakpadDup.Type.seldanix_core);
    }
}
