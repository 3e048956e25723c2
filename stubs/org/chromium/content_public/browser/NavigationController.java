package org.chromium.content_public.browser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Chromium engine's navigation controller (content_public NavigationController):
 * a tab's back/forward history of URLs. loadUrl drops the entries ahead of the current one and
 * adds the URL; every navigation (load, back, forward) is reported once, on the main looper, to
 * the WebContents' observers as loaded.
 */
public class NavigationController {
    private final WebContents mWebContents;
    private final List<String> mEntries = new ArrayList<String>();
    private int mIndex = -1;

    NavigationController(WebContents web_contents) {
        mWebContents = web_contents;
    }

    public void loadUrl(String url) {
        while (mEntries.size() > mIndex + 1) {
            mEntries.remove(mEntries.size() - 1);
        }
        mEntries.add(url);
        mIndex = mEntries.size() - 1;
        mWebContents.navigated(url);
    }

    public boolean canGoBack() {
        return mIndex > 0;
    }

    public boolean canGoForward() {
        return mIndex < mEntries.size() - 1;
    }

    public void goBack() {
        if (canGoBack()) {
            mWebContents.navigated(mEntries.get(--mIndex));
        }
    }

    public void goForward() {
        if (canGoForward()) {
            mWebContents.navigated(mEntries.get(++mIndex));
        }
    }

    /**
     * Keeps only the current entry.
     */
    public void clearHistory() {
        if (mIndex < 0) {
            return;
        }
        String current = mEntries.get(mIndex);
        mEntries.clear();
        mEntries.add(current);
        mIndex = 0;
    }

    /**
     * The current entry's URL, or null before the first load.
     */
    String getCurrentUrl() {
        return mIndex >= 0 ? mEntries.get(mIndex) : null;
    }
}
