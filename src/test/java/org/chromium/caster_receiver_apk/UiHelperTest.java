/*
 * Runs a reduced activity with only the browser, input, probe and UI helpers to test what the UI
 * helper does. It covers the startup image and loading view, network loss and return, screen off
 * and on, the back key and exit dialog, and menu sizing on a wide screen. The probe sits between
 * the input and UI helpers and writes to the shared seen list what is on screen at browser ready
 * and at home page ready, so tests can read the order of those events. setUp clears the DyLoad
 * info preferences and installs a connected Wi-Fi network before any activity is built; setNetwork
 * later changes the network and tells the running activity. The helpers search the root layout for
 * the startup image and for the last dialog.
 */
package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Network status, screen on/off, exit dialog, menu layout, the startup screen. */
@RunWith(RobolectricTestRunner.class)
public class UiHelperTest {
    /**
     * Static so the probe helper can write to it; setUp clears it because it outlives each test.
     */
    static final List<String> seen = new ArrayList<>();

    /**
     * Notes what shows when the browser is ready and when the home page has loaded (before
     * UiHelper hears it); raises a connectivity change at start when the network is down.
     */
    static class Probe extends TvMainActivity.ModulesHelper {
        Probe(TvMainActivity a) { super(a); }
        @Override public void onBrowserStarting() {
            // Only when the network is down at start; the network test relies on this early
            // broadcast to close the startup screen before the home page is ready.
            if (!NetConnectionHelper.isConnected())
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        /**
         * true means the startup image was still in the root layout at that moment.
         */
        @Override public void onHomepageReady() { seen.add("startup at home page:" + (startupView(tv_main_activity_) != null)); }
        @Override public void onBrowserReady() {
            ImageView startup = startupView(tv_main_activity_);
            // The intrinsic width of the drawable tells the default image apart from a saved one;
            // null means no startup image was shown.
            seen.add("startup:" + (startup == null ? null : startup.getDrawable().getIntrinsicWidth()));
            seen.add("loading:" + (getModule(CircleAnimView.class).getVisibility() == View.VISIBLE));
        }
    }

    /**
     * Activity subclass that wires only four helpers, each registered both by name and in call
     * order.
     */
    public static class Activity extends TvMainActivity {
        /**
         * Runs before the browser starts, so the startup image can already be in place when
         * onBrowserReady checks for it.
         */
        @Override protected void doPreBrowserStart() {
            BrowserHelperCustom.loadEarly(that);
            UiHelperCustom.loadEarly(this);
        }
        @Override protected void initialHelpers() {
            add("BrowserHelper", new BrowserHelperCustom(this));
            add("InputHelper", new InputHelperCustom(this));
            add("Probe", new Probe(this));
            add("UiHelper", new UiHelperCustom(this));
        }
        /**
         * Each helper goes into both the map, for lookup by name, and the ordered list; adding it
         * to only one would leave it unreachable one of those two ways.
         */
        private void add(String name, ModulesHelper helper) {
            mModulesHelperMap.put(name, helper);
            mModuleHelperListInOrder.add(helper);
        }
    }

    private Activity activity;

    @Before public void setUp() {
        seen.clear();
        Context app = RuntimeEnvironment.getApplication();
        // Clearing the saved startup image path makes the default image show unless a test stores
        // one.
        DyLoadConstantsDup.getDyLoadInfoPrefs(app).edit().clear().commit();
        NetConnectionHelper.init(app);
        // activity is still null here, so this only sets the shadow network and sends no
        // broadcast.
        setNetwork(true);
    }

    /**
     * The channel is static, so resetting it keeps the channel set in the screen-off test from
     * reaching later tests.
     */
    @After public void tearDown() { QCastSurfaceInterface.setChannel(null); }

    private void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        idle();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Returns the first ImageView that is a direct child of the root layout, or null; the tests
     * take it to be the startup image.
     */
    static ImageView startupView(TvMainActivity a) {
        ViewGroup root = a.getRootLayout();
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof ImageView) return (ImageView) root.getChildAt(i);
        return null;
    }

    private void setNetwork(boolean up) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // as a device names it
        // up chooses between the connected Wi-Fi info and no active network at all.
        shadowOf(cm).setActiveNetworkInfo(up ? wifi : null);
        // Before start there is no activity to tell; afterwards the broadcast plus idle let the
        // receivers act before the caller asserts.
        if (activity != null) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
        }
    }

    private String lastScript() {
        List<String> s = activity.quickGet(SeldaNixContentViewProxy.class).getContentViewCore()
                .getWebContents().getEvaluatedScripts();
        // Throws if the page has evaluated no script yet.
        return s.get(s.size() - 1);
    }

    /** The CustomDialog shown last in the root layout, null when none is. */
    private View dialog() {
        ViewGroup root = activity.getRootLayout();
        // Only the last child is checked, so a dialog is found only while it is the topmost view
        // of the root layout.
        View last = root.getChildAt(root.getChildCount() - 1);
        return last.findViewById(R.id.message) != null ? last : null;
    }

    private static String text(View dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test public void startupScreenAndLoadingViewShowUntilLoaded() {
        start();
        // Browser ready came first, with the default startup image 16 px wide and the loading view
        // shown; home page ready followed while the startup image was still present.
        assertEquals("[startup:16, loading:true, startup at home page:true]", seen.toString());
        assertNull(startupView(activity));
        CircleAnimView loading = activity.quickGet(CircleAnimView.class);
        assertEquals(View.GONE, loading.getVisibility());

        // A tab launched with loading_display_name shows the loading view at once, with that text
        // in its second child; idling lets the load finish and hides the view again.
        activity.quickGet(PageTabsManager.class).launchTab("http://127.0.0.1/v.html",
                "{\"tab_name\":\"video\",\"loading_display_name\":\"Video\"}");
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals("Video", ((TextView) loading.getChildAt(1)).getText().toString());
        idle();
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test public void networkChangesReachThePageAndTheDialog() {
        // The network is down before start, so the probe's broadcast at browser starting runs the
        // down path early.
        setNetwork(false);
        start();
        // the change heard at start closed the startup screen before the home page had loaded
        assertEquals("startup at home page:false", seen.get(2));
        // A down report carries net_status 0 and an empty net_type.
        assertEquals("iframe_page_cast_.contentWindow.dispatchNetworkTypeStatus('{\"type\":\"network\",\"net_status\":\"0\",\"net_type\":\"\"}')", lastScript());
        String down = activity.getString(org.chromium.caster_receiver_apk.R.string.TVnetworkanomalies);
        assertEquals(down, text(dialog(), R.id.message));
        // The positive button of the network dialog opens the wireless settings.
        dialog().findViewById(R.id.dialog_positiveButton).performClick();
        assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        NetworkStatusUi net = activity.quickGet(NetworkStatusUi.class);
        // A one-element array so the lambdas can change the count.
        final int[] ready = {0};
        net.addNetFirstReadyListener(() -> ready[0]++);
        assertEquals(0, ready[0]);
        // The first return of the network fires the listener once, closes the dialog and sends the
        // Wi-Fi report to the page.
        setNetwork(true);
        assertEquals(1, ready[0]);
        assertNull(dialog());
        assertTrue(net.isNetworkOK());
        assertEquals("{\"type\":\"network\",\"net_status\":\"1\",\"net_type\":\"WIFI\"}", net.getNetworkTypeReport());
        assertTrue(lastScript().contains(net.getNetworkTypeReport()));
        // A second up change must not fire the first listener again; a listener added once the
        // network is ready runs at once, so 1 + 10 gives 11.
        setNetwork(true);
        net.addNetFirstReadyListener(() -> ready[0] += 10);
        assertEquals(11, ready[0]);
    }

    @Test public void screenOffRelaunchesAndExitsOutsideVr() {
        start();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // A channel whose every call returns null; with a channel set, screen off only tells the
        // page, with no relaunch alarm and no finish.
        QCastSurfaceInterface.setChannel((QCastSurfaceInterface.Channel) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {QCastSurfaceInterface.Channel.class}, (p, m, a) -> null));
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals("SystemJs.onDispatchScreenOnOffEvent('off')", lastScript());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertFalse(activity.isFinishing());

        // With no channel, screen off tells the page, schedules a relaunch and finishes the
        // activity.
        QCastSurfaceInterface.setChannel(null);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals("SystemJs.onDispatchScreenOnOffEvent('on')", lastScript());
        // The trigger time must lie between before + 3000 and now + 3000, which pins the relaunch
        // delay at 3 seconds after screen off was handled.
        long before = System.currentTimeMillis();
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 3000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 3000);
        // The relaunch names TvMainActivityCustom by class name, not this test's subclass.
        assertEquals("org.chromium.caster_receiver_apk.CustomApp.TvMainActivityCustom",
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test public void backGoesBackInTheBrowserThenAsksToExit() {
        start();
        // 32 px padding on the default narrow screen, where the wide-screen test expects 48.
        assertEquals(32, activity.quickGet(MenuLayoutView.class).getPaddingLeft()); // narrow screen
        BrowserNavigationDelegate nav = activity.quickGet(BrowserNavigationDelegate.class);
        nav.navToNewTab("http://127.0.0.1/video/1.html");
        idle();
        // The first back leaves the new tab for the home page without showing any dialog.
        back();
        assertTrue(nav.isCurrentHomePage());
        assertNull(dialog());

        // On the home page back opens the exit dialog; the negative button only dismisses it, and
        // the positive button dismisses it and finishes the activity.
        back();
        assertEquals("Exit Cast Receiver?", text(dialog(), R.id.message));
        dialog().findViewById(R.id.dialog_negativeButton).performClick();
        assertNull(dialog());
        assertFalse(activity.isFinishing());
        back();
        dialog().findViewById(R.id.dialog_positiveButton).performClick();
        assertNull(dialog());
        assertTrue(activity.isFinishing());
    }

    /**
     * The wide mdpi configuration makes the menu take its wider padding.
     */
    @Test @Config(qualifiers = "w2000dp-h1100dp-mdpi")
    public void wideScreenTakesHdpiMenuAndSavedStartupImage() throws Exception {
        // The path of a saved 4×3 PNG goes into the DyLoad preferences before start, so the
        // startup image reports width 4 instead of the default.
        File image = File.createTempFile("startup", ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", image);
        DyLoadConstantsDup.getDyLoadInfoPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString(DyLoadConstantsDup.DYLOAD_RES_STARTUP_IMAGE_KEY_PATH, image.getPath()).commit();
        start();
        assertEquals("startup:4", seen.get(0));
        MenuLayoutView menu = activity.quickGet(MenuLayoutView.class);
        assertEquals(48, menu.getPaddingLeft());
        assertEquals(View.GONE, menu.getVisibility());
        assertTrue(((View) menu.getParent()).getParent() == activity.getRuntimeProxy().getMidLayer());
    }
}
