/*
 * Drives a VR/OES renderer wrapper that is loaded at run time and reached only through reflection,
 * so this code compiles without the wrapper's classes. init walks the candidate class names in
 * order and builds the first one that loads through the given class loader. It then copies the
 * wrapper's index and mode constants into the static mirror classes below. Every other public
 * method forwards to a same-named wrapper method through invokeToWrapper, which does nothing and
 * returns null while no wrapper is loaded. setListener works in the other direction, wrapping a
 * Listener in a dynamic proxy of the wrapper's own listener interface.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class OESRendererWrapperReflecter {
    private static final String TAG = OESRendererAdapter.class.getSimpleName();

    /**
     * Callbacks the wrapper raises about its rendering surface. The proxy built in setListener
     * forwards each one by method name, and onGetPanoramaRadius is the only one whose return value
     * goes back to the wrapper.
     */
    public interface Listener {
        public void onSurfaceCreated();
        public void onSurfaceChanged(int width, int height);
        public void onSurfaceDestroyed();
        public float onGetPanoramaRadius();
    };

    // 注意：各接口的参数等需待确认.
    public static class SurfaceTextureIndex {
        public static int IDX_BACKGROUND;
        public static int IDX_VIDEO;
        public static int IDX_BROWSER;
        public static int IDX_VIEW;
        public static int IDX_MAXNUM;
    }

    /**
     * Mirror of the wrapper's display mode constants, used with setSurfaceTextureMode. They are
     * filled the same way and are likewise 0 before init.
     */
    public static class SurfaceTextureMode {
        public static int QUAD_STEREO_AUTO;
        public static int QUAD_MONO;
        public static int QUAD_STEREO_TOP_BOTTOM;
        public static int QUAD_STEREO_LEFT_RIGHT;
        public static int SPHERE_STEREO_AUTO;
        public static int SPHERE_MONO;
        public static int SPHERE_STEREO_TOP_BOTTOM;
        public static int SPHERE_STEREO_LEFT_RIGHT;
    }

    /**
     * Wrapper instance chosen by init. While it is null, every forwarding call does nothing and
     * returns the null or 0 default.
     */
    private Object mWrapper = null;
    private Listener mListener = null;
    /**
     * Cached lookup for transcodeKeyEvent, which runs on each key event, so the reflective search
     * happens once rather than every time.
     */
    private Method mTranscodeKeyEventMethod = null;

    // List of wapper class names we should load in order.
    // Lefant's wrapper will be used if present; otherwise, the default wrapper.
    private final String[] mWrapperClassNames = {
            "com.seldanix.wrapper.LefantVRWrapper",
            "com.seldanix.oes_renderer.test.OESRendererWrapperImpl"
    };

    // 接口: 初始化wrapper
    public boolean init(ClassLoader wrapper_classloader) {
        boolean result = false;
        // The first name that both loads and constructs wins, and later names are not tried; if
        // none does, mWrapper ends up null.
        for (String wrapper_name : mWrapperClassNames) {
            mWrapper = initVRWrapper(wrapper_classloader, wrapper_name);
            if (mWrapper != null) {
                break;
            }
        }
        // Success needs a wrapper and every constant copied. If constant copying fails, the
        // wrapper stays set, so forwarding calls still reach it even though init returned false.
        if (mWrapper != null) {
            if (initStaticFields()) {
                result = true;
            }
        }
        return result;
    }

    // 接口: 设置监听器
    public void setListener(final Listener listener) {
        mListener = listener;
        try {
            // The listener interface is resolved with Class.forName through this class's own
            // loader, not the loader passed to init, so it must be visible from there.
            Class<?> wrapper_listener_class = Class.forName("com.seldanix.oes_renderer.OESRendererWrapper$Listener");
            Object wrapper_listener = Proxy.newProxyInstance(wrapper_listener_class.getClassLoader(),
                    new Class[] { wrapper_listener_class },
                    new InvocationHandler() {
                        // Dispatch is by method name only; any other method called on the proxy
                        // returns null.
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            String method_name = method.getName();
                            if (method_name.equals("onSurfaceCreated")) {
                                mListener.onSurfaceCreated();
                            } else if (method_name.equals("onSurfaceChanged")) {
                                // Arguments arrive boxed, so these casts unbox the two Integer
                                // sizes.
                                mListener.onSurfaceChanged((int)args[0], (int)args[1]);
                            } else if (method_name.equals("onSurfaceDestroyed")) {
                                mListener.onSurfaceDestroyed();
                            } else if (method_name.equals("onGetPanoramaRadius")) {
                                // The float result is boxed on return and handed back to the
                                // wrapper as the radius.
                                return mListener.onGetPanoramaRadius();
                            }
                            return null;
                        }
                    });
            invokeToWrapper("setListener",
                    new Class[] {wrapper_listener_class},
                    new Object[] {wrapper_listener}
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Wrapper接口: 在启动RenderActivity.onCreate()时调用
    public void onCreate(Activity activity) {
        invokeToWrapper("onCreate",
                new Class[] {Activity.class},
                new Object[] {activity});
    }

    // Wrapper接口: 在启动RenderActivity.onResume()时调用
    public void onResume() {
        invokeToWrapper("onResume", null, null);
    }

    // Wrapper接口: 在启动RenderActivity.onPause()时调用
    public void onPause() {
        invokeToWrapper("onPause", null, null);
    }

    // Wrapper接口: 在启动RenderActivity.onDestroy()时调用
    public void onDestroy() {
        invokeToWrapper("onDestroy", null, null);

    }

    // 接口: 设置GL渲染接口
    public void setGLRenderMode(final int mode) {
        invokeToWrapper("setGLRenderMode",
                new Class[] {int.class},
                new Object[] {mode});
    }

    // 接口: 锁定屏幕
    public void lockScreenOrientation() {
        invokeToWrapper("lockScreenOrientation", null, null);
    }

    // Wrapper接口: 设置根节点
    public void setRootView(final ViewGroup rootview, final ViewGroup.LayoutParams params) {
        invokeToWrapper("setRootView",
                new Class[] {ViewGroup.class, ViewGroup.LayoutParams.class},
                new Object[] {rootview, params});
    }

    // Wrapper接口: 设置或获取SurfaceTexture
    public SurfaceTexture getSurfaceTexture(final int index) {
        // Null comes back when no wrapper is loaded, when the reflective call fails, or when the
        // wrapper itself returns null.
        Object ret = invokeToWrapper("getSurfaceTexture",
                new Class[] {int.class},
                new Object[] {index});
        return (SurfaceTexture)ret;
    }
    public int getSurfaceTextureIndex(final SurfaceTexture surf_tex) {
        Object ret = invokeToWrapper("getSurfaceTextureIndex",
                new Class[] {SurfaceTexture.class},
                new Object[] {surf_tex});
        // -1, as the wrapper answers for a texture it does not hold, when no wrapper answered
        return ret != null ? (int)ret : -1;
    }

    // Wrapper接口: 设置SurfaceTexture相关内容
    public void setSurfaceTextureRect(final int index, final Rect rect) {
        invokeToWrapper("setSurfaceTextureRect",
                new Class[] {int.class, Rect.class},
                new Object[] {index, rect});
    }
    public void setSurfaceTextureVisibility(final int index, final boolean visibility) {
        invokeToWrapper("setSurfaceTextureVisibility",
                new Class[] {int.class, boolean.class},
                new Object[] {index, visibility});
    }
    public void setSurfaceTextureInvalidate(final int index, final boolean invalidate, final boolean continuity) {
        invokeToWrapper("setSurfaceTextureInvalidate",
                new Class[] {int.class, boolean.class, boolean.class},
                new Object[] {index, invalidate, continuity});
    }
    public void setSurfaceTextureMode(final int index, final int mode) {
        // mode takes one of the SurfaceTextureMode values copied during init, and index takes one
        // of the SurfaceTextureIndex values.
        invokeToWrapper("setSurfaceTextureMode",
                new Class[] {int.class, int.class},
                new Object[] {index, mode});
    }

    // Wrapper接口: 将SurfaceTexture设置到指定的View容器
    public void setSurfaceTexture(final View view, final SurfaceTexture surf_tex) {
        invokeToWrapper("setSurfaceTexture",
                new Class[] {View.class, SurfaceTexture.class},
                new Object[] {view, surf_tex});
    }

    // Wrapper接口: 创建FrameLayoutOES容器(适用于Video标签)
    public FrameLayout createFrameLayoutOES(final Context context) {
        // Null when no wrapper is loaded or the call fails.
        Object ret = invokeToWrapper("createFrameLayoutOES",
                new Class[] {Context.class},
                new Object[] {context});
        return (FrameLayout)ret;
    }

    // Wrapper接口: 视频调整尺寸相关接口
    // 注意：各接口的参数等需待确认.
    public void addRenderViewRecreateListener(final Runnable callback) {
        invokeToWrapper("addRenderViewRecreateListener",
                new Class[] {Runnable.class},
                new Object[] {callback});
    }

    public void lockRotationVector(final boolean lock) {
        invokeToWrapper("lockRotationVector",
                new Class[] {boolean.class},
                new Object[] {lock});
    }

    public void lockMovieScreen(final boolean lock) {
        invokeToWrapper("lockMovieScreen",
                new Class[] {boolean.class},
                new Object[] {lock});
    }

    public void setBackgroundImage(final Bitmap bitmap) {
        invokeToWrapper("setBackgroundImage",
                new Class[] {Bitmap.class},
                new Object[] {bitmap});
    }

    public void setAntiDistortCoef(final float coef) {
        invokeToWrapper("setAntiDistortCoef",
                new Class[] {float.class},
                new Object[] {coef});
    }

    // Wrapper接口: 输入事件转换接口
    public int transcodeKeyEvent(int origcode) {
        // 0 is returned when no wrapper is loaded or the call throws.
        int transcode = 0;
        if (mWrapper != null) {
            try {
                // A failed lookup leaves the cache null, so the search is retried on the next
                // event; invoking the null method then throws and lands in the catch.
                if (mTranscodeKeyEventMethod == null) {
                    mTranscodeKeyEventMethod = getAccessibleMethod(mWrapper, "transcodeKeyEvent", int.class);
                }
                transcode = (int)mTranscodeKeyEventMethod.invoke(mWrapper, origcode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return transcode;
    }

    // Utils
    private Object initVRWrapper(ClassLoader wrapper_classloader, String class_name) {
        // Needs a public no-argument constructor. Any failure (class absent, constructor missing,
        // constructor throwing) is swallowed silently and yields null, so init moves on to the
        // next name.
        Object wrapper = null;
        try {
            Class<?> wrapper_class = wrapper_classloader.loadClass(class_name);
            Constructor<?> wrapper_constructor = wrapper_class.getConstructor();
            wrapper = wrapper_constructor.newInstance();
        } catch (Exception e) {
        }
        return wrapper;
    }

    /**
     * Each constant is read as a static int through getInt(null). The first missing field throws,
     * which leaves the constants already copied set and the rest untouched, and the method then
     * returns false.
     */
    private boolean initStaticFields() {
        boolean result = false;

        if (mWrapper != null) {
            try {
                // init SurfaceTextureIndex
                Class<?> wrapper_index_class = Class.forName("com.seldanix.oes_renderer.OESRendererWrapper$SurfaceTextureIndex");
                SurfaceTextureIndex.IDX_BACKGROUND = getAccessibleField(wrapper_index_class, "IDX_BACKGROUND").getInt(null);
                SurfaceTextureIndex.IDX_VIDEO = getAccessibleField(wrapper_index_class, "IDX_VIDEO").getInt(null);
                SurfaceTextureIndex.IDX_BROWSER = getAccessibleField(wrapper_index_class, "IDX_BROWSER").getInt(null);
                SurfaceTextureIndex.IDX_VIEW = getAccessibleField(wrapper_index_class, "IDX_VIEW").getInt(null);
                SurfaceTextureIndex.IDX_MAXNUM = getAccessibleField(wrapper_index_class, "IDX_MAXNUM").getInt(null);
                // init SurfaceTextureMode
                Class<?> wrapper_mode_class = Class.forName("com.seldanix.oes_renderer.OESRendererWrapper$SurfaceTextureMode");
                SurfaceTextureMode.QUAD_STEREO_AUTO = getAccessibleField(wrapper_mode_class, "QUAD_STEREO_AUTO").getInt(null);
                SurfaceTextureMode.QUAD_MONO = getAccessibleField(wrapper_mode_class, "QUAD_MONO").getInt(null);
                SurfaceTextureMode.QUAD_STEREO_TOP_BOTTOM = getAccessibleField(wrapper_mode_class, "QUAD_STEREO_TOP_BOTTOM").getInt(null);
                SurfaceTextureMode.QUAD_STEREO_LEFT_RIGHT = getAccessibleField(wrapper_mode_class, "QUAD_STEREO_LEFT_RIGHT").getInt(null);
                SurfaceTextureMode.SPHERE_STEREO_AUTO = getAccessibleField(wrapper_mode_class, "SPHERE_STEREO_AUTO").getInt(null);
                SurfaceTextureMode.SPHERE_MONO = getAccessibleField(wrapper_mode_class, "SPHERE_MONO").getInt(null);
                SurfaceTextureMode.SPHERE_STEREO_TOP_BOTTOM = getAccessibleField(wrapper_mode_class, "SPHERE_STEREO_TOP_BOTTOM").getInt(null);
                SurfaceTextureMode.SPHERE_STEREO_LEFT_RIGHT = getAccessibleField(wrapper_mode_class, "SPHERE_STEREO_LEFT_RIGHT").getInt(null);

                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Looks up the method by name and exact parameter types on the wrapper's class chain, then
     * calls it. Null arg_types and arg_vals stand for a method with no arguments. A missing method
     * (a null lookup) and a throwing target both end in the catch, are logged, and give null.
     */
    private Object invokeToWrapper(String method, Class<?>[] arg_types, Object[] arg_vals) {
        Object result = null;
        if (mWrapper != null) {
            try {
                Method wrapper_Method = getAccessibleMethod(mWrapper, method, arg_types);
                result = wrapper_Method.invoke(mWrapper, arg_vals);
            } catch (Exception e) {
                Log.e(TAG, "invokeToWrapper() failed to call Meghod:" + method);
                e.printStackTrace();
            }
        }
        return result;
    }

    // Searches the class (or the object's class) and its superclasses for a declared method
    private Method getAccessibleMethod(Object object, String name, Class<?>... parameterTypes) {
        // Walks from the class itself up through its superclasses, because getDeclaredMethod sees
        // only one class's own methods, private ones included. Interfaces are not searched. The
        // first match wins, so a subclass declaration hides the parent's.
        Method method = null;
        if (object != null) {
            Class<?> clazz = object.getClass();
            // A Class argument is searched as that class, for static lookups; any other object is
            // searched by its runtime class.
            if (object instanceof Class) {
                clazz = (Class<?>) object;
            }
            for (; clazz != null; clazz = clazz.getSuperclass()) {
                try {
                    method = clazz.getDeclaredMethod(name, parameterTypes);
                    break;
                } catch (NoSuchMethodException noSuchMethodException) {

                }
            }
            if (method != null) {
                // Lets private or package-private wrapper methods be invoked from here.
                method.setAccessible(true);
            }
        }
        return method;
    }

    // Searches the class (or the object's class) and its superclasses for a declared field
    private Field getAccessibleField(Object object, String name) {
        // Same walk as getAccessibleMethod. Passing a Class, as initStaticFields does, searches
        // that class for its static fields.
        Field field = null;
        if (object != null) {
            Class<?> clazz = object.getClass();
            if (object instanceof Class) {
                clazz = (Class<?>) object;
            }
            for (; clazz != null; clazz = clazz.getSuperclass()) {
                try {
                    field = clazz.getDeclaredField(name);
                    break;
                } catch (NoSuchFieldException noSuchFieldException) {

                }
            }
            if (field != null) {
                field.setAccessible(true);
            }
        }
        return field;
    }
}
