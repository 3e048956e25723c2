package org.chromium.caster_receiver_apk.SubModule;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The input line at the bottom of the screen, in the mid layer it is given; hidden from the start.
 */
public class ImeView extends TextView {

    public ImeView(TvMainActivity main_activity, FrameLayout mid_layer) {
        super(main_activity.getActualActivity());
        setBackgroundColor(0xcc202020);
        setTextColor(Color.WHITE);
        setTextSize(20);
        setVisibility(GONE);
        mid_layer.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
}
