/*
 * Builds the test activity through setup, pause and resume so the VR renderer adapter's OnCreate,
 * onResume and onPause all run through the overrides, then reads the adapter's private fields by
 * reflection. The checks show that no wrapper was loaded and that the adapter's surface channel
 * answers each query with a neutral value. The static surface channel is cleared first so the
 * checks see only what this run sets.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import static org.junit.Assert.*;

import android.graphics.Rect;
import android.os.Bundle;

import org.chromium.base.QCastSurfaceInterface;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** The VR renderer adapter in a plain build, where no renderer wrapper is there to load. */
@RunWith(RobolectricTestRunner.class)
public class OESRendererAdapterTest {
    /** The browser, joined to the VR adapter as the app's main activity does (other tests use it too). */
    public static class Activity extends TvMainActivity {
        /**
         * The full-screen, title-less theme is applied before the base onCreate so the window is
         * built with it.
         */
        @Override public void onCreate(Bundle b) {
            setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
            super.onCreate(b);
        }
        @Override protected void doPreBrowserStart() { BrowserHelperCustom.loadEarly(that); }
        /**
         * Each helper is put in the map first, because the ordered list is filled with what
         * getHelper returns for that key.
         */
        @Override protected void initialHelpers() {
            mModulesHelperMap.put("BrowserHelper", new BrowserHelperCustom(this));
            mModuleHelperListInOrder.add(getHelper("BrowserHelper"));
        }
        protected void startVr() { OESRendererAdapter.getInstance().OnCreate(this); }
        /**
         * VR starts once the library has loaded, before the base class handles the load.
         */
        @Override protected void onLibraryLoaded() { startVr(); super.onLibraryLoaded(); }
        /**
         * The adapter resumes after the activity and pauses after it.
         */
        @Override public void onResume() { super.onResume(); OESRendererAdapter.getInstance().onResume(); }
        @Override public void onPause() { super.onPause(); OESRendererAdapter.getInstance().onPause(); }
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field inherited by the adapter
     * would throw NoSuchFieldException.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test public void withoutTheWrapperNoChannelIsSetAndEveryCallPassesThrough() throws Exception {
        QCastSurfaceInterface.setChannel(null);
        // setup runs create, start and resume; the extra pause and resume drive the adapter's
        // onPause and onResume.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup().pause().resume();
        OESRendererAdapter adapter = OESRendererAdapter.getInstance();
        adapter.enableBackground(true);
        assertFalse(QCastSurfaceInterface.isVR());
        assertNull(field(adapter, "mWrapperReflecter"));

        // The private listener is read as a Channel so the test can make the callbacks the surface
        // interface would make.
        QCastSurfaceInterface.Channel channel = (QCastSurfaceInterface.Channel) field(adapter, "mSeldaNixReplacedSurfaceListener");
        assertNull(channel.onGetBrowserSurfaceTexture());
        assertNull(channel.onGetVideoSurfaceTexture());
        assertEquals(21, channel.transcodeKeyEvent(21));
        channel.setSurfaceTextureRect(null, new Rect());

        // The backup adapter, initialised on the same activity, must also leave VR off.
        OESRendererAdapterBak.getInstance().init(controller.get());
        assertFalse(QCastSurfaceInterface.isVR());
        assertEquals(-1, new OESRendererWrapperReflecter().getSurfaceTextureIndex(null)); // no wrapper answers
    }
}
