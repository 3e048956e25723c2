package org.chromium.caster_receiver_apk.CustomApp;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The "InputHelper" helper. The back key is handled by TvMainActivity itself.
 */
public class InputHelperCustom extends TvMainActivity.ModulesHelper {

    public InputHelperCustom(TvMainActivity main_activity) {
        super(main_activity);
    }
}
