/*
 * Robolectric tests of native video laid over the page. A MediaPlayerBridge on the running
 * activity's content core places a SeldaNixCustomVideoView in the activity's video layer and
 * drives a SeldaNixMediaPlayerProxy whose inner player is Robolectric's shadowed MediaPlayer. The
 * tests check where the view lands from page coordinates, scroll and pinch, how full screen fits
 * the layer and hides the page, and that a source waits for the view's surface and is dropped when
 * the surface goes. The shadow player is told the test URL has 60000 ms of media and a 10 ms
 * preparation delay.
 */
package org.chromium.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import org.chromium.caster_receiver_apk.CustomApp.OESRendererAdapterTest;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.SeldaNixContentViewProxy;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Native video over the page, on a 1920x1080 screen at density 2 (no title bar). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class PageVideoTest {
    static final String URL = "http://127.0.0.1/video.mp4";

    private ContentViewCore core;
    private FrameLayout layer;
    private MediaPlayerBridge bridge;
    private SeldaNixMediaPlayerProxy proxy;

    @Before public void start() {
        TvMainActivity activity = Robolectric.buildActivity(OESRendererAdapterTest.Activity.class).setup().get();
        // Lets the tasks posted during setup run before the core and the layer are read.
        idle(0);
        core = activity.quickGet(SeldaNixContentViewProxy.class).getContentViewCore();
        layer = activity.getRuntimeProxy().getVideoLayer();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(URL)),
                new ShadowMediaPlayer.MediaInfo(60000, 10));
        bridge = new MediaPlayerBridge(core);
        proxy = bridge.getLocalPlayerProxy();
    }

    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The host makes or destroys the video view's surface. */
    private void surface(boolean created) {
        // Expects the video view to be the layer's first child already; the shadow's fake holder
        // keeps the callbacks registered on it, so calling them by hand plays the host.
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SeldaNixCustomVideoView) layer.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : h.getCallbacks()) if (created) cb.surfaceCreated(h); else cb.surfaceDestroyed(h);
    }

    /**
     * Position comes from the layout margins and size from the laid-out view, giving the view's
     * rect inside the layer.
     */
    private Rect placed() {
        View view = layer.getChildAt(0);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) view.getLayoutParams();
        return new Rect(p.leftMargin, p.topMargin, p.leftMargin + view.getWidth(), p.topMargin + view.getHeight());
    }

    private State state() { return shadowOf(proxy.getInnerPlayer()).getState(); }

    @Test public void pageVideoGoesOverThePageAndStartsAtItsStartTime() {
        core.scrollBy(0, 0, 0, 20, 20);
        core.pinchBy(0, 0, 0, 1.5f);
        bridge.onVideoPositionChanged(100, 50, 200, 100);
        idle(0);
        // Right after the position change the view still fills the whole 1920x1080 layer; the page
        // rect is applied within the next 500 ms.
        assertEquals(new Rect(0, 0, 1920, 1080), placed());
        idle(500);
        // the page's view is at 0,0: x (100 - 20) * 1.5 * 2 = 240, y (50 - 20) * 3 = 90, size 200x100 * 3
        assertEquals(new Rect(240, 90, 840, 390), placed());

        surface(true);
        // A surface alone makes no inner player; setDataSource makes one, and its start time 3000
        // is still the pending seek when prepared fires.
        assertNull(proxy.getInnerPlayer());
        bridge.setDataSource(URL, 3000);
        List<Integer> seeks = new ArrayList<>();
        proxy.setOnPreparedListener(mp -> seeks.add(shadowOf(mp).getPendingSeek()));
        idle(100);
        assertEquals(State.INITIALIZED, state());
        proxy.prepareAsync();
        idle(100);
        assertEquals("[3000]", seeks.toString());
    }

    @Test public void fullScreenFitsTheLayerAtTheVideosAspectAndDestroyShowsThePageAgain() {
        bridge.onVideoPositionChanged(0, 0, 320, 160);
        idle(500);
        bridge.setFullScreen(true);
        idle(0);
        // The 320x160 video is 2:1, so fitting it to the 1920-wide layer gives a height of 960,
        // centred at top (1080 - 960) / 2 = 60.
        assertEquals(new Rect(0, 60, 1920, 1020), placed());
        assertEquals(View.INVISIBLE, core.getContainerView().getVisibility());
        // destroy shows the page's container again and takes the view out of the layer.
        bridge.destroy();
        assertEquals(View.VISIBLE, core.getContainerView().getVisibility());
        assertEquals(0, layer.getChildCount());
    }

    @Test public void aSourceWaitsForTheSurfaceAndALostSurfaceDropsThePrepare() {
        bridge.onVideoPositionChanged(0, 0, 320, 180);
        bridge.setDataSource(URL, 0);
        // prepareAsync before any surface exists is held, as no inner player exists yet; the new
        // surface then sets the source and prepares.
        proxy.prepareAsync();
        assertNull(proxy.getInnerPlayer());
        surface(true);
        assertEquals(State.PREPARING, state());
        // Losing the surface discards the player; the next surface makes a fresh one that is only
        // INITIALIZED, so the earlier prepare is not repeated.
        surface(false);
        assertNull(proxy.getInnerPlayer());
        surface(true);
        assertEquals(State.INITIALIZED, state());
    }
}
