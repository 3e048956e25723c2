/*
 * Activity base that holds all modules in one ModuleHub and drives named helpers through the
 * browser start. onCreate builds the root layout, runs the subclass hooks that make the helpers
 * and put the modules, then onLibraryLoaded, which reads the shell manager, tab manager, home page
 * location and content view proxy from the hub, opens the home tab and calls the helper callbacks
 * in list order. Key handling, splash closing and exit read their modules from the hub too, so a
 * subclass has to put them there.
 */
package org.chromium.caster_receiver_apk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import cn.seldanix.custom_dialog.CustomDialog;
import cn.seldanix.process_utils.SystemInfo;

import com.seldanix.h5runtime.BrowserNavigationDelegate;
import com.seldanix.h5runtime.HomepageLocation;
import com.seldanix.h5runtime.ModuleHub;
import com.seldanix.h5runtime.PageTabsManager;
import com.seldanix.h5runtime.RuntimeProxy;

import org.chromium.caster_receiver_apk.SubModule.LifecycleLogger;
import org.chromium.caster_receiver_apk.SubModule.StartupScreenControl;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.SeldaNixContentViewProxy;
import org.chromium.content_shell.ShellManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity base: owns the module hub and the helpers, and starts the browser. Subclasses
 * make the helpers (initBaseHelper, initialHelpers) and load what must come first
 * (doPreBrowserStart).
 */
public class TvMainActivity extends Activity {
    private static final String TAG = "TvMainActivity";

    protected TvMainActivity that = this;
    /**
     * Helpers by name, read by getHelper; the download and back-key paths look up the names
     * UtilsHelper and UiHelper here.
     */
    protected Map<String, ModulesHelper> mModulesHelperMap = new HashMap<String, ModulesHelper>();
    /**
     * The order in which every helper callback runs; a helper that is only in the name map gets no
     * callbacks.
     */
    protected List<ModulesHelper> mModuleHelperListInOrder = new ArrayList<ModulesHelper>();
    private final ModuleHub mModuleHub = new ModuleHub();
    private FrameLayout mRootLayout;

    /**
     * A part of the app. Modules it puts go to the activity's hub, keyed by class, and are also
     * kept as this helper's own.
     */
    public static class ModulesHelper {
        protected TvMainActivity tv_main_activity_;
        /**
         * Only the modules this helper put, so getModule(helper_name, c) answers per helper,
         * whatever the hub holds for that key.
         */
        private final Map<Class<?>, Object> mOwnModules = new HashMap<Class<?>, Object>();

        public ModulesHelper(TvMainActivity main_activity) {
            tv_main_activity_ = main_activity;
        }

        /**
         * Keys by the runtime class, so in this helper's own map a subclass instance is found only
         * under its own class, not under a parent class or interface.
         */
        protected void putModule(Object module) {
            putModule(module.getClass(), module);
        }

        protected void putModule(Class<?> key, Object module) {
            mOwnModules.put(key, module);
            tv_main_activity_.getModuleHub().put(key, module);
        }

        protected <T> T getModule(Class<T> c) {
            return tv_main_activity_.quickGet(c);
        }

        <T> T getOwnModule(Class<T> c) {
            // c.cast gives null when nothing is stored, and throws ClassCastException when
            // putModule(key, module) stored an object that is not a c under key c.
            return c.cast(mOwnModules.get(c));
        }

        public void onBrowserStarting() {
        }

        public void onBrowserReady() {
        }

        public void onHomepageReady() {
        }
    }

    /**
     * The order matters: the dialog container and screen measurement need the root layout, and
     * onLibraryLoaded reads modules that the three hooks before it are expected to have put into
     * the hub.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRootLayout = new FrameLayout(this);
        setContentView(mRootLayout);
        // the app's dialogs are drawn over everything in the root layout
        CustomDialog.setContainer(mRootLayout);
        SystemInfo.measureScreen(this, mRootLayout);

        initBaseHelper();
        doPreBrowserStart();
        initialHelpers();
        onLibraryLoaded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifecycleLogger.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LifecycleLogger.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LifecycleLogger.onStop(this);
    }

    public ModuleHub getModuleHub() {
        return mModuleHub;
    }

    public Activity getActualActivity() {
        return this;
    }

    public FrameLayout getRootLayout() {
        return mRootLayout;
    }

    public RuntimeProxy getRuntimeProxy() {
        return quickGet(RuntimeProxy.class);
    }

    public <T> T quickGet(Class<T> c) {
        return mModuleHub.quickGet(c);
    }

    protected ModulesHelper getHelper(String name) {
        return mModulesHelperMap.get(name);
    }

    /** A module that the named helper put. */
    public <T> T getModule(String helper_name, Class<T> c) {
        ModulesHelper helper = getHelper(helper_name);
        return helper != null ? helper.getOwnModule(c) : null;
    }

    protected void initBaseHelper() {
    }

    protected void doPreBrowserStart() {
    }

    protected void initialHelpers() {
    }

    /**
     * Runs onBrowserStarting on each helper in order, opens the home tab, binds its core to the
     * content view proxy and runs onBrowserReady; onHomepageReady follows once the home page has
     * loaded.
     */
    protected void onLibraryLoaded() {
        for (ModulesHelper helper : mModuleHelperListInOrder) {
            helper.onBrowserStarting();
        }

        // Downloads the pages start go to the "UtilsHelper" helper.
        quickGet(ShellManager.class).setDownloadListener(new ContentViewCore.DownloadListener() {
            @Override
            public void onDownload(String download_url, String origin_download_url,
                                   String suggest_name, String mime_type, long total_size_bytes) {
                // The helper is looked up at each download, so without a UtilsHelper that download
                // is dropped quietly instead of failing.
                UtilsHelper utils_helper = (UtilsHelper) getHelper("UtilsHelper");
                if (utils_helper != null) {
                    utils_helper.onDownload(download_url, origin_download_url, suggest_name,
                            mime_type, total_size_bytes);
                }
            }
        });

        PageTabsManager tabs_manager = quickGet(PageTabsManager.class);
        tabs_manager.addTabSwitchListener(new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String new_tab_name) {
                onBrowserTabSwitchEvent(new_tab_name);
            }
        });
        // Set before launchTab so the callback is already in place when the home tab finishes
        // loading; it then runs onHomepageReady on each helper in order.
        tabs_manager.setTabLaunchedCallback(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "home page ready");
                for (ModulesHelper helper : mModuleHelperListInOrder) {
                    helper.onHomepageReady();
                }
            }
        });
        // The launch options are the JSON object {"tab_name": TAB_HOME} built by hand, so TAB_HOME
        // must not contain quotes or backslashes.
        tabs_manager.launchTab(quickGet(HomepageLocation.class).getLocation(),
                "{\"tab_name\":\"" + ShellManager.TAB_HOME + "\"}");
        // Binds the proxy to the core of whichever tab is active after the launch, before
        // onBrowserReady runs, so helpers find the proxy already bound there.
        quickGet(SeldaNixContentViewProxy.class).resetContentView(
                tabs_manager.getActivePageTab().getContentViewCore());

        for (ModulesHelper helper : mModuleHelperListInOrder) {
            helper.onBrowserReady();
        }
    }

    protected void onBrowserTabSwitchEvent(String new_tab_name) {
    }

    public void closeSplashScreen() {
        // Does nothing when no StartupScreenControl was put, and repeat calls are harmless because
        // the control clears its view after the first.
        StartupScreenControl startup_screen = quickGet(StartupScreenControl.class);
        if (startup_screen != null) {
            startup_screen.startupMainpageLoadDone();
        }
    }

    /** Back goes back in the browser when it can; on the home page it asks whether to exit. */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyUp(keyCode, event);
        }
        BrowserNavigationDelegate navigation = quickGet(BrowserNavigationDelegate.class);
        // Back is always consumed: it goes back in history when it can, asks to exit only on the
        // home page with a UiHelper registered, and otherwise does nothing.
        if (navigation.navCanGoBack()) {
            navigation.navGoBack();
        } else if (navigation.isCurrentHomePage() && getHelper("UiHelper") instanceof UiHelper) {
            ((UiHelper) getHelper("UiHelper")).showExitDialog();
        }
        return true;
    }

    public void prepareToExit() {
        Log.i(TAG, "prepareToExit()");
        // Stops the current page load first when a proxy is in the hub, then exits through the
        // overridable exit step, which in this base only finishes the activity.
        SeldaNixContentViewProxy proxy = quickGet(SeldaNixContentViewProxy.class);
        if (proxy != null) {
            proxy.stopLoading();
        }
        exitSeldaNix();
    }

    protected void exitSeldaNix() {
        Log.i(TAG, "exitSeldaNix()");
        finish();
    }

    protected void finishAll() {
        finish();
    }
}
