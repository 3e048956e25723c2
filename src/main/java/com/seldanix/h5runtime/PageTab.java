package com.seldanix.h5runtime;

import org.chromium.content.browser.ContentViewCore;

/**
 * One browser tab: its name, the settings it was launched with, its core and the page's title.
 */
public class PageTab {
    private final String mTabName;
    private final String mSettings;
    private final ContentViewCore mContentViewCore;
    private String mWebTitle = "";

    public PageTab(String tab_name, String settings, ContentViewCore core) {
        mTabName = tab_name;
        mSettings = settings;
        mContentViewCore = core;
    }

    public String getTabName() {
        return mTabName;
    }

    public String getSettings() {
        return mSettings;
    }

    public ContentViewCore getContentViewCore() {
        return mContentViewCore;
    }

    /** The URL the tab shows now, following its navigation. */
    public String getUrl() {
        return mContentViewCore.getWebContents().getUrl();
    }

    public String getWebTitle() {
        return mWebTitle;
    }

    public void setWebTitle(String title) {
        mWebTitle = title;
    }
}
