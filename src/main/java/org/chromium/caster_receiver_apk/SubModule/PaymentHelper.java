package org.chromium.caster_receiver_apk.SubModule;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * Stand-in for the billing service the app registers as a module. No billing service is here:
 * it offers no purchase and answers nothing, so nothing is ever paid.
 */
public class PaymentHelper {
    private final TvMainActivity mTvMainActivity;

    public PaymentHelper(TvMainActivity tv_main_activity) {
        mTvMainActivity = tv_main_activity;
    }
}
