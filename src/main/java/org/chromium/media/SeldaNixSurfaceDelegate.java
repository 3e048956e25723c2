/*
 * Places a custom video view inside a video layout layer, either over the web page at the video's
 * page position or centred and letterboxed in fullscreen. The page reports the video's position,
 * which is stored as origin bounds. transferBounds turns those into view pixels, and
 * relayoutVideoView picks the fullscreen or in-page layout from the bridge's fullscreen state.
 * initDelegate must run first: until then, and again after a release, the notification methods
 * only log. A static aspect ratio from the last fullscreen layout is shared by all instances and
 * widens the origin bounds at the next setup.
 */
package org.chromium.media;

import android.content.Context;
import android.widget.FrameLayout;

import org.chromium.base.Log;
import org.chromium.media.MediaPlayerBridge.Bounds;
import org.chromium.media.MediaPlayerBridge.MediaPlayerBridgeHelper;

public class SeldaNixSurfaceDelegate {
    private static final String TAG = "cr.media";

    public SeldaNixSurfaceDelegate() {
    }

    /**
     * The bridge and the size-detector reset are applied on every call, but the rest runs only
     * once until releaseDelegate clears is_inited_. With a stored ratio of 1.5 and a bounds height
     * of 400, the origin width becomes 600 and is copied into the layout bounds.
     */
    public void initDelegate(Context context, MediaPlayerBridge media_player_bridge) {
        mMediaPlayerBridge = media_player_bridge;
        mMediaPlayerBridge.resetVideoSizeDetector();
        if (!is_inited_) {
            mMediaPlayerBridgeHelper = mMediaPlayerBridge.getMediaPlayerBridgeHelper();
            // The ratio stays zero until some instance has run layoutFullScreenVideoView, since
            // that is the only place that writes it.
            if (sLastFullscreenVideoAspectRatio != 0) {
                video_origin_bounds_in_html_.width =
                        (int) (sLastFullscreenVideoAspectRatio * video_bounds_in_html_.height);
                video_bounds_in_html_.copyFrom(video_origin_bounds_in_html_);
            }
            Log.i(TAG,
                    "initSurface(): width=" + video_origin_bounds_in_html_.width
                            + " height=" + video_origin_bounds_in_html_.height
                            + " aspect=" + sLastFullscreenVideoAspectRatio);
            // The view survives releaseDelegate, so a later setup reuses it instead of building a
            // new one.
            if (video_view_ == null) {
                video_view_ = new SeldaNixCustomVideoView(context, mMediaPlayerBridge);
            }
            mMediaPlayerBridge.resetVideoMetaChangeDetector(true);
            // This does nothing while the layout bounds have zero area, so the view is first added
            // to the layer only after a position report gives it a size.
            relayoutVideoView();
            is_inited_ = true;
        }
    }

    public void releaseForAudioOnly() {
        if (!is_inited_) {
            Log.i(TAG, "releaseForAudioOnly(): surface not inted");
        } else {
            releaseDelegate();
        }
    }

    /**
     * The view is removed from the layer and video_view_layout_done_ is cleared so the next layout
     * adds it again. The view object and both bounds are kept.
     */
    private void releaseDelegate() {
        FrameLayout video_layout_layer = mMediaPlayerBridgeHelper.getVideoLayoutLayer();
        video_layout_layer.removeView(video_view_);
        video_view_layout_done_ = false;
        mMediaPlayerBridge.resetVideoMetaChangeDetector(false);
        is_inited_ = false;
    }

    /**
     * If fullscreen hid the shell view, it is shown again before the release so the page does not
     * stay hidden.
     */
    public void onPlayerDestoryed() {
        if (!is_inited_) {
            Log.i(TAG, "onPlayerDestoryed(): surface not inted");
        } else {
            if (is_shell_view_hidden_) {
                mMediaPlayerBridgeHelper.showHideShellView(true);
                is_shell_view_hidden_ = false;
            }
            releaseDelegate();
        }
    }

    /**
     * The float inputs are truncated by the int casts, so x = 10.9 becomes 10. Layout runs again
     * only when the truncated bounds differ from the stored origin.
     */
    public void onVideoPositionChanged(float x, float y, float w, float h) {
        if (!is_inited_) {
            Log.i(TAG, "onVideoPositionChanged(): surface not inted");
        } else {
            Bounds new_origin_bounds = new Bounds();
            new_origin_bounds.x = (int) x;
            new_origin_bounds.y = (int) y;
            new_origin_bounds.width = (int) w;
            new_origin_bounds.height = (int) h;
            new_origin_bounds.valid = true;
            if (!video_origin_bounds_in_html_.equals(new_origin_bounds)) {
                video_origin_bounds_in_html_ = new_origin_bounds;
                video_bounds_in_html_ =
                        transferBounds(new_origin_bounds, mMediaPlayerBridgeHelper);
                relayoutVideoView();
            }
        }
    }

    /**
     * The pixel bounds are recomputed from the stored origin because scroll or scale may have
     * changed while the page position stayed the same. Layout runs only if the result differs from
     * the current pixel bounds.
     */
    public void onFrameInfoUpdated() {
        if (!is_inited_) {
            Log.i(TAG, "onFrameInfoUpdated(): surface not inted");
        } else {
            Bounds new_bounds = transferBounds(video_origin_bounds_in_html_, mMediaPlayerBridgeHelper);
            if (!video_bounds_in_html_.equals(new_bounds)) {
                MediaPlayerBridgeHelper helper = mMediaPlayerBridgeHelper;
                Log.i(TAG, "onFrameInfoUpdated() scrollx=" + helper.getScrollX()
                        + " y=" + helper.getScrollY()
                        + " scale=" + helper.getPageScaleFactor());
                video_bounds_in_html_ = new_bounds;
                relayoutVideoView();
            }
        }
    }

    /**
     * The view is placed at the pixel bounds shifted by the web page's own offset. Only the first
     * call after setup or release adds the view to the layer; later calls just move it.
     */
    public void layoutPageInnerVideoView() {
        if (video_view_ == null) {
            return;
        }
        // A zero width or height makes the product zero, so the view is never laid out with no
        // area.
        if (video_bounds_in_html_.width * video_bounds_in_html_.height == 0) {
            return;
        }

        Bounds shell_view_bounds = mMediaPlayerBridgeHelper.getWebPageBounds();
        int top = video_bounds_in_html_.y + shell_view_bounds.y;
        int left = video_bounds_in_html_.x + shell_view_bounds.x;

        Log.d(TAG, "layoutPageInnerVideoView(): shell_view x=" + shell_view_bounds.x
                + " y=" + shell_view_bounds.y);

        if (!video_view_layout_done_) {
            FrameLayout video_layout_layer = mMediaPlayerBridgeHelper.getVideoLayoutLayer();
            video_layout_layer.addView(video_view_, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The view is told the layer's current size when it joins the layer, and relayoutVideo
            // then positions the video within it.
            video_view_.addToNewParent(video_layout_layer.getWidth(), video_layout_layer.getHeight());
            video_view_layout_done_ = true;
        }
        video_view_.relayoutVideo(left, top,
                video_bounds_in_html_.width, video_bounds_in_html_.height);
        mMediaPlayerBridgeHelper.showHideShellView(true);
        is_shell_view_hidden_ = false;
    }

    /**
     * Fits the video's aspect ratio into the layer and centres it. For bounds of 640x360 in a
     * 1920x1200 layer, the height-based width is 2133, which is over 1920, so the result is
     * 1920x1080 with top 60 and left 0. For 400x300 in a 1920x1080 layer, the result is 1440x1080
     * with left 240 and top 0.
     */
    public void layoutFullScreenVideoView() {
        if (video_view_ == null) {
            return;
        }
        if (video_bounds_in_html_.width * video_bounds_in_html_.height == 0) {
            return;
        }

        FrameLayout video_layout_layer = mMediaPlayerBridgeHelper.getVideoLayoutLayer();
        // is_shell_view_hidden_ is set true after hiding the shell view, so onPlayerDestoryed knows
        // to call showHideShellView(true) again.
        mMediaPlayerBridgeHelper.showHideShellView(false);
        is_shell_view_hidden_ = true;
        // make fullscreen video view retain video last aspect ratio
        double video_aspect_ratio =
                (double) video_bounds_in_html_.width / video_bounds_in_html_.height;
        // The ratio is stored statically so a later initDelegate, in any instance, can rebuild the
        // origin width from it.
        sLastFullscreenVideoAspectRatio = video_aspect_ratio;
        Log.i(TAG, "layoutFullScreenVideoView() video_aspect_ratio=" + video_aspect_ratio);

        int width_alter_from_height =
                (int) (video_layout_layer.getHeight() * video_aspect_ratio);
        int new_video_layout_width = 0;
        int new_video_layout_height = 0;
        // When the height-based width overflows the layer, the width is pinned to the layer and
        // the height follows from the ratio; otherwise the height fills the layer.
        if (width_alter_from_height > video_layout_layer.getWidth()) {
            new_video_layout_width = video_layout_layer.getWidth();
            new_video_layout_height = (int) (new_video_layout_width / video_aspect_ratio);
        } else {
            new_video_layout_width = width_alter_from_height;
            new_video_layout_height = video_layout_layer.getHeight();
        }

        int top = (video_layout_layer.getHeight() - new_video_layout_height) / 2;
        int left = (video_layout_layer.getWidth() - new_video_layout_width) / 2;

        if (!video_view_layout_done_) {
            video_layout_layer.addView(video_view_, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            video_view_.addToNewParent(
                    video_layout_layer.getWidth(), video_layout_layer.getHeight());
            video_view_layout_done_ = true;
        }
        video_view_.relayoutVideo(left, top, new_video_layout_width, new_video_layout_height);
    }

    /**
     * The public layout methods repeat the null and zero-area guards so they stay safe when called
     * directly.
     */
    private void relayoutVideoView() {
        Log.i(TAG, "relayoutVideoView(): x=" + video_bounds_in_html_.x + " y=" + video_bounds_in_html_.y
                + " width=" + video_bounds_in_html_.width + " height=" + video_bounds_in_html_.height);
        if (video_view_ == null) {
            return;
        }
        if (video_bounds_in_html_.width * video_bounds_in_html_.height == 0) {
            return;
        }

        if (mMediaPlayerBridge.isInFullScreen()) {
            layoutFullScreenVideoView();
        } else {
            layoutPageInnerVideoView();
        }
    }

    // Maps page bounds to view pixels using iframe scale, scroll offset, page scale and DPI.
    private Bounds transferBounds(Bounds origin_bounds, MediaPlayerBridgeHelper helper) {
        Bounds transferred_bounds = new Bounds();
        float iframe_scale = helper.getIframeScaleFactor();
        float dpi_scale = helper.getDeviceScaleFactor();
        // Scroll offsets are truncated to whole units before they are subtracted.
        int scroll_x_dot = (int) helper.getScrollX();
        int scroll_y_dot = (int) helper.getScrollY();
        float page_scale = helper.getPageScaleFactor();

        // Both subtract the scroll after applying iframe_scale. With x=100, iframe 1, scroll 20,
        // page 1.5, dpi 2: (100 - 20) * 3 = 240.
        transferred_bounds.x = (int) (((origin_bounds.x - 0.0) * iframe_scale
                - scroll_x_dot) * page_scale * dpi_scale);
        transferred_bounds.y = (int) (((origin_bounds.y - 0.0)
                * iframe_scale - scroll_y_dot) * page_scale * dpi_scale);
        // Width and height are only scaled, never shifted by the scroll, because scrolling moves
        // the video without resizing it.
        transferred_bounds.width = (int) (origin_bounds.width * iframe_scale
                * page_scale * dpi_scale);
        transferred_bounds.height = (int) (origin_bounds.height * iframe_scale
                * page_scale * dpi_scale);
        transferred_bounds.valid = true;
        return transferred_bounds;
    }

    /**
     * Zero means no fullscreen layout has happened yet; initDelegate applies the ratio only when
     * it is nonzero.
     */
    private static double sLastFullscreenVideoAspectRatio = 0;
    public SeldaNixCustomVideoView video_view_;
    /**
     * Bounds in view pixels, used for layout and compared by onFrameInfoUpdated.
     */
    MediaPlayerBridge.Bounds video_bounds_in_html_ = new MediaPlayerBridge.Bounds();
    /**
     * Bounds in page units as last reported to onVideoPositionChanged, used as the input to
     * transferBounds.
     */
    MediaPlayerBridge.Bounds video_origin_bounds_in_html_ = new MediaPlayerBridge.Bounds();
    boolean is_shell_view_hidden_ = false;
    /**
     * Gates every notification method and makes the one-time part of initDelegate run once per
     * setup.
     */
    boolean is_inited_ = false;
    /**
     * Set once the view has been added to the layer, so repeated layouts do not add it twice.
     */
    boolean video_view_layout_done_ = false;
    private MediaPlayerBridge mMediaPlayerBridge = null;
    private MediaPlayerBridgeHelper mMediaPlayerBridgeHelper = null;
}
