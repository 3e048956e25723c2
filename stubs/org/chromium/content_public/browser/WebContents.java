package org.chromium.content_public.browser;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.chromium.content.browser.ContentViewCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Chromium engine's web contents (content_public WebContents), one per tab. It
 * runs no script and renders nothing: every script evaluated is kept in a list (and logged under
 * the tag "WebContents"), so a run sees what the page was told; the URL is the current entry of
 * its NavigationController ("about:blank" before any load); each navigation is reported to the
 * observers on the main looper once it has "loaded".
 */
public class WebContents {
    private static final String TAG = "WebContents";

    /**
     * Told on the main looper when a navigation (load, back or forward) has loaded, with its URL;
     * so it also hears every change of the tab's URL.
     */
    public interface Observer {
        void onLoadFinished(String url);
    }

    /**
     * The result of an evaluated script. The stand-in runs no script, so it never calls one back.
     */
    public interface JavaScriptCallback {
        void handleJavaScriptResult(String json_result);
    }

    private final ContentViewCore mContentViewCore;
    private final NavigationController mNavigationController = new NavigationController(this);
    private final List<String> mScripts = new ArrayList<String>();
    private final List<Observer> mObservers = new ArrayList<Observer>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public WebContents(ContentViewCore content_view_core) {
        mContentViewCore = content_view_core;
    }

    public NavigationController getNavigationController() {
        return mNavigationController;
    }

    public String getUrl() {
        String url = mNavigationController.getCurrentUrl();
        return url != null ? url : "about:blank";
    }

    public void evaluateJavaScript(String script, JavaScriptCallback callback) {
        Log.i(TAG, "evaluateJavaScript: " + script);
        mScripts.add(script);
    }

    /**
     * Every script evaluated on this page, oldest first.
     */
    public List<String> getEvaluatedScripts() {
        return Collections.unmodifiableList(mScripts);
    }

    /**
     * Stops loading: navigations not yet reported as loaded are never reported.
     */
    public void stop() {
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Tells the core's BrowserStateListener to show the IME again when an editable is focused.
     */
    public void showImeIfNeeded() {
        mContentViewCore.showImeIfNeeded();
    }

    public void addObserver(Observer observer) {
        mObservers.add(observer);
    }

    public void removeObserver(Observer observer) {
        mObservers.remove(observer);
    }

    void navigated(final String url) {
        Log.i(TAG, "navigate: " + url);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Observer observer : new ArrayList<Observer>(mObservers)) {
                    observer.onLoadFinished(url);
                }
            }
        });
    }
}
