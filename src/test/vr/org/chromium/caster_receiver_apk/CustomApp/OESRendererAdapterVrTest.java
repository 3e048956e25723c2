/*
 * Robolectric tests, in the vr source set, that starting the activity installs a
 * QCastSurfaceInterface channel backed by the test OESRendererWrapperImpl. The browser and video
 * surface textures come from the wrapper, the view layout becomes the wrapper's view texture at
 * its on-screen rect, and pause and resume reach the wrapper. Both the main adapter, reached
 * through mWrapperReflecter, and OESRendererAdapterBak are covered, with their private wrappers
 * read by reflection through OESRendererAdapterTest.field.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import static com.seldanix.oes_renderer.OESRendererWrapper.SurfaceTextureIndex.*;
import static org.chromium.caster_receiver_apk.CustomApp.OESRendererAdapterTest.field;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.widget.FrameLayout;

import com.seldanix.oes_renderer.OESRendererWrapper.SurfaceTextureMode;
import com.seldanix.oes_renderer.test.OESRendererWrapperImpl;

import org.chromium.base.QCastSurfaceInterface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The VR renderer adapters over the renderer wrapper stand-in (profile vr). */
@RunWith(RobolectricTestRunner.class)
public class OESRendererAdapterVrTest {
    /** The layout sits 40 px down the screen, as below a bar. */
    public static class OffsetActivity extends OESRendererAdapterTest.Activity {
        /**
         * The padding is set before the adapter starts, and assertSurfaceMade expects the
         * registered rect to begin at y 40.
         */
        @Override protected void startVr() { getRootLayout().setPadding(0, 40, 0, 0); super.startVr(); }
    }
    public static class BakActivity extends OESRendererAdapterTest.Activity {
        /**
         * Initialises the Bak adapter instead of calling super.startVr.
         */
        @Override protected void startVr() { getRootLayout().setPadding(0, 40, 0, 0); OESRendererAdapterBak.getInstance().init(this); }
    }

    private QCastSurfaceInterface.Channel channel;

    private <T extends android.app.Activity> ActivityController<T> start(Class<T> c) {
        // Clearing the channel first means the one read after setup is the one this start
        // installed.
        QCastSurfaceInterface.setChannel(null);
        ActivityController<T> controller = Robolectric.buildActivity(c).setup();
        // Runs the work posted during setup, after which the activity must be in VR mode.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(QCastSurfaceInterface.isVR());
        channel = QCastSurfaceInterface.getChannel();
        return controller;
    }

    /** Once the surface is made the layout is drawn into the view texture at its place, over the asset background. */
    private void assertSurfaceMade(OESRendererWrapperImpl wrapper) {
        assertNotNull(channel.onGetBrowserSurfaceTexture());
        assertSame(wrapper.getSurfaceTexture(IDX_BROWSER), channel.onGetBrowserSurfaceTexture());
        FrameLayout layout = channel.onGetViewLayout();
        assertSame(layout, wrapper.getSurfaceTextureView(IDX_VIEW));
        int[] pos = new int[2];
        layout.getLocationOnScreen(pos);
        assertTrue(layout.getWidth() > 0 && pos[1] == 40);
        assertEquals(new Rect(pos[0], 40, pos[0] + layout.getWidth(), 40 + layout.getHeight()), wrapper.getSurfaceTextureRect(IDX_VIEW));
        assertEquals(64, wrapper.getBackgroundImage().getWidth());
        // The channel passes key code 21 through unchanged.
        assertEquals(21, channel.transcodeKeyEvent(21));
    }

    @Test public void onCreateInstallsTheChannelOverTheWrapper() throws Exception {
        ActivityController<OffsetActivity> controller = start(OffsetActivity.class);
        OESRendererWrapperImpl wrapper = (OESRendererWrapperImpl)
                field(field(OESRendererAdapter.getInstance(), "mWrapperReflecter"), "mWrapper");
        assertSurfaceMade(wrapper);
        // The video texture also comes from the wrapper, and the background slot is put in
        // SPHERE_MONO mode.
        assertSame(wrapper.getSurfaceTexture(IDX_VIDEO), channel.onGetVideoSurfaceTexture());
        assertEquals(SurfaceTextureMode.SPHERE_MONO, wrapper.getSurfaceTextureMode(IDX_BACKGROUND));
        Rect rect = new Rect(10, 20, 330, 200);
        // A rect set through the channel on the video texture is forwarded to the wrapper's video
        // slot.
        channel.setSurfaceTextureRect(channel.onGetVideoSurfaceTexture(), rect);
        assertEquals(rect, wrapper.getSurfaceTextureRect(IDX_VIDEO));

        // Pause and resume reach the wrapper, and after resume the surface checks still hold.
        controller.pause();
        assertFalse(wrapper.isResumed());
        controller.resume();
        assertTrue(wrapper.isResumed());
        assertSurfaceMade(wrapper);
    }

    @Test public void theBakAdapterInitsOverTheSameWrapper() throws Exception {
        start(BakActivity.class);
        assertSurfaceMade((OESRendererWrapperImpl) field(OESRendererAdapterBak.getInstance(), "mWrapper"));
        // The Bak adapter provides no video surface texture.
        assertNull(channel.onGetVideoSurfaceTexture());
    }
}
