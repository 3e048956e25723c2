package org.chromium.caster_receiver_apk.CustomApp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The menu over the page, inflated from menu_layout or, on screens over 1900 dp wide,
 * menu_hdpi_layout. It stays closed until opened.
 */
public class MenuLayoutView extends FrameLayout {
    private TvMainActivity mTvMainActivity = null;

    public MenuLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initial(TvMainActivity main_activity) {
        mTvMainActivity = main_activity;
        setVisibility(GONE);
    }
}
