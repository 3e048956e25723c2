/*
 * Builds the runtime in one pass in the constructor: three full-size layers are stacked in the
 * root layout, then the runtime and each browser module are put into the shared hub, where other
 * code finds them by class. Later calls reach the engine either through the ShellManager field or
 * through the hub.
 */
package com.seldanix.h5runtime;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.chromium.base.PathUtils;
import org.chromium.content_public.browser.ContentBitmapCallback;
import org.chromium.content_shell.ShellManager;

/**
 * The browser runtime: lays the browser, video and mid (UI) layers in the root layout, and makes
 * and puts in the hub the ShellManager, PageTabsManager, HomepageLocation, SystemJsDelegate,
 * BrowserNavigationDelegate and BrowserExtension.
 */
public class RuntimeProxy {
    private static final String TAG = "RuntimeProxy";
    private final ModuleHub mModuleHub;
    private final ShellManager mShellManager;
    private final FrameLayout mVideoLayer;
    private final FrameLayout mMidLayer;

    public RuntimeProxy(Activity activity, FrameLayout root_layout, ModuleHub hub) {
        mModuleHub = hub;
        // Put in the hub before any module below is made, so it is already there while they are
        // constructed.
        hub.put(RuntimeProxy.class, this);

        mShellManager = new ShellManager(activity);
        mVideoLayer = new FrameLayout(activity);
        mMidLayer = new FrameLayout(activity);
        FrameLayout.LayoutParams match = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // FrameLayout draws later children above earlier ones, so the browser is at the bottom,
        // the video layer over it and the mid layer on top.
        root_layout.addView(mShellManager, match);
        root_layout.addView(mVideoLayer, match);
        root_layout.addView(mMidLayer, match);

        // PageTabsManager keeps the hub and looks the ShellManager up from it each time it is
        // used, so the ShellManager must be in the hub by then.
        hub.put(ShellManager.class, mShellManager);
        hub.put(PageTabsManager.class, new PageTabsManager(hub));
        hub.put(HomepageLocation.class, new HomepageLocation(activity));
        hub.put(SystemJsDelegate.class, new SystemJsDelegate(hub));
        hub.put(BrowserNavigationDelegate.class, new BrowserNavigationDelegate(activity, hub));
        // Set before BrowserExtension is constructed; the path sits under the app's data
        // directory, e.g. <data dir>/fonts/fonts.xml.
        BrowserExtension.setCustomFontsConfig(PathUtils.getDataDirectory(activity) + "/fonts/fonts.xml");
        hub.put(BrowserExtension.class, new BrowserExtension(activity, hub));
    }

    public FrameLayout getMidLayer() {
        return mMidLayer;
    }

    public FrameLayout getVideoLayer() {
        return mVideoLayer;
    }

    /** Adds a switch to the engine's command line. */
    public void appendSwitchWithValue(String name, String value) {
        mShellManager.appendSwitchWithValue(name, value);
    }

    public void takeScreenshot(ContentBitmapCallback callback) {
        // Relies on the constructor having put BrowserExtension in the hub; quickGet gives null
        // for a class that was never put.
        mModuleHub.quickGet(BrowserExtension.class).takeScreenshot(callback);
    }

    /**
     * Only logs; no tab is reopened here.
     */
    public void onAllTabCrashed() {
        Log.e(TAG, "onAllTabCrashed(): every tab is gone");
    }
}
