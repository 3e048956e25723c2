/*
 * Adds third-party modules to the base helper. One helper is built once in the static loadEarly
 * and registered when the browser is ready. A parser helper and a second helper are created when
 * the homepage is ready, and the second one is also exposed to page script under the name
 * jMoreTvHelper.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import org.chromium.caster_receiver_apk.SubModule.MoreTvHelper;
import org.chromium.caster_receiver_apk.SubModule.SeldanixParserHelper;
import org.chromium.caster_receiver_apk.ThirdPartyHelper;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.SeldaNixContentViewProxy;

public class ThirdPartyHelperCustom extends ThirdPartyHelper {
    private final static String TAG = "ThirdPartyHelperCustom";
    /**
     * Static because loadEarly runs before any instance exists. If loadEarly has not been called
     * first, this is still null, and null is what onBrowserReady registers.
     */
    private static WuKongHelper mWuKongHelper = null;

    public ThirdPartyHelperCustom(TvMainActivity main_activity) {
        super(main_activity);
    }

    public static void loadEarly(TvMainActivity main_activity) {
        ThirdPartyHelper.loadEarly(main_activity);
        mWuKongHelper = new WuKongHelper(main_activity);
    }

    @Override
    public void onBrowserReady() {
        super.onBrowserReady();
        // 添加wukong模块
        putModule(WuKongHelper.class, mWuKongHelper);

    }

    @Override
    public void onHomepageReady() {
        super.onHomepageReady();
        // 添加parser TV模块
        SeldanixParserHelper parser_helper = new SeldanixParserHelper(tv_main_activity_);
        putModule(parser_helper);
        // 添加MoreTV模块
        MoreTvHelper more_tv_helper = new MoreTvHelper(tv_main_activity_);
        putModule(more_tv_helper);
        // page script makes its requests (the callbacks are script function names)
        getModule(SeldaNixContentViewProxy.class).addJavascriptInterfaceNoAnnotation(more_tv_helper, "jMoreTvHelper");

    }
}
