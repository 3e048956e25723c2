/*
 * Connects the app's surface channel to a renderer wrapper reached through
 * OESRendererWrapperReflecter. OnCreate builds the reflecter from the activity's class loader,
 * registers a listener, creates the OES frame layout, hands the activity root to the wrapper, and
 * then installs an inner Channel with QCastSurfaceInterface so texture, layout, rect and key
 * requests are forwarded to the wrapper. The wrapper calls back when its surface is created or
 * resized, and the adapter then binds the view texture, loads the background image and sizes the
 * view texture rect. Every forwarding path checks the reflecter for null, so before a successful
 * OnCreate calls return null, do nothing or pass the key code through unchanged.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.InputStream;

import org.chromium.base.QCastSurfaceInterface;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class OESRendererAdapter {
    private static final String TAG = OESRendererAdapter.class.getSimpleName();

    private static OESRendererAdapter mRendererAdapter = null;
    /**
     * Creates the single instance lazily; the second null check inside the class lock keeps two
     * first callers that race each other from both building one.
     */
    public static OESRendererAdapter getInstance() {
        if (null == mRendererAdapter) {
            synchronized (OESRendererAdapter.class) {
                if (null == mRendererAdapter) {
                    mRendererAdapter = new OESRendererAdapter();
                }
            }
        }

        return mRendererAdapter;
    }
    private OESRendererAdapter() {
    }

    // override QCastSurfaceInterface.Channel to reflect wrapper functions

    private QCastSurfaceInterface.Channel mSeldaNixReplacedSurfaceListener = new QCastSurfaceInterface.Channel() {

        @Override
        public SurfaceTexture onGetBrowserSurfaceTexture() {
            // Returns null until OnCreate has kept a reflecter, so callers must cope with a
            // missing browser texture.
            return (null == mWrapperReflecter) ? null
                    : mWrapperReflecter.getSurfaceTexture(OESRendererWrapperReflecter.SurfaceTextureIndex.IDX_BROWSER);
        }

        @Override
        public SurfaceTexture onGetVideoSurfaceTexture() {
            return (null == mWrapperReflecter) ? null
                    : mWrapperReflecter.getSurfaceTexture(OESRendererWrapperReflecter.SurfaceTextureIndex.IDX_VIDEO);
        }

        @Override
        public FrameLayout onGetViewLayout() {
            return mFrameLayoutOES;
        }

        @Override
        public void setSurfaceTextureRect(SurfaceTexture surf_tex, Rect rect) {
            if (null != mWrapperReflecter) {
                // The wrapper works by index, so the texture object is mapped back to its index
                // before the rect is set; without a reflecter the rect is dropped.
                int index = mWrapperReflecter.getSurfaceTextureIndex(surf_tex);
                mWrapperReflecter.setSurfaceTextureRect(index, rect);
            }
        }

        @Override
        public int transcodeKeyEvent(int origcode) {
            // With no reflecter the key code passes through unchanged, e.g. 23 comes back as 23.
            return (null != mWrapperReflecter) ? mWrapperReflecter.transcodeKeyEvent(origcode) : origcode;
        }

        @Override
        public void addRenderViewRecreateListener(Runnable callback) {
            if (null != mWrapperReflecter) {
                mWrapperReflecter.addRenderViewRecreateListener(callback);
            }
        }

    };

    // override OESRendererWrapper.Listener to reflect wrapper callbacks

    private OESRendererWrapperReflecter.Listener mWrapperReflecterListener = new OESRendererWrapperReflecter.Listener() {

        @Override
        public void onSurfaceCreated() {
            if (null != mWrapperReflecter) {
                if (null != mFrameLayoutOES) {
                    // Done on each surface-created callback rather than once in OnCreate, so the
                    // layout is bound to the view texture of the wrapper's current surface.
                    SurfaceTexture view_surf_tex = mWrapperReflecter.getSurfaceTexture(OESRendererWrapperReflecter.SurfaceTextureIndex.IDX_VIEW);
                    mWrapperReflecter.setSurfaceTexture(mFrameLayoutOES, view_surf_tex);
                }

                // Relies on mContext, which OnCreate sets before this listener is registered.
                setBackgroundImage();
                mWrapperReflecter.setSurfaceTextureMode(
                        OESRendererWrapperReflecter.SurfaceTextureIndex.IDX_BACKGROUND,
                        OESRendererWrapperReflecter.SurfaceTextureMode.SPHERE_MONO
                );
                // Fixed coefficient reapplied on every surface creation, so a value set through
                // setAntiDistortCoef lasts only until the next one.
                mWrapperReflecter.setAntiDistortCoef(0.07f);
            }
        }

        @Override
        public void onSurfaceDestroyed() {
        }

        @Override
        public void onSurfaceChanged(int width, int height) {
            if (null != mWrapperReflecter && null != mFrameLayoutOES) {
                int[] pos = new int[2];
                // The rect uses the layout's absolute screen position, e.g. a 1280x720 layout at
                // (0,0) gives Rect(0,0,1280,720); the width and height arguments are not used.
                mFrameLayoutOES.getLocationOnScreen(pos);
                mWrapperReflecter.setSurfaceTextureRect(OESRendererWrapperReflecter.SurfaceTextureIndex.IDX_VIEW,
                        new Rect(pos[0], pos[1], pos[0] + mFrameLayoutOES.getWidth(), pos[1] + mFrameLayoutOES.getHeight()));
            }
        }

        @Override
        public float onGetPanoramaRadius() {
            return 3.0f;
        }
    };

    private Context mContext = null;
    private OESRendererWrapperReflecter mWrapperReflecter = null;
    private FrameLayout mFrameLayoutOES = null;

    public void OnCreate(TvMainActivity main_activity) {
        mWrapperReflecter = new OESRendererWrapperReflecter();
        // If the wrapper classes cannot be set up, the reflecter is dropped and nothing else
        // happens, so the surface channel is never replaced.
        if (!mWrapperReflecter.init(main_activity.getClassLoader())) {
            mWrapperReflecter = null;
            return;
        }

        mContext = main_activity.getActualActivity();

        // The listener is set before the wrapper's onCreate so callbacks that onCreate triggers
        // already reach this adapter.
        mWrapperReflecter.setListener(mWrapperReflecterListener);
        mWrapperReflecter.onCreate(main_activity.getActualActivity());

        mWrapperReflecter.setGLRenderMode(0);
        mWrapperReflecter.lockScreenOrientation();

        mFrameLayoutOES = mWrapperReflecter.createFrameLayoutOES(mContext);
        FrameLayout root_view = main_activity.getRootLayout();
        ViewGroup.LayoutParams layout_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The wrapper receives the activity root together with match-parent params for its render
        // view.
        mWrapperReflecter.setRootView(root_view, layout_params);

        // inject OESRendererWrapperReflecter as sole proxy for reading channel
        QCastSurfaceInterface.setChannel(mSeldaNixReplacedSurfaceListener);

        Log.i(TAG, "Initialize OESRendererWrapper-VR success");
    }

    public void onResume() {
        if (null != mWrapperReflecter) mWrapperReflecter.onResume();
    }
    public void onPause() {
        if (null != mWrapperReflecter) mWrapperReflecter.onPause();
    }

    /**
     * Shows or hides the background texture; does nothing before a successful OnCreate.
     */
    public void enableBackground(boolean enable) {
        if (null != mWrapperReflecter) {
            mWrapperReflecter.setSurfaceTextureVisibility(OESRendererWrapperReflecter.SurfaceTextureIndex.IDX_BACKGROUND, enable);
        }
    }
    public void setAntiDistortCoef(float coef) {
        if (null != mWrapperReflecter) {
            mWrapperReflecter.setAntiDistortCoef(coef);
        }
    }

    /**
     * Reads vr_background.jpg from the app assets; if opening or decoding fails the error is
     * printed and a null bitmap is still passed to the wrapper. It is called from
     * onSurfaceCreated, by which point mContext and mWrapperReflecter are set.
     */
    public void setBackgroundImage()  {
        Bitmap bitmap = null;
        try {
            InputStream is = mContext.getApplicationContext().getAssets().open("vr_background.jpg");
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mWrapperReflecter.setBackgroundImage(bitmap);
    }
}
