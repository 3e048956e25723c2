package com.seldanix.h5runtime;

import android.net.Uri;

import org.chromium.content.browser.SeldaNixContentViewProxy;

/**
 * The runtime's side of the page's SystemJs object.
 */
public class SystemJsDelegate {
    private final ModuleHub mModuleHub;

    public SystemJsDelegate(ModuleHub hub) {
        mModuleHub = hub;
    }

    /** A tab's root is the root page of its site: a URL with no path beyond "/". */
    public static boolean isTabRoot(String url) {
        String path = Uri.parse(url).getPath();
        return path == null || path.isEmpty() || path.equals("/");
    }

    /** Tells the home page that navigation came back to it. */
    public void backToHomeNavConfig() {
        mModuleHub.quickGet(SeldaNixContentViewProxy.class).evaluateJavaScript("SystemJs.backToHomeNavConfig()");
    }
}
