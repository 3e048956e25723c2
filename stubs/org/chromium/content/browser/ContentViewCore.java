package org.chromium.content.browser;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import org.chromium.content_public.browser.WebContents;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Chromium engine's content view core (content.browser ContentViewCore), one per
 * tab (ShellManager makes them). It renders nothing. It holds the tab's ContentView (its container
 * view), WebContents and ImeAdapter, and:
 * <ul>
 * <li>keeps the objects added as JavaScript interfaces by name (getJavascriptInterface), so a run
 * calls them as page script would (callJavascriptInterface);</li>
 * <li>records every input event it is sent, one line each, "name arg arg ..." (getInputEvents);
 * scrollBy scrolls the container view, pinchBy scales the page (getScale);</li>
 * <li>lets a run raise what a page raises: an editable focused or blurred (focusEditable,
 * blurEditable: the BrowserStateListener is told to show or hide the IME) and a download
 * (startDownload: the DownloadListener is told).</li>
 * </ul>
 */
public class ContentViewCore {
    private static final String TAG = "ContentViewCore";

    /**
     * Told when the page wants the IME shown (an editable took focus) or hidden (it lost it).
     */
    public interface BrowserStateListener {
        void onShowIme();
        void onHideIme();
    }

    /**
     * Told of a download the page starts.
     */
    public interface DownloadListener {
        void onDownload(String download_url, String origin_download_url,
                        String suggest_name, String mime_type, long total_size_bytes);
    }

    private final ContentView mContainerView;
    private final WebContents mWebContents;
    private final ImeAdapter mImeAdapter = new ImeAdapter();
    private final Map<String, Object> mJsInterfaces = new LinkedHashMap<String, Object>();
    private final Set<String> mNoAnnotationNames = new HashSet<String>();
    private final List<String> mInputEvents = new ArrayList<String>();
    private float mScale = 1.0f;
    private boolean mAlive = true;
    private FrameLayout mVideoLayoutLayer = null;
    private BrowserStateListener mBrowserStateListener = null;
    private DownloadListener mDownloadListener = null;

    public ContentViewCore(Context context) {
        mContainerView = new ContentView(context);
        mWebContents = new WebContents(this);
    }

    public ViewGroup getContainerView() {
        return mContainerView;
    }

    public WebContents getWebContents() {
        return mWebContents;
    }

    public ImeAdapter getImeAdapterForTest() {
        return mImeAdapter;
    }

    public boolean isAlive() {
        return mAlive;
    }

    /**
     * The tab is closed: loading stops and isAlive answers false.
     */
    public void destroy() {
        mAlive = false;
        mWebContents.stop();
    }

    // --- JavaScript interfaces

    /**
     * Page script reaches only the object's methods annotated @JavascriptInterface. An object
     * added under a name already used replaces it.
     */
    public void addJavascriptInterface(Object object, String name) {
        Log.i(TAG, "addJavascriptInterface(): name=" + name);
        mJsInterfaces.remove(name);
        mJsInterfaces.put(name, object);
        mNoAnnotationNames.remove(name);
    }

    /**
     * Page script reaches every public method of the object.
     */
    public void addJavascriptInterfaceNoAnnotation(Object object, String name) {
        addJavascriptInterface(object, name);
        mNoAnnotationNames.add(name);
    }

    public Object getJavascriptInterface(String name) {
        return mJsInterfaces.get(name);
    }

    /**
     * The names of the JavaScript interfaces, in the order they were added.
     */
    public List<String> getJavascriptInterfaceNames() {
        return new ArrayList<String>(mJsInterfaces.keySet());
    }

    /**
     * Calls name.method(args) as page script would: a public method of that name and number of
     * arguments, annotated unless the object was added without annotation. Throws
     * IllegalArgumentException when the page could not reach such a method; what the method
     * throws comes out as the cause of a RuntimeException.
     */
    public Object callJavascriptInterface(String name, String method, Object... args) {
        Object object = mJsInterfaces.get(name);
        if (object == null) {
            throw new IllegalArgumentException(name + " is not defined");
        }
        for (Method m : object.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length
                    && (mNoAnnotationNames.contains(name)
                            || m.isAnnotationPresent(JavascriptInterface.class))) {
                try {
                    m.setAccessible(true);
                    return m.invoke(object, args);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                }
            }
        }
        throw new IllegalArgumentException(name + "." + method + " is not a function");
    }

    // --- input events

    public List<String> getInputEvents() {
        return Collections.unmodifiableList(mInputEvents);
    }

    private void record(String name, Object... args) {
        StringBuilder line = new StringBuilder(name);
        for (Object arg : args) {
            line.append(' ').append(arg);
        }
        mInputEvents.add(line.toString());
    }

    public void sendMouseMoveEvent(long t, int x, int y) {
        record("sendMouseMoveEvent", t, x, y);
    }

    public void beginScroll(long t, float x, float y, float hint_dx, float hint_dy, boolean flag) {
        record("beginScroll", t, x, y, hint_dx, hint_dy, flag);
    }

    public void scrollBy(long t, float x, float y, float dx, float dy) {
        record("scrollBy", t, x, y, dx, dy);
        mContainerView.scrollBy(Math.round(dx), Math.round(dy));
    }

    public void endScroll(long t) {
        record("endScroll", t);
    }

    public void startFling(long t, int x, int y, int vx, int vy, boolean flag) {
        record("startFling", t, x, y, vx, vy, flag);
    }

    public void cancelFling(long t) {
        record("cancelFling", t);
    }

    public void beginPinch(long t, int x, int y) {
        record("beginPinch", t, x, y);
    }

    public void pinchBy(long t, int x, int y, float factor) {
        record("pinchBy", t, x, y, factor);
        mScale *= factor;
    }

    public void endPinch(long t) {
        record("endPinch", t);
    }

    /**
     * The page scale: 1.0f, times every pinch factor since.
     */
    public float getScale() {
        return mScale;
    }

    // --- IME

    public void setBrowserStateListener(BrowserStateListener listener) {
        mBrowserStateListener = listener;
    }

    /**
     * Raises what a page raises when an editable holding text takes focus: the IME adapter gets an
     * input connection over that text and the listener is told to show the IME.
     */
    public void focusEditable(String text) {
        mImeAdapter.setInputConnection(new AdapterInputConnection(text));
        showImeIfNeeded();
    }

    /**
     * Raises what a page raises when the focused editable loses focus: the input connection goes
     * and the listener is told to hide the IME.
     */
    public void blurEditable() {
        mImeAdapter.setInputConnection(null);
        if (mBrowserStateListener != null) {
            mBrowserStateListener.onHideIme();
        }
    }

    /**
     * Tells the listener to show the IME when an editable is focused.
     */
    public void showImeIfNeeded() {
        if (mImeAdapter.getInputConnectionForTest() != null && mBrowserStateListener != null) {
            mBrowserStateListener.onShowIme();
        }
    }

    // --- downloads

    public void setDownloadListener(DownloadListener listener) {
        mDownloadListener = listener;
    }

    /**
     * Raises a download started by the page; without a listener it is dropped.
     */
    public void startDownload(String download_url, String origin_download_url,
                              String suggest_name, String mime_type, long total_size_bytes) {
        Log.i(TAG, "startDownload(): url=" + download_url);
        if (mDownloadListener != null) {
            mDownloadListener.onDownload(download_url, origin_download_url, suggest_name,
                    mime_type, total_size_bytes);
        }
    }

    // --- layout

    public void setVideoLayoutLayer(FrameLayout video_layout_layer) {
        mVideoLayoutLayer = video_layout_layer;
    }

    public FrameLayout getVideoLayoutLayer() {
        return mVideoLayoutLayer;
    }

    /**
     * Where the page is drawn: the container view's rectangle in its window.
     */
    public Rect webPageBounds() {
        int[] location = new int[2];
        mContainerView.getLocationInWindow(location);
        return new Rect(location[0], location[1], location[0] + mContainerView.getWidth(),
                location[1] + mContainerView.getHeight());
    }

    /**
     * The engine stand-in parses no video pages, so it has no token for any source: null.
     */
    public String getParserToken(String src) {
        return null;
    }
}
