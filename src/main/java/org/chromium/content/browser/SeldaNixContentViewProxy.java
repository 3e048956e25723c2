/*
 * Keeps a swappable ContentViewCore and its container ContentView, and forwards navigation,
 * script, scroll and IME calls to whichever core is bound, returning fixed defaults when none is.
 * resetContentView is the only place the binding changes. It reapplies remembered settings
 * (JavaScript interfaces, video layout layer, browser state listener) to the new core, then tells
 * every registered ContentChangeListener. Each setter stores its value first and applies it at
 * once if a view is bound, so callers may set things before or after a core arrives.
 */
package org.chromium.content.browser;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SeldaNixContentViewProxy {
    private static final String TAG = "cr.content";
    /**
     * Bound to the main looper, so the retries posted by ensuredEvalScript run on the main thread.
     */
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    private ContentView mContentView = null;
    private ContentViewCore mContentViewCore = null;

    // remembered so they can be registered again on a new ContentViewCore
    private class JavascriptInterfaceItem {
        Object object_ = null;
        String name_ = null;
        boolean no_annotation_ = false;
    }
    /**
     * Holds every interface ever added, in insertion order and including repeated names, so
     * registerApiForJavascriptInternal can replay all of them onto each newly bound core.
     */
    private List<JavascriptInterfaceItem> mJsInterfaces = new ArrayList<JavascriptInterfaceItem>();

    public interface ContentChangeListener {
        void onContentViewChange(ContentViewCore content_view_core);
    }
    /**
     * Listeners are called in the order they were added, and only when resetContentView actually
     * changes the container view.
     */
    private List<ContentChangeListener> mListeners = new ArrayList<ContentChangeListener>();

    private FrameLayout mVideoLayoutLayer = null;
    private ContentViewCore.BrowserStateListener mBrowserStateListener;

    public SeldaNixContentViewProxy(Context context) {
    }

    public void addCoreChangedListener(ContentChangeListener listener) {
        mListeners.add(listener);
    }

    public boolean isContentViewValid() {
        return mContentView != null;
    }

    /**
     * Passing null unbinds: core and view both become null and listeners receive null. Nothing is
     * replayed or notified unless the container view differs from the old one, so calling this
     * twice with the same core only reassigns the core field the second time.
     */
    public void resetContentView(ContentViewCore new_content_view_core) {
        Log.d(TAG, "resetContentView(): new_content_view_core=" + new_content_view_core);
        final ContentView old_content_view = mContentView;

        mContentViewCore = new_content_view_core;
        if (mContentViewCore != null) {
            // The cast requires the core's container view to be a ContentView, otherwise it throws
            // ClassCastException.
            mContentView = (ContentView)mContentViewCore.getContainerView();
        } else {
            mContentView = null;
        }

        if (old_content_view != mContentView) {
            if (mContentView != null) {
                // Remembered settings are applied before listeners run, so listeners already see a
                // configured core.
                coreSetVideoLayoutLayerInternal();
                coreSetBrowserStateListenerInternal();

                registerApiForJavascriptInternal(mContentViewCore);
            }

            // This loop also runs when the new view is null, which is how listeners learn the core
            // was unbound.
            for (int i = 0; i < mListeners.size(); ++i) {
                mListeners.get(i).onContentViewChange(mContentViewCore);
            }
        }
    }

    /**
     * Replays the remembered interfaces onto any given core, which need not be the bound one, and
     * leaves the proxy's own state unchanged.
     */
    public void registerApiForJavascript(ContentViewCore target_content_view_core) {
        registerApiForJavascriptInternal(target_content_view_core);
    }

    public ContentView getContentView() {
        return mContentView;
    }

    public ContentViewCore getContentViewCore() {
        return mContentViewCore;
    }

    /**
     * The entry is recorded even with no core bound, and later cores receive it through the replay
     * in resetContentView. Adding the same name twice stores two entries, and both are replayed in
     * order.
     */
    public void addJavascriptInterface(Object object, String name) {
        Log.d(TAG, "addJavascriptInterface(): name=" + name);
        JavascriptInterfaceItem interface_item = new JavascriptInterfaceItem();
        interface_item.object_ = object;
        interface_item.name_ = name;
        mJsInterfaces.add(interface_item);

        if (mContentViewCore != null) {
            mContentViewCore.addJavascriptInterface(object, name);
        }
    }

    public void addJavascriptInterfaceNoAnnotation(Object object, String name) {
        Log.d(TAG, "addJavascriptInterface(): name=" + name);
        JavascriptInterfaceItem interface_item = new JavascriptInterfaceItem();
        interface_item.object_ = object;
        interface_item.name_ = name;
        // This flag makes the replay use the no-annotation registration for this entry.
        interface_item.no_annotation_ = true;
        mJsInterfaces.add(interface_item);

        if (mContentViewCore != null) {
            mContentViewCore.addJavascriptInterfaceNoAnnotation(object, name);
        }
    }

    public void evaluateJavaScript(String js_exec_lines) {
        if (mContentView == null) {
            Log.e(TAG, "evaluateJavaScript(): ContentView is null");
        }
        if(mContentViewCore != null) {
            // The null callback means the script's result is discarded.
            mContentViewCore.getWebContents().evaluateJavaScript(js_exec_lines, null);
        }
    }

    /**
     * Evaluates the script once a content view exists, retrying every second until then.
     * @param js_code
     */
    public void ensuredEvalScript(final String js_code) {
        // Checks for a bound view and, while there is none, re-posts itself every 1000 ms with no
        // retry limit. For example, if a view is bound at 2.5 s, the retry that runs at about 3 s
        // evaluates the script.
        if(getContentView() != null) {
            evaluateJavaScript(js_code);
            Log.i(TAG, "ensuredEvalScript js_code=" + js_code);
        } else {
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ensuredEvalScript(js_code);
                }
            }, 1000);
        }
    }

    public void stopLoading() {
        if (mContentViewCore != null) {
            mContentViewCore.getWebContents().stop();
        }
    }

    public void goBack() {
        if (mContentViewCore != null) {
            mContentViewCore.getWebContents().getNavigationController().goBack();
        }
    }

    public void goForward() {
        if (mContentViewCore != null) {
            mContentViewCore.getWebContents().getNavigationController().goForward();
        }
    }

    public boolean canGoBack() {
        // Reports false rather than throwing when no core is bound, and canGoForward does the
        // same.
        return mContentViewCore != null ? mContentViewCore.getWebContents().getNavigationController().canGoBack() : false;
    }

    public boolean canGoForward() {
        return mContentViewCore != null ? mContentViewCore.getWebContents().getNavigationController().canGoForward() : false;
    }

    public void clearHistory() {
        if (mContentViewCore != null) {
            mContentViewCore.getWebContents().getNavigationController().clearHistory();
        }
    }

    public float getScale() {
        // Falls back to a scale of 1.0 when unbound.
        return mContentViewCore != null ? mContentViewCore.getScale() : 1.0f;
    }

    public String getUrl() {
        // Returns "about:blank" when no core is bound.
        return mContentViewCore != null ? mContentViewCore.getWebContents().getUrl() : "about:blank";
    }

    public void scrollBy(int x, int y) {
        if (mContentView != null) {
            mContentView.scrollBy(x, y);
        }
    }

    /**
     * Storing the layer lets resetContentView apply it to every later core as well.
     */
    public void coreSetVideoLayoutLayer(FrameLayout video_layout_layer) {
        mVideoLayoutLayer = video_layout_layer;
        coreSetVideoLayoutLayerInternal();
    }

    public Rect coreGetWebPageBounds() {
        // Returns an empty 0x0 rectangle when no view is bound.
        return mContentView != null ? getContentViewCore().webPageBounds() : new Rect(0, 0, 0, 0);
    }

    /**
     * Stored so that later cores get the same listener through resetContentView.
     */
    public void coreSetBrowserStateListener(ContentViewCore.BrowserStateListener listener) {
        mBrowserStateListener = listener;
        coreSetBrowserStateListenerInternal();
    }

    public void showImeIfNeeded() {
        if (mContentViewCore != null) {
            mContentViewCore.getWebContents().showImeIfNeeded();
        }
    }

    private void registerApiForJavascriptInternal(ContentViewCore target_content_view_core) {
        // when bound to a new core, bind the existing java interfaces again
        for (int i = 0; i < mJsInterfaces.size(); ++i) {
            JavascriptInterfaceItem item = mJsInterfaces.get(i);
            Log.i(TAG, "registerApiForJavascript(): name=" + item.name_);
            if (item.no_annotation_) {
                target_content_view_core.addJavascriptInterfaceNoAnnotation(item.object_, item.name_);
            } else {
                target_content_view_core.addJavascriptInterface(item.object_, item.name_);
            }
        }
    }

    private void coreSetVideoLayoutLayerInternal() {
        // Requires both a bound view and a stored layer, so a null layer leaves the core's current
        // layer untouched.
        if (mContentView != null && mVideoLayoutLayer != null) {
            getContentViewCore().setVideoLayoutLayer(mVideoLayoutLayer);
        }
    }

    public void coreSetBrowserStateListenerInternal() {
        if (mContentView != null && mBrowserStateListener != null) {
            getContentViewCore().setBrowserStateListener(mBrowserStateListener);
        }
    }

    public String getParserToken(String src) {
        // Returns null when no view is bound.
        return mContentView != null ? mContentViewCore.getParserToken(src) : null;
    }


    public static final String Prefix_iframe_cast = "iframe_page_cast_.contentWindow.";
    public void switchMediaPlayer(int index) {}
}
