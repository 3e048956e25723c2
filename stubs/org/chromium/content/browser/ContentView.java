package org.chromium.content.browser;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

/**
 * Stand-in for the Chromium engine's content view (content.browser ContentView): the container
 * view of one ContentViewCore, a plain white FrameLayout, as the engine stand-in draws no page.
 */
public class ContentView extends FrameLayout {
    private final ContentViewCore mContentViewCore;

    public ContentView(Context context, ContentViewCore content_view_core) {
        super(context);
        mContentViewCore = content_view_core;
        setBackgroundColor(Color.WHITE);
    }

    public ContentViewCore getContentViewCore() {
        return mContentViewCore;
    }
}
