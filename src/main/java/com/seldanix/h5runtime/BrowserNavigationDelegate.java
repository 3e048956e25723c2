/*
 * Handles back and forward navigation across page tabs, with a home tab beneath the others. Back
 * on a non-home tab walks the content view's history. When that history runs out, it switches to
 * the home tab after remembering the leaving tab's URL and settings. Forward on the home tab
 * reopens that remembered URL in a new tab. When every shell is gone, the constructor's listener
 * returns to the home main page.
 */
package com.seldanix.h5runtime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.seldanix.h5runtime.resource.R;

import org.chromium.content.browser.SeldaNixContentViewProxy;
import org.chromium.content_shell.ShellManager;

public class BrowserNavigationDelegate {
    private static final String TAG = "BrowserNavigationDelegate";
    private ModuleHub mModuleHub = null;
    private Context mContext;
    private RuntimeProxy mRuntimeProxy;

    private String mUrlBeforeBackHome;
    private String mTabSettingBeforeBackHome;

    public BrowserNavigationDelegate(Context activity_context, ModuleHub hub) {
        mContext = activity_context;
        mModuleHub = hub;
        mRuntimeProxy = mModuleHub.quickGet(RuntimeProxy.class);
        // The runtime is notified at once, while the return home is posted to the main looper
        // rather than run inside the callback.
        mModuleHub.quickGet(ShellManager.class).addAccidentListener(new ShellManager.AccidentListener() {
            @Override
            public void onNoActiveShell() {
                Log.e(TAG, "BrowserNavigationDelegate: found all active shell gone, will auto back to home page");
                mRuntimeProxy.onAllTabCrashed();
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        navBackToHomeMainPage();
                    }
                });
            }
        });
    }

    /**
     * This is true for any non-home tab even with no history, because navGoBack then falls back to
     * the home tab; it is false at home or with no active tab.
     */
    public boolean navCanGoBack() {
        boolean can_go_back = false;
        PageTab page_tab = getActivePageTab();
        if(page_tab == null){
            Log.w(TAG, "navCanGoBack(): active PageTab is null");
        }
        else {

            if (!page_tab.getTabName().equals(ShellManager.TAB_HOME)) {
                can_go_back = true;
            }
        }
        return can_go_back;
    }

    public boolean navCanGoForward() {
        boolean can_go_forward = false;
        PageTab page_tab = getActivePageTab();
        if(page_tab == null){
            Log.w(TAG, "navCanGoForward(): active PageTab is null");
        }
        else {
            if (page_tab.getTabName().equals(ShellManager.TAB_HOME)) {
                // At home, forward is possible only after navBackToHomePage has remembered a page
                // to return to.
                can_go_forward = (mUrlBeforeBackHome != null);
            } else {
                can_go_forward = contentViewProxy().canGoForward();
            }
        }
        return can_go_forward;
    }

    public void navGoBack() {
        if(navCanGoBack()) {
            PageTab page_tab = getActivePageTab();
            if(page_tab == null){
                Log.w(TAG, "navGoBack(): active PageTab is null");
            }
            else {
                Log.i(TAG, "navGoBack(): mCurrentUrl=" + page_tab.getUrl());
                // Page history is used first; only a tab with nothing left to go back to gives way
                // to the home tab.
                if (contentViewProxy().canGoBack()) {
                    contentViewProxy().goBack();
                } else {
                    navBackToHomePage();
                }
            }
        }
    }

    public void navGoForward() {
        if(navCanGoForward()) {
            PageTab page_tab = getActivePageTab();
            if(page_tab == null){
                Log.w(TAG, "navGoForward(): active PageTab is null");
            }
            else {
                Log.i(TAG, "navGoForward(): mCurrentUrl=" + page_tab.getUrl() + " mUrlBeforeBackHome="
                        + mUrlBeforeBackHome);
                if (page_tab.getTabName().equals(ShellManager.TAB_HOME)) {
                    navToUrlInNewTab(mUrlBeforeBackHome, mTabSettingBeforeBackHome);
                } else {
                    contentViewProxy().goForward();
                }
            }
        }
    }

    /**
     * Besides switching tabs, this resets the navigation config held by SystemJsDelegate; it is
     * the path taken when all shells are gone.
     */
    public void navBackToHomeMainPage() {
        navBackToHomePage();
        mModuleHub.quickGet(SystemJsDelegate.class).backToHomeNavConfig();
    }

    public void navBackToHomePage(){
        PageTabsManager tabs_manager = mModuleHub.quickGet(PageTabsManager.class);
        if(tabs_manager.getActiveTabName().equals(ShellManager.TAB_HOME)) {
            Log.i(TAG, "navBackToHomeShell(): already at home shell");
        }
        else {
            Log.i(TAG, "navBackToHomeShell(): ENTER");
            PageTab page_tab = tabs_manager.getActivePageTab();
            // URLs containing about:blank are not remembered, so forward from home keeps pointing
            // at the last real page.
            if (page_tab != null && page_tab.getUrl().indexOf("about:blank") < 0) {
                mTabSettingBeforeBackHome = page_tab.getSettings();
                mUrlBeforeBackHome = page_tab.getUrl();
            }
            PageTabsManager page_tab_manager = mModuleHub.quickGet(PageTabsManager.class);
            String back_to_homepage = mContext.getResources().getString(R.string.BackToHomepage);
            // The home tab is launched with fixed settings JSON that names it TAB_HOME and shows
            // the localized BackToHomepage text while it loads.
            String result = page_tab_manager.launchTab(getHomePageUrl(), "{\"tab_name\":\"" + ShellManager.TAB_HOME + "\","
                    + "\"disable_mouse_mode\":true,"
                    + "\"has_phone_control_page\":true,"
                    + "\"loading_display_name\":\"" + back_to_homepage + "\"}");
            // An existing home tab is reset as default at once. Otherwise the launch is made not
            // cancelable, and the reset waits for the launched callback.
            if (result.equals("existedTab")) {
                page_tab_manager.resetDefaultTab();
            } else {
                page_tab_manager.setNotCancelable();
                page_tab_manager.setTabLaunchedCallback(new Runnable() {
                    @Override
                    public void run() {
                        mModuleHub.quickGet(PageTabsManager.class).resetDefaultTab();
                    }
                });
            }
        }
    }

    public void navToNewTab(String url){
        navToUrlInNewTab(url, null);
    }

    /**
     * target_url must not be null. Nothing is launched when it equals the current URL, so a
     * repeated request opens no extra tab.
     */
    public void navToUrlInNewTab(String target_url, String setting_json){
        if(!target_url.equals(getCurrentUrl())) {
            Log.i(TAG, "navToUrlInNewTab(): target_url=" + target_url + " mCurrentUrl=" + getCurrentUrl());
            mModuleHub.quickGet(PageTabsManager.class).launchTab(target_url, setting_json);
        }
    }

    public void setCurrentUrl(String url){
        PageTab page_tab = getActivePageTab();
        Log.i(TAG, "setCurrentUrl(): tab_name=" + (page_tab != null ? page_tab.getTabName() : null) + " url=" + url);

        // A return to the home tab happens only for a tab-root URL reached while the view has
        // history in either direction; other URLs are just logged.
        if(SystemJsDelegate.isTabRoot(url) && (contentViewProxy().canGoForward() || contentViewProxy().canGoBack())){
            navBackToHomePage();
        }
    }

    public String getCurrentUrl(){
        PageTab page_tab = getActivePageTab();
        // With no active tab this returns the string about:blank instead of null.
        return page_tab != null ? page_tab.getUrl() : "about:blank";
    }

    public boolean isCurrentHomePage(){
        PageTab page_tab = getActivePageTab();
        return page_tab != null ? page_tab.getTabName().equals(ShellManager.TAB_HOME) : false;
    }

    public String getHomePageUrl() {
        return mModuleHub.quickGet(HomepageLocation.class).getLocation();
    }

    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    private SeldaNixContentViewProxy contentViewProxy(){
        return mModuleHub.quickGet(SeldaNixContentViewProxy.class);
    }

    public void setWebTitle(String title) {
        PageTab page_tab = getActivePageTab();
        if(page_tab != null) {
            page_tab.setWebTitle(title);
            // Both values are escaped because they sit inside single-quoted literals in the
            // evaluated script.
            contentViewProxy().evaluateJavaScript("window.insertIntoWebHistory('" + escapeJsString(title) + "','"
                    + escapeJsString(getCurrentUrl()) + "')");
        }
        else {
            Log.e(TAG, "setWebTitle(): active PageTab is null");
        }
    }

    public String getWebTitle() {
        PageTab page_tab = getActivePageTab();
        if(page_tab != null) {
            return page_tab.getWebTitle();
        }
        else {
            Log.e(TAG, "getWebTitle(): active PageTab is null");
            // Callers get the string NONE, not null, when no tab is active.
            return "NONE";
        }
    }

    // Escapes text for use inside a single-quoted JavaScript string literal.
    private static String escapeJsString(String text) {
        if (text == null) {
            return null;
        }
        // Backslashes must be replaced first. For it's the result is it\'s; doing the quote step
        // first would double the added backslash to it\\'s and end the literal at the quote.
        return text.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private PageTab getActivePageTab() {
        return mModuleHub.quickGet(PageTabsManager.class).getActivePageTab();
    }
}
