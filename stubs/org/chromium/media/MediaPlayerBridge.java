package org.chromium.media;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import org.chromium.base.Log;
import org.chromium.content.browser.ContentViewCore;

/**
 * Stand-in for the Chromium engine's media player bridge (org.chromium.media.MediaPlayerBridge),
 * the engine side of one video of a page. It owns the SeldaNixMediaPlayerProxy that plays it
 * (Android's MediaPlayer under it) and the SeldaNixSurfaceDelegate that puts its view over the
 * page, in the video layer the page's ContentViewCore was given. A run drives it as the engine
 * would: a source with a start time, position changes, frame (scroll and scale) changes, full
 * screen on and off, destroy.
 */
public class MediaPlayerBridge {
    private static final String TAG = "cr.media";

    /**
     * A rectangle of the page, in CSS pixels as the page reports it or in view pixels once mapped.
     */
    public static class Bounds {
        public int x;
        public int y;
        public int width;
        public int height;
        public boolean valid;

        public void copyFrom(Bounds other) {
            x = other.x;
            y = other.y;
            width = other.width;
            height = other.height;
            valid = other.valid;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Bounds)) {
                return false;
            }
            Bounds b = (Bounds) o;
            return x == b.x && y == b.y && width == b.width && height == b.height
                    && valid == b.valid;
        }
    }

    /**
     * What the surface delegate asks of the page the video sits in.
     */
    public class MediaPlayerBridgeHelper {
        public FrameLayout getVideoLayoutLayer() {
            return mContentViewCore.getVideoLayoutLayer();
        }

        /** Where the page's view sits in the window. */
        public Bounds getWebPageBounds() {
            Rect rect = mContentViewCore.webPageBounds();
            Bounds bounds = new Bounds();
            bounds.x = rect.left;
            bounds.y = rect.top;
            bounds.width = rect.width();
            bounds.height = rect.height();
            bounds.valid = true;
            return bounds;
        }

        public int getScrollX() {
            return mContentViewCore.getContainerView().getScrollX();
        }

        public int getScrollY() {
            return mContentViewCore.getContainerView().getScrollY();
        }

        public float getPageScaleFactor() {
            return mContentViewCore.getScale();
        }

        /** The engine stand-in has no frames: every video sits in the top page, scale 1. */
        public float getIframeScaleFactor() {
            return 1.0f;
        }

        public float getDeviceScaleFactor() {
            return mContext.getResources().getDisplayMetrics().density;
        }

        /** Shows or hides the page's view (full screen hides it under the video). */
        public void showHideShellView(boolean show) {
            mContentViewCore.getContainerView().setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private final ContentViewCore mContentViewCore;
    private final Context mContext;
    private final MediaPlayerBridgeHelper mHelper = new MediaPlayerBridgeHelper();
    private final SeldaNixMediaPlayerProxy mPlayerProxy;
    private final SeldaNixSurfaceDelegate mSurfaceDelegate = new SeldaNixSurfaceDelegate();
    private int mStartTime = 0;
    private boolean mInFullScreen = false;
    private boolean mDetectMetaChange = false;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    /**
     * A video element of the page shown by the core: its view is made at once and goes over the
     * page when the page reports where the video is.
     */
    public MediaPlayerBridge(ContentViewCore core) {
        mContentViewCore = core;
        mContext = core.getContainerView().getContext();
        mPlayerProxy = new SeldaNixMediaPlayerProxy(this);
        mPlayerProxy.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // The page hears the video's size once per change while the view is over it
                // (the stand-in has no page to tell: it is logged).
                if (mDetectMetaChange && (width != mVideoWidth || height != mVideoHeight)) {
                    mVideoWidth = width;
                    mVideoHeight = height;
                    Log.i(TAG, "video size changed: " + width + "x" + height);
                }
            }
        });
        mSurfaceDelegate.initDelegate(mContext, this);
    }

    public SeldaNixMediaPlayerProxy getLocalPlayerProxy() {
        return mPlayerProxy;
    }

    public MediaPlayerBridgeHelper getMediaPlayerBridgeHelper() {
        return mHelper;
    }

    /**
     * The page's source, and where playback starts (ms; 0 from the beginning).
     */
    public void setDataSource(String url, int start_time) {
        mStartTime = start_time;
        mPlayerProxy.setDataSource(mContext, Uri.parse(url));
    }

    public int getStartTime() {
        return mStartTime;
    }

    /** The page moved or resized the video element (CSS pixels). */
    public void onVideoPositionChanged(float x, float y, float width, float height) {
        mSurfaceDelegate.onVideoPositionChanged(x, y, width, height);
    }

    /** The page scrolled or was scaled. */
    public void onFrameInfoUpdated() {
        mSurfaceDelegate.onFrameInfoUpdated();
    }

    public void setFullScreen(boolean full_screen) {
        mInFullScreen = full_screen;
        if (full_screen) {
            mSurfaceDelegate.layoutFullScreenVideoView();
        } else {
            mSurfaceDelegate.layoutPageInnerVideoView();
        }
    }

    public boolean isInFullScreen() {
        return mInFullScreen;
    }

    /** The video element is gone: the player is released and the view leaves the page. */
    public void destroy() {
        mPlayerProxy.release();
        mSurfaceDelegate.onPlayerDestoryed();
    }

    /** Forgets the video size the page was told, so the next size counts as a change. */
    public void resetVideoSizeDetector() {
        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    /** Whether the page is told of video size changes (from init until release of the view). */
    public void resetVideoMetaChangeDetector(boolean detect) {
        mDetectMetaChange = detect;
    }
}
