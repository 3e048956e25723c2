package org.chromium.base;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.widget.FrameLayout;

/**
 * Holds the one Channel through which a VR renderer gives the browser its surfaces. The browser
 * runs in VR exactly while a channel is set.
 */
public class QCastSurfaceInterface {
    /**
     * What a VR renderer answers the browser: the textures the browser and the video draw into,
     * the layout for views, texture placement and key translation.
     */
    public interface Channel {
        SurfaceTexture onGetBrowserSurfaceTexture();
        SurfaceTexture onGetVideoSurfaceTexture();
        FrameLayout onGetViewLayout();
        void setSurfaceTextureRect(SurfaceTexture surf_tex, Rect rect);
        int transcodeKeyEvent(int origcode);
        void addRenderViewRecreateListener(Runnable callback);
    }

    private static Channel sChannel = null;

    /**
     * Replaces the channel held; null clears it.
     */
    public static void setChannel(Channel channel) {
        sChannel = channel;
    }

    public static Channel getChannel() {
        return sChannel;
    }

    public static boolean isVR() {
        return sChannel != null;
    }
}
