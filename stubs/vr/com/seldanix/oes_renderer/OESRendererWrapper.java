package com.seldanix.oes_renderer;

import android.graphics.Bitmap;

/**
 * Stand-in for the VR renderer wrapper's API types (com.seldanix.oes_renderer.OESRendererWrapper):
 * the listener the app gives the wrapper, and the texture indexes and modes. The app reaches them
 * by name only (OESRendererWrapperReflecter, OESRendererAdapterBak); this folder (stubs/vr) is on
 * the class path only with the Maven profile vr. The plain stand-in wrapper is
 * com.seldanix.oes_renderer.test.OESRendererWrapperImpl.
 */
public abstract class OESRendererWrapper {
    /**
     * Told by the wrapper when its render surface is made and sized, and asked for the panorama's
     * radius and the background image.
     */
    public interface Listener {
        void onSurfaceCreated();
        void onSurfaceChanged(int width, int height);
        void onSurfaceDestroyed();
        float onGetPanoramaRadius();
        Bitmap onGetBackgroundImage();
    }

    /** The textures the wrapper draws, one per index. */
    public static class SurfaceTextureIndex {
        public static final int IDX_BACKGROUND = 0;
        public static final int IDX_VIDEO = 1;
        public static final int IDX_BROWSER = 2;
        public static final int IDX_VIEW = 3;
        public static final int IDX_MAXNUM = 4;
    }

    /** How a texture is laid out: on a flat quad or a sphere, mono or stereo. */
    public static class SurfaceTextureMode {
        public static final int QUAD_STEREO_AUTO = 0;
        public static final int QUAD_MONO = 1;
        public static final int QUAD_STEREO_TOP_BOTTOM = 2;
        public static final int QUAD_STEREO_LEFT_RIGHT = 3;
        public static final int SPHERE_STEREO_AUTO = 4;
        public static final int SPHERE_MONO = 5;
        public static final int SPHERE_STEREO_TOP_BOTTOM = 6;
        public static final int SPHERE_STEREO_LEFT_RIGHT = 7;
    }
}
