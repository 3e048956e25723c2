package org.chromium.content_shell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.chromium.base.PathUtils;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content_public.browser.ContentBitmapCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Chromium engine's shell manager (content_shell ShellManager): a FrameLayout
 * holding the tabs' content views, each tab a ContentViewCore under a name. The active tab's view
 * is shown, the others are gone. When the last tab goes (closed, or all crashed) the
 * AccidentListeners are told. It also keeps the engine's command line switches.
 */
public class ShellManager extends FrameLayout {
    private static final String TAG = "ShellManager";

    /**
     * The name of the home page's tab.
     */
    public static final String TAB_HOME = "home";

    /**
     * Told when no tab is left.
     */
    public interface AccidentListener {
        void onNoActiveShell();
    }

    private final Map<String, ContentViewCore> mTabs = new LinkedHashMap<String, ContentViewCore>();
    private String mActiveTabName = null;
    private final List<AccidentListener> mAccidentListeners = new ArrayList<AccidentListener>();
    private ContentViewCore.DownloadListener mDownloadListener = null;
    private final Map<String, String> mSwitches = new LinkedHashMap<String, String>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The engine keeps its resource paks in its data directory's "paks" folder, made at start.
     */
    public ShellManager(Context context) {
        super(context);
        new File(PathUtils.getDataDirectory(context), "paks").mkdirs();
    }

    /**
     * Opens a tab under the name (or takes the one of that name), makes it active and loads the
     * URL in it.
     */
    public ContentViewCore openTab(String name, String url) {
        ContentViewCore core = mTabs.get(name);
        if (core == null) {
            Log.i(TAG, "openTab(): name=" + name);
            core = new ContentViewCore(getContext());
            core.setDownloadListener(mDownloadListener);
            mTabs.put(name, core);
            addView(core.getContainerView(), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        switchTab(name);
        core.getWebContents().getNavigationController().loadUrl(url);
        return core;
    }

    /**
     * Makes the named tab active and answers its core, or null (nothing changes) when there is
     * no such tab.
     */
    public ContentViewCore switchTab(String name) {
        if (!mTabs.containsKey(name)) {
            return null;
        }
        mActiveTabName = name;
        for (Map.Entry<String, ContentViewCore> tab : mTabs.entrySet()) {
            tab.getValue().getContainerView().setVisibility(
                    tab.getKey().equals(name) ? View.VISIBLE : View.GONE);
        }
        return mTabs.get(name);
    }

    public ContentViewCore getTab(String name) {
        return mTabs.get(name);
    }

    /**
     * The names of the open tabs, in the order they were opened.
     */
    public List<String> getTabNames() {
        return new ArrayList<String>(mTabs.keySet());
    }

    /**
     * The active tab's name, or null when there is no tab.
     */
    public String getActiveTabName() {
        return mActiveTabName;
    }

    public ContentViewCore getActiveContentViewCore() {
        return mActiveTabName != null ? mTabs.get(mActiveTabName) : null;
    }

    /**
     * Closes the named tab. When it was the active one, the last opened tab left becomes active;
     * when none is left, the AccidentListeners are told.
     */
    public void closeTab(String name) {
        if (removeTab(name) && mTabs.isEmpty()) {
            notifyNoActiveShell();
        }
    }

    /**
     * Raises what the engine raises when the pages' renderer dies: every tab is gone and the
     * AccidentListeners are told.
     */
    public void crashAllTabs() {
        for (String name : getTabNames()) {
            removeTab(name);
        }
        notifyNoActiveShell();
    }

    private boolean removeTab(String name) {
        ContentViewCore core = mTabs.remove(name);
        if (core == null) {
            return false;
        }
        Log.i(TAG, "closeTab(): name=" + name);
        removeView(core.getContainerView());
        core.destroy();
        if (name.equals(mActiveTabName)) {
            mActiveTabName = null;
            List<String> names = getTabNames();
            if (!names.isEmpty()) {
                switchTab(names.get(names.size() - 1));
            }
        }
        return true;
    }

    private void notifyNoActiveShell() {
        for (AccidentListener listener : new ArrayList<AccidentListener>(mAccidentListeners)) {
            listener.onNoActiveShell();
        }
    }

    public void addAccidentListener(AccidentListener listener) {
        mAccidentListeners.add(listener);
    }

    /**
     * Where downloads started by the pages of every tab, open or opened later, go.
     */
    public void setDownloadListener(ContentViewCore.DownloadListener listener) {
        mDownloadListener = listener;
        for (ContentViewCore core : mTabs.values()) {
            core.setDownloadListener(listener);
        }
    }

    /**
     * Adds a switch to the engine's command line.
     */
    public void appendSwitchWithValue(String name, String value) {
        Log.i(TAG, "appendSwitchWithValue(): --" + name + "=" + value);
        mSwitches.put(name, value);
    }

    /**
     * The value of a command line switch, or null when it is not there.
     */
    public String getSwitchValue(String name) {
        return mSwitches.get(name);
    }

    /**
     * Draws the active tab's content view into a bitmap and answers on the main looper with it
     * and 0, or with null and -1 when there is no tab or it has no size yet.
     */
    public void takeScreenshot(final ContentBitmapCallback callback) {
        ContentViewCore core = getActiveContentViewCore();
        View view = core != null ? core.getContainerView() : null;
        final Bitmap bitmap;
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
        } else {
            bitmap = null;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFinishGetBitmap(bitmap, bitmap != null ? 0 : -1);
            }
        });
    }
}
