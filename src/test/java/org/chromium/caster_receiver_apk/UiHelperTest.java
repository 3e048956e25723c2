package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.seldanix.custom_dialog.R;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.process_utils.NetConnectionHelper;

import com.seldanix.h5runtime.BrowserNavigationDelegate;
import com.seldanix.h5runtime.PageTabsManager;

import org.chromium.base.QCastSurfaceInterface;
import org.chromium.caster_receiver_apk.CustomApp.BrowserHelperCustom;
import org.chromium.caster_receiver_apk.CustomApp.InputHelperCustom;
import org.chromium.caster_receiver_apk.CustomApp.MenuLayoutView;
import org.chromium.caster_receiver_apk.CustomApp.UiHelperCustom;
import org.chromium.caster_receiver_apk.SubModule.CircleAnimView;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.content.browser.SeldaNixContentViewProxy;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** J7 network status, J8 screen on/off, J9 exit dialog, J10 menu layout, the startup screen. */
@RunWith(RobolectricTestRunner.class)
public class UiHelperTest {
    static final List<String> seen = new ArrayList<>();

    /** Notes what shows when the browser is ready, before the home page has loaded. */
    static class Probe extends TvMainActivity.ModulesHelper {
        Probe(TvMainActivity a) { super(a); }
        @Override public void onBrowserReady() {
            ImageView startup = startupView(tv_main_activity_);
            seen.add("startup:" + (startup == null ? null : startup.getDrawable().getIntrinsicWidth()));
            seen.add("loading:" + (getModule(CircleAnimView.class).getVisibility() == View.VISIBLE));
        }
    }

    public static class Activity extends TvMainActivity {
        @Override protected void doPreBrowserStart() {
            BrowserHelperCustom.loadEarly(that);
            UiHelperCustom.loadEarly(this);
        }
        @Override protected void initialHelpers() {
            add("BrowserHelper", new BrowserHelperCustom(this));
            add("InputHelper", new InputHelperCustom(this));
            add("UiHelper", new UiHelperCustom(this));
            add("Probe", new Probe(this));
        }
        private void add(String name, ModulesHelper helper) {
            mModulesHelperMap.put(name, helper);
            mMoudleHelperListInOrder.add(helper);
        }
    }

    private Activity activity;

    @Before public void setUp() {
        seen.clear();
        Context app = RuntimeEnvironment.getApplication();
        DyLoadConstantsDup.getDyLoadInfoPrefs(app).edit().clear().commit();
        NetConnectionHelper.init(app);
        setNetwork(true);
    }

    @After public void tearDown() { QCastSurfaceInterface.setChannel(null); }

    private void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        idle();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static ImageView startupView(TvMainActivity a) {
        ViewGroup root = a.getRootLayout();
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof ImageView) return (ImageView) root.getChildAt(i);
        return null;
    }

    private void setNetwork(boolean up) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        if (activity != null) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
        }
    }

    private String lastScript() {
        List<String> s = activity.quickGet(SeldaNixContentViewProxy.class).getContentViewCore()
                .getWebContents().getEvaluatedScripts();
        return s.get(s.size() - 1);
    }

    /** The message of the CustomDialog shown last in the root layout, null when none is. */
    private View dialog() {
        ViewGroup root = activity.getRootLayout();
        View last = root.getChildAt(root.getChildCount() - 1);
        return last.findViewById(R.id.message) != null ? last : null;
    }

    private static String text(View dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test public void startupScreenAndLoadingViewShowUntilLoaded() {
        start();
        assertEquals("[startup:16, loading:true]", seen.toString());
        assertNull(startupView(activity));
        CircleAnimView loading = activity.quickGet(CircleAnimView.class);
        assertEquals(View.GONE, loading.getVisibility());

        activity.quickGet(PageTabsManager.class).launchTab("http://127.0.0.1/v.html",
                "{\"tab_name\":\"video\",\"loading_display_name\":\"Video\"}");
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals("Video", ((TextView) loading.getChildAt(1)).getText().toString());
        idle();
        assertEquals(View.GONE, loading.getVisibility());
    }
}
