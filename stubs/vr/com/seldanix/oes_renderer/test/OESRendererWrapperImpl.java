package com.seldanix.oes_renderer.test;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seldanix.oes_renderer.OESRendererWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the VR renderer wrapper (com.seldanix.oes_renderer.test.OESRendererWrapperImpl),
 * which the app loads by name. It draws nothing (no GL): it keeps a SurfaceTexture per index with
 * its rectangle, mode, visibility and the view drawn into it, the background image, and a
 * FrameLayout made by createFrameLayoutOES. setRootView puts its render view (and that layout) in
 * the root view; once the render view has its size the render surface counts as made: the
 * textures are made and the listener hears onSurfaceCreated (and is asked for the background
 * image while none is set), then onSurfaceChanged. The surface is lost on pause and made again on
 * resume, when the render view recreate listeners run too.
 */
public class OESRendererWrapperImpl extends OESRendererWrapper {
    private static final String TAG = "OESRendererWrapperImpl";
    private static final int COUNT = SurfaceTextureIndex.IDX_MAXNUM;

    private final SurfaceTexture[] mTextures = new SurfaceTexture[COUNT];
    private final Rect[] mRects = new Rect[COUNT];
    private final int[] mModes = new int[COUNT];
    private final boolean[] mVisible = new boolean[COUNT];
    private final View[] mViews = new View[COUNT];
    private final List<Runnable> mRecreateListeners = new ArrayList<Runnable>();
    private Listener mListener = null;
    private Activity mActivity = null;
    private View mRenderView = null;
    private FrameLayout mFrameLayoutOES = null;
    private Bitmap mBackground = null;
    private boolean mResumed = false;
    private boolean mSurfaceLost = false;

    public OESRendererWrapperImpl() {
        for (int i = 0; i < COUNT; i++) {
            mRects[i] = new Rect();
            mVisible[i] = true;
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void onCreate(Activity activity) {
        mActivity = activity;
    }

    public void onResume() {
        mResumed = true;
        if (mSurfaceLost) {
            mSurfaceLost = false;
            surfaceCreated(mRenderView.getWidth(), mRenderView.getHeight());
            for (Runnable callback : mRecreateListeners) {
                callback.run();
            }
        }
    }

    public void onPause() {
        mResumed = false;
        if (mTextures[0] != null) {
            releaseTextures();
            mSurfaceLost = true;
        }
    }

    public void onDestroy() {
        mResumed = false;
        mSurfaceLost = false;
        releaseTextures();
    }

    public boolean isResumed() {
        return mResumed;
    }

    public void lockScreenOrientation() {
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public FrameLayout createFrameLayoutOES(Context context) {
        mFrameLayoutOES = new FrameLayout(context);
        return mFrameLayoutOES;
    }

    public void setRootView(ViewGroup root_view, ViewGroup.LayoutParams params) {
        mRenderView = new View(root_view.getContext()) {
            @Override
            protected void onSizeChanged(int width, int height, int old_width, int old_height) {
                if (mTextures[0] == null && !mSurfaceLost) {
                    surfaceCreated(width, height);
                } else if (mTextures[0] != null) {
                    mListener.onSurfaceChanged(width, height);
                }
            }
        };
        // The layout goes under the render view and is laid out before it, so it has its place
        // when the surface is made.
        if (mFrameLayoutOES != null) {
            root_view.addView(mFrameLayoutOES, params);
        }
        root_view.addView(mRenderView, params);
    }

    private void surfaceCreated(int width, int height) {
        for (int i = 0; i < COUNT; i++) {
            mTextures[i] = new SurfaceTexture(i);
        }
        Log.i(TAG, "render surface made: " + width + "x" + height);
        mListener.onSurfaceCreated();
        if (mBackground == null) {
            mBackground = mListener.onGetBackgroundImage();
        }
        mListener.onSurfaceChanged(width, height);
    }

    private void releaseTextures() {
        if (mTextures[0] == null) {
            return;
        }
        for (int i = 0; i < COUNT; i++) {
            mTextures[i].release();
            mTextures[i] = null;
        }
        mListener.onSurfaceDestroyed();
    }

    public SurfaceTexture getSurfaceTexture(int index) {
        return mTextures[index];
    }

    public SurfaceTexture getBrowserSurfaceTexture() {
        return mTextures[SurfaceTextureIndex.IDX_BROWSER];
    }

    public SurfaceTexture getViewSurfaceTexture() {
        return mTextures[SurfaceTextureIndex.IDX_VIEW];
    }

    /** -1 for a texture that is not one of the wrapper's. */
    public int getSurfaceTextureIndex(SurfaceTexture surf_tex) {
        for (int i = 0; i < COUNT; i++) {
            if (surf_tex != null && mTextures[i] == surf_tex) {
                return i;
            }
        }
        return -1;
    }

    public void setSurfaceTextureRect(int index, Rect rect) {
        mRects[index] = new Rect(rect);
    }

    public void setSurfaceTextureRect(SurfaceTexture surf_tex, Rect rect) {
        int index = getSurfaceTextureIndex(surf_tex);
        if (index >= 0) {
            setSurfaceTextureRect(index, rect);
        }
    }

    public Rect getSurfaceTextureRect(int index) {
        return mRects[index];
    }

    public void setSurfaceTextureVisibility(int index, boolean visibility) {
        mVisible[index] = visibility;
    }

    public boolean isSurfaceTextureVisible(int index) {
        return mVisible[index];
    }

    public void setSurfaceTextureMode(int index, int mode) {
        mModes[index] = mode;
    }

    public int getSurfaceTextureMode(int index) {
        return mModes[index];
    }

    /** The view is drawn into the texture from now on. */
    public void setSurfaceTexture(View view, SurfaceTexture surf_tex) {
        int index = getSurfaceTextureIndex(surf_tex);
        if (index >= 0) {
            mViews[index] = view;
        }
    }

    public View getSurfaceTextureView(int index) {
        return mViews[index];
    }

    public void addRenderViewRecreateListener(Runnable callback) {
        mRecreateListeners.add(callback);
    }

    public void setBackgroundImage(Bitmap bitmap) {
        mBackground = bitmap;
    }

    public Bitmap getBackgroundImage() {
        return mBackground;
    }

    // Drawing only: the stand-in draws nothing, so these change nothing.

    public void setGLRenderMode(int mode) {
    }

    public void setSurfaceTextureInvalidate(int index, boolean invalidate, boolean continuity) {
    }

    public void lockRotationVector(boolean lock) {
    }

    public void lockMovieScreen(boolean lock) {
    }

    public void setAntiDistortCoef(float coef) {
    }

    /** The stand-in has no VR remote of its own: key codes come back as they are. */
    public int transcodeKeyEvent(int origcode) {
        return origcode;
    }
}
