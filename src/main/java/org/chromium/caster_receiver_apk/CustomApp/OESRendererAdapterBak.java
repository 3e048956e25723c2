/*
 * Drives a renderer wrapper entirely through Java reflection. init tries each name in
 * mWrapperClassNames in order, keeps the first class that loads and constructs, gives it a dynamic
 * proxy as its listener, calls its setup methods by name, and installs an inner Channel with
 * QCastSurfaceInterface. Channel requests are routed through getInstance() to private helpers that
 * look up the wrapper method by name with getAccessibleMethod and invoke it; any exception is
 * printed and the helper returns null, 0 or nothing. The proxy sends the wrapper's
 * surface-created, background-image and panorama-radius callbacks to local handlers. mWrapper,
 * mContext and mFrameLayoutOES are shared by all these paths and stay unset if no wrapper class
 * loads.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.chromium.base.QCastSurfaceInterface;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class OESRendererAdapterBak {
    private static final String TAG = OESRendererAdapterBak.class.getSimpleName();

    private static OESRendererAdapterBak mRendererAdapter = null;
    /**
     * Lazy single instance: the check is repeated under the class lock so only one object is ever
     * assigned.
     */
    public static OESRendererAdapterBak getInstance() {
        if (null == mRendererAdapter) {
            synchronized (OESRendererAdapterBak.class) {
                if (null == mRendererAdapter) {
                    mRendererAdapter = new OESRendererAdapterBak();
                }
            }
        }

        return mRendererAdapter;
    }
    private OESRendererAdapterBak() {
    }

    private QCastSurfaceInterface.Channel mSeldaNixReplacedSurfaceListener = new QCastSurfaceInterface.Channel() {

        @Override
        public SurfaceTexture onGetBrowserSurfaceTexture() {
            // Goes through getInstance() rather than the enclosing object; the two are the same
            // because the constructor is private and only getInstance creates one.
            return OESRendererAdapterBak.getInstance().getBrowserSurfaceTexture();
        }

        @Override
        public SurfaceTexture onGetVideoSurfaceTexture() {
            // This path offers no video texture, so callers always receive null.
            return null;
        }

        @Override
        public FrameLayout onGetViewLayout() {
            return mFrameLayoutOES;
        }

        @Override
        public void setSurfaceTextureRect(SurfaceTexture surf_tex, Rect rect) {
            OESRendererAdapterBak.getInstance().setSurfaceTextureRect(surf_tex, rect);
        }

        @Override
        public int transcodeKeyEvent(int origcode) {
            // Yields 0, not the original code, when there is no wrapper or the reflective call
            // fails; see transcodeKeyEvent.
            return OESRendererAdapterBak.getInstance().transcodeKeyEvent(origcode);
        }

        @Override
        public void addRenderViewRecreateListener(Runnable callback) {
            OESRendererAdapterBak.getInstance().addRenderViewRecreateListener(callback);
        }

    };

    private Context mContext = null;
    private Object mWrapper = null;

    private FrameLayout mFrameLayoutOES = null;

    private Method mTranscodeKeyEventMethod = null;

    /**
     * The first name whose class loads and has a public no-argument constructor is used; later
     * names are tried only when earlier ones fail.
     */
    private final String[] mWrapperClassNames = {
            // real wrapper implementation
            "com.seldanix.wrapper.LefantVRWrapper",
            // otherwise choose the self-implemented wrapper
            "com.seldanix.oes_renderer.test.OESRendererWrapperImpl",
    };

    public void init(TvMainActivity main_activity) {

        for (String wrapper_name : mWrapperClassNames) {
            if (initVRWrapper(main_activity, wrapper_name))
                break;
        }

        // No class could be instantiated, so setup stops and the surface channel is left as it
        // was.
        if (null == mWrapper)
            return;

        try {
            mContext = main_activity.getActualActivity();
            // mContext is set before onCreate because onGetBackgroundImage reads it when the
            // wrapper asks for the image.
            onCreate(main_activity.getActualActivity());

            {
                // getAccessibleMethod returns null when the method is absent; the resulting
                // exception is caught at the end of init and skips every later step, including
                // installing the channel.
                Method wrapper_setGLRenderMode = getAccessibleMethod(
                        mWrapper, "setGLRenderMode",
                        int.class);
                wrapper_setGLRenderMode.invoke(mWrapper, 0);
            }

            {
                Method wrapper_lockScreenOrientation = getAccessibleMethod(
                        mWrapper, "lockScreenOrientation");
                wrapper_lockScreenOrientation.invoke(mWrapper);
            }

            {
                Method wrapper_createFrameLayoutOES = getAccessibleMethod(
                        mWrapper, "createFrameLayoutOES",
                        Context.class);
                // Stored before setRootView so that onRendererCreated can bind this layout to the
                // view texture.
                mFrameLayoutOES = (FrameLayout) wrapper_createFrameLayoutOES.invoke(mWrapper, mContext);
            }


            {
                FrameLayout root_view = main_activity.getRootLayout();
                ViewGroup.LayoutParams layout_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                // invokeToWrapper prints and swallows its own failures, so a failing setRootView
                // does not stop the channel from being installed.
                invokeToWrapper("setRootView", new Class[]{ViewGroup.class, ViewGroup.LayoutParams.class}, new Object[]{root_view, layout_params});
            }

            // inject OESRendererWrapper as sole proxy for reading channel
            QCastSurfaceInterface.setChannel(mSeldaNixReplacedSurfaceListener);

            Log.i(TAG, "Initialize OESRendererWrapper-VR success");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean initVRWrapper(TvMainActivity tvmain_activity, String class_name) {
        // Returns false only when loading or construction fails; a failure while wiring the
        // listener is printed but still counts as success.
        boolean result = true;

        ClassLoader classLoader = tvmain_activity.getClassLoader();
        // Obtain an wrapper instance
        try {
            Class<?> wrapper_class = classLoader.loadClass(class_name);
            Constructor<?> wrapper_constructor = wrapper_class.getConstructor();
            // Assigned only after construction succeeds, so a class that fails to load or
            // construct leaves mWrapper as it was.
            mWrapper = wrapper_constructor.newInstance();
        } catch (Exception e) {
            return false;
        }

        // Set the wrapper listener through a proxy
        try {
            // The listener interface is resolved with Class.forName, which uses this class's
            // loader rather than the activity loader used for the wrapper class.
            Class<?> wrapper_listener_class = Class.forName("com.seldanix.oes_renderer.OESRendererWrapper$Listener");
            // Dispatches by method name alone; calls to any other listener method do nothing and
            // return null.
            Object wrapper_listener = Proxy.newProxyInstance(wrapper_listener_class.getClassLoader(), new Class[]{wrapper_listener_class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args)
                        throws Throwable {
                    Object result = null;

                    String method_name = method.getName();
                    if (method_name.equals("onSurfaceCreated")) {
                        onRendererCreated(args);
                    } else if (method_name.equals("onGetBackgroundImage")) {
                        result = onGetBackgroundImage(args);
                    } else if (method_name.equals("onGetPanoramaRadius")) {
                        result = onGetPanoramaRadius(args);
                    }

                    return result;
                }
            });
            Method wrapper_setListener = getAccessibleMethod(mWrapper, "setListener",
                    wrapper_listener_class);
            wrapper_setListener.invoke(mWrapper, wrapper_listener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Binds the OES layout to the wrapper's view texture and sets its rect to the layout's
     * on-screen bounds, e.g. a 1920x1080 layout at (0,0) gives Rect(0,0,1920,1080). It is skipped
     * while init has not yet created the layout, and reflection failures are ignored without a
     * trace.
     */
    private void onRendererCreated(Object[] args) {
        if (null != mFrameLayoutOES) {
            SurfaceTexture view_surf_tex = getViewSurfaceTexture();
            try {
                Method wrapper_setSurfaceTexture = getAccessibleMethod(
                        mWrapper, "setSurfaceTexture",
                        View.class, SurfaceTexture.class);
                wrapper_setSurfaceTexture.invoke(mWrapper, mFrameLayoutOES, view_surf_tex);
                int[] pos = new int[2];
                mFrameLayoutOES.getLocationOnScreen(pos);
                setSurfaceTextureRect(view_surf_tex,
                        new Rect(pos[0], pos[1], pos[0] + mFrameLayoutOES.getWidth(), pos[1] + mFrameLayoutOES.getHeight()));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads the background from the app assets on each request; on failure the error is printed
     * and null is returned to the wrapper.
     */
    private Bitmap onGetBackgroundImage(Object[] args) {
        Bitmap bitmap = null;
        try {
            InputStream is = mContext.getApplicationContext().getAssets().open("vr_background.jpg");
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Answers every request with a fixed radius; the arguments are ignored.
     */
    private float onGetPanoramaRadius(Object[] args) {
        return 3.0f;
    }

    /**
     * Looks up the no-argument getter again on every call; returns null when there is no wrapper
     * or the call fails.
     */
    private SurfaceTexture getBrowserSurfaceTexture() {
        SurfaceTexture texture = null;

        if (null != mWrapper) {
            try {
                Method wrapper_getBrowserSurfaceTexture = getAccessibleMethod(
                        mWrapper, "getBrowserSurfaceTexture");
                texture = (SurfaceTexture) wrapper_getBrowserSurfaceTexture.invoke(mWrapper);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return texture;
    }

    /**
     * Same pattern as getBrowserSurfaceTexture, used by onRendererCreated to fetch the texture for
     * the OES layout.
     */
    private SurfaceTexture getViewSurfaceTexture() {
        SurfaceTexture texture = null;

        if (null != mWrapper) {
            try {
                Method wrapper_getViewSurfaceTexture = getAccessibleMethod(
                        mWrapper, "getViewSurfaceTexture");
                texture = (SurfaceTexture) wrapper_getViewSurfaceTexture.invoke(mWrapper);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return texture;
    }

    /**
     * Passes the texture object itself to the wrapper's setSurfaceTextureRect(SurfaceTexture,
     * Rect); failures are only printed.
     */
    private void setSurfaceTextureRect(SurfaceTexture surf_tex, Rect rect) {
        if (null != mWrapper) {
            try {
                Method wrapper_setSurfaceTextureRect = getAccessibleMethod(mWrapper, "setSurfaceTextureRect",
                        SurfaceTexture.class, Rect.class);
                wrapper_setSurfaceTextureRect.invoke(mWrapper, surf_tex, rect);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the other helpers, this one caches the Method after the first lookup; if the lookup
     * returns null nothing is cached, so the next call looks it up again.
     */
    private int transcodeKeyEvent(int origcode) {
        // Stays 0 when there is no wrapper or the lookup or invocation fails.
        int transcode = 0;

        if (null != mWrapper) {
            try {
                if (null == mTranscodeKeyEventMethod) {
                    mTranscodeKeyEventMethod = getAccessibleMethod(mWrapper, "transcodeKeyEvent",
                            int.class);
                }
                transcode = (Integer) mTranscodeKeyEventMethod.invoke(mWrapper, origcode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return transcode;
    }

    private void addRenderViewRecreateListener(Runnable callback) {
        if (null != mWrapper) {
            try {
                Method wrap_func = getAccessibleMethod(mWrapper, "addRenderViewRecreateListener",
                        Runnable.class);
                wrap_func.invoke(mWrapper, callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Searches the declared methods of the class and then of each superclass, so non-public and
     * inherited methods are found; the match from the most derived class wins and is made
     * accessible. Passing a Class object searches that class instead of java.lang.Class. Returns
     * null if no class in the chain declares the name with exactly these parameter types.
     */
    private Method getAccessibleMethod(Object object, String name, Class<?>... parameterTypes)
            throws Exception {
        Method method = null;
        if (object ==  null)
            return null;

        Class<?> clazz = object.getClass();
        if (object instanceof Class)
            clazz = (Class<?>) object;
        while (method == null && clazz != null) {
            try {
                method = clazz.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                /* go to superclass */
            }
            clazz = clazz.getSuperclass();
        }
        if (method != null) {
            method.setAccessible(true);
        }
        return method;
    }

    public void onCreate(Activity activity) {
        invokeToWrapper("onCreate", new Class[]{Activity.class}, new Object[]{activity});
    }

    public void onResume() {
        // Null argument types select the no-parameter overload, and null arguments invoke it with
        // none.
        invokeToWrapper("onResume", null, null);
    }
    public void onPause() {
        invokeToWrapper("onPause", null, null);
    }


    /**
     * Generic reflective call used for lifecycle and setup methods: returns the wrapper method's
     * result, or null when there is no wrapper or the lookup or invocation fails, with the
     * exception printed.
     */
    private Object invokeToWrapper(String method, Class<?>[] arg_types, Object[] arg_vals) {
        Object result = null;

        if (null != mWrapper) {
            try {
                Method wrapper_Method = getAccessibleMethod(mWrapper, method, arg_types);
                result = wrapper_Method.invoke(mWrapper, arg_vals);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

}
