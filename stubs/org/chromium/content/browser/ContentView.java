package org.chromium.content.browser;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

/**
 * Stand-in for the Chromium engine's content view (content.browser ContentView): the container
 * view of one ContentViewCore, a plain white FrameLayout, as the engine stand-in draws no page.
 */
public class ContentView extends FrameLayout {
    public ContentView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
    }
}
