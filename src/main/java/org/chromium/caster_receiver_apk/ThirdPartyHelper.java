package org.chromium.caster_receiver_apk;

/**
 * The "ThirdPartyHelper" helper, for third-party services. Its custom subclass makes and
 * registers the services; the base loads nothing early and adds nothing to the helper callbacks.
 */
public class ThirdPartyHelper extends TvMainActivity.ModulesHelper {
    public ThirdPartyHelper(TvMainActivity main_activity) {
        super(main_activity);
    }

    /** Runs before the browser starts. */
    public static void loadEarly(TvMainActivity main_activity) {
    }
}
