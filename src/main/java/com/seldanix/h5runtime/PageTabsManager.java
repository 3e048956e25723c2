package com.seldanix.h5runtime;

import android.util.Log;
import android.webkit.ValueCallback;

import org.chromium.caster_receiver_apk.SubModule.CircleAnimView;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.SeldaNixContentViewProxy;
import org.chromium.content_public.browser.WebContents;
import org.chromium.content_shell.ShellManager;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The browser's tabs, over the ShellManager: each tab is a PageTab named by its settings'
 * "tab_name". The active tab's core is the one the content view proxy is bound to.
 */
public class PageTabsManager {
    private static final String TAG = "PageTabsManager";
    private final ModuleHub mModuleHub;
    private final Map<String, PageTab> mPageTabs = new HashMap<String, PageTab>();
    private final List<ValueCallback<String>> mTabSwitchListeners = new ArrayList<ValueCallback<String>>();
    private Runnable mTabLaunchedCallback = null;
    private boolean mCancelable = true;
    private int mTabCount = 0;

    public PageTabsManager(ModuleHub hub) {
        mModuleHub = hub;
    }

    private ShellManager shellManager() {
        return mModuleHub.quickGet(ShellManager.class);
    }

    /**
     * Switches to the tab named in the settings when it is open, answering "existedTab"; else
     * opens it at the URL and answers "newTab", showing the loading view with the settings'
     * "loading_display_name" until it has loaded. Settings without a "tab_name" open a new tab.
     */
    public String launchTab(String url, String setting_json) {
        String tab_name = null;
        String loading_name = "";
        if (setting_json != null) {
            try {
                JSONObject settings = new JSONObject(setting_json);
                tab_name = settings.optString("tab_name", null);
                loading_name = settings.optString("loading_display_name", "");
            } catch (JSONException e) {
                Log.e(TAG, "launchTab(): bad settings " + setting_json);
            }
        }
        if (tab_name == null) {
            tab_name = "tab_" + (++mTabCount);
        }
        if (shellManager().getTab(tab_name) != null) {
            shellManager().switchTab(tab_name);
            onActiveTabChanged(tab_name);
            return "existedTab";
        }

        Log.i(TAG, "launchTab(): tab_name=" + tab_name + " url=" + url);
        mCancelable = true;
        CircleAnimView loading_view = mModuleHub.quickGet(CircleAnimView.class);
        if (loading_view != null) {
            loading_view.show(loading_name);
        }
        ContentViewCore core = shellManager().openTab(tab_name, url);
        mPageTabs.put(tab_name, new PageTab(tab_name, setting_json, core));
        final WebContents web_contents = core.getWebContents();
        web_contents.addObserver(new WebContents.Observer() {
            @Override
            public void onLoadFinished(String loaded_url) {
                web_contents.removeObserver(this);
                onTabLaunched();
            }
        });
        onActiveTabChanged(tab_name);
        return "newTab";
    }

    private void onTabLaunched() {
        mCancelable = true;
        CircleAnimView loading_view = mModuleHub.quickGet(CircleAnimView.class);
        if (loading_view != null) {
            loading_view.hide();
        }
        Runnable callback = mTabLaunchedCallback;
        mTabLaunchedCallback = null;
        if (callback != null) {
            callback.run();
        }
    }

    private void onActiveTabChanged(String tab_name) {
        SeldaNixContentViewProxy proxy = mModuleHub.quickGet(SeldaNixContentViewProxy.class);
        if (proxy != null) {
            proxy.resetContentView(shellManager().getTab(tab_name));
        }
        for (ValueCallback<String> listener : mTabSwitchListeners) {
            listener.onReceiveValue(tab_name);
        }
    }

    /** The active tab's name, "" when no tab is open. */
    public String getActiveTabName() {
        String name = shellManager().getActiveTabName();
        return name != null ? name : "";
    }

    public PageTab getActivePageTab() {
        String name = shellManager().getActiveTabName();
        return name != null ? mPageTabs.get(name) : null;
    }

    /** Back to the default state: the home tab active and every other tab closed. */
    public void resetDefaultTab() {
        ShellManager shell_manager = shellManager();
        if (shell_manager.getTab(ShellManager.TAB_HOME) == null) {
            return;
        }
        if (!ShellManager.TAB_HOME.equals(shell_manager.getActiveTabName())) {
            shell_manager.switchTab(ShellManager.TAB_HOME);
            onActiveTabChanged(ShellManager.TAB_HOME);
        }
        for (String name : shell_manager.getTabNames()) {
            if (!name.equals(ShellManager.TAB_HOME)) {
                shell_manager.closeTab(name);
                mPageTabs.remove(name);
            }
        }
    }

    /** The tab being launched can't be cancelled until it has loaded. */
    public void setNotCancelable() {
        mCancelable = false;
    }

    /** Runs once, when the tab launched next (or being launched) has loaded. */
    public void setTabLaunchedCallback(Runnable callback) {
        mTabLaunchedCallback = callback;
    }

    public void addTabSwitchListener(ValueCallback<String> listener) {
        mTabSwitchListeners.add(listener);
    }
}
