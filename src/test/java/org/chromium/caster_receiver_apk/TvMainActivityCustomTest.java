/*
 * Boots the full custom activity under Robolectric and checks it end to end. The checks cover
 * every helper in its order, the startup image appearing and then going, the page bridges, a
 * message sent over a local socket reaching the page as script, and a back press on the home page
 * asking to exit. The second test calls each bridge by name through ContentViewCore and checks the
 * values it computes from the shadowed audio, package, download, proxy and connectivity state.
 * Both tests hand ports to the activity through JVM-wide system properties, which stop clears
 * after each test, and stop also closes the socket service the first test opens.
 */
package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.seldanix.castlinker.CastLinkerService;
import com.seldanix.h5runtime.HomepageLocation;
import com.seldanix.h5runtime.PageTabsManager;

import org.chromium.caster_receiver_apk.CustomApp.MenuLayoutView;
import org.chromium.caster_receiver_apk.CustomApp.TvMainActivityCustom;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdateTv;
import org.chromium.caster_receiver_apk.SubModule.BaiduLocHelper;
import org.chromium.caster_receiver_apk.SubModule.ImeView;
import org.chromium.caster_receiver_apk.SubModule.MoreTvHelper;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.SeldaNixContentViewProxy;
import org.chromium.content_shell.ShellManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The start, end to end: TvMainActivityCustom with all its helpers. */
@RunWith(RobolectricTestRunner.class)
public class TvMainActivityCustomTest {
    /**
     * Kept in a field so stop can close the socket service even when an assertion fails partway
     * through the test.
     */
    private CastLinkerService service;

    @After public void stop() throws Exception {
        // System properties are shared by the whole JVM, so a port left set here would point the
        // next test's activity at a closed socket.
        System.clearProperty("castlinker.port");
        System.clearProperty("seldanix.http_proxy.port");
        if (service != null) service.close();
    }

    /**
     * Runs every task queued on the paused main looper, so posted callbacks such as home page
     * ready have happened before the next assertion reads their effects.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Reads the helpers in the order the activity holds them; turning them into simple class names
     * lets the whole order be compared as one string.
     */
    private static List<String> helperClasses(TvMainActivity activity) {
        List<String> names = new ArrayList<>();
        for (TvMainActivity.ModulesHelper helper : activity.mModuleHelperListInOrder)
            names.add(helper.getClass().getSimpleName());
        return names;
    }

    @Test public void startsWithEveryHelperAndServesThePhone() throws Exception {
        ServerSocket server_socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        service = new CastLinkerService(server_socket);
        service.start();
        System.setProperty("castlinker.port", "" + server_socket.getLocalPort());

        ActivityController<TvMainActivityCustom> controller =
                Robolectric.buildActivity(TvMainActivityCustom.class).create().start();
        TvMainActivityCustom activity = controller.get();
        assertNotNull(UiHelperTest.startupView(activity)); // shown at once
        // Cleared so the log checks below see only what resume and the later steps wrote.
        ShadowLog.clear();
        controller.postCreate(null).resume().visible();
        idle();

        // The list is compared as one string, so a missing, extra or reordered helper fails here.
        assertEquals("[BrowserHelperCustom, InputHelperCustom, UtilsHelperCustom, CastLinkerHelperCustom, "
                + "UiHelperCustom, ThirdPartyHelperCustom, SoftwareUpdaterHelperCustom]", helperClasses(activity).toString());
        assertEquals(null, UiHelperTest.startupView(activity)); // gone at home page ready
        // a release build (MarketCode 1000) opens no remote debugging port
        assertNull(activity.quickGet(ShellManager.class).getSwitchValue("remote-debugging-port"));
        PageTabsManager tabs = activity.quickGet(PageTabsManager.class);
        assertEquals(ShellManager.TAB_HOME, tabs.getActiveTabName());
        // The active tab must be the home tab, showing exactly the configured homepage URL.
        assertEquals(activity.quickGet(HomepageLocation.class).getLocation(), tabs.getActivePageTab().getUrl());
        ContentViewCore core = activity.quickGet(SeldaNixContentViewProxy.class).getContentViewCore();
        // containsAll rather than equality, so the core may carry other interfaces besides these
        // five.
        assertTrue(core.getJavascriptInterfaceNames().containsAll(List.of("jContentShellJBridge",
                "jDownloadManager", "jPackageManager", "jHttpProxy", "jVolumeController")));
        // The menu view sits two levels below the runtime proxy's middle layer: its parent is a
        // container that is itself a child of that layer.
        assertEquals(activity.getRuntimeProxy().getMidLayer(),
                activity.quickGet(MenuLayoutView.class).getParent().getParent());
        // each helper's callbacks ran: what they put at starting, ready and home page ready
        assertNotNull(activity.quickGet(BaiduLocHelper.class));
        assertNotNull(activity.quickGet(ImeView.class));
        assertNotNull(activity.quickGet(MoreTvHelper.class));
        assertNotNull(activity.quickGet(AutoUpdateTv.class));
        // resume reached the statistics and the lifecycle logs
        assertTrue(!ShadowLog.getLogsForTag("XiaomiStatistics").isEmpty());
        assertTrue(!ShadowLog.getLogsForTag("LifecycleLogger").isEmpty());

        // a cast message from the phone through the CastLinker stand-in reaches the page
        try (Socket phone = new Socket("127.0.0.1", server_socket.getLocalPort())) {
            OutputStream out = phone.getOutputStream();
            // A line naming the sender, then a JSON command line, each ended by a newline.
            out.write("sender RVC_\n{\"cmd\":2}\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Fetched once; the loop relies on this list growing in place as the page evaluates
            // scripts.
            List<String> scripts = core.getWebContents().getEvaluatedScripts();
            // Polls up to 300 times at 10 ms, about 3 seconds, idling the main looper on each pass
            // so work posted to it from the socket side can run.
            for (int i = 0; i < 300 && !scripts.contains("stopCastedVideo();"); i++) {
                Thread.sleep(10);
                idle();
            }
            assertTrue(scripts.contains("stopCastedVideo();"));
        }

        // back on the home page opens the exit dialog
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        // The exit dialog is added inside the root layout, so its message view is found there.
        TextView message = activity.getRootLayout().findViewById(R.id.message);
        assertEquals("Exit Cast Receiver?", message.getText().toString());

        ShadowLog.clear();
        // The logs were cleared just before, so these entries come from pause alone.
        controller.pause();
        assertTrue(!ShadowLog.getLogsForTag("XiaomiStatistics").isEmpty());
        assertTrue(!ShadowLog.getLogsForTag("LifecycleLogger").isEmpty());
    }

    /** The page calls the bridges by name and gets computed values. */
    @Test public void pageBridgesAnswerThePage() throws Exception {
        // Port 0 asks for any free port; the proxy then reports the real one through getPort.
        System.setProperty("seldanix.http_proxy.port", "0"); // any free port
        // setup runs create, start, postCreate, resume and visible in one step.
        TvMainActivityCustom activity = Robolectric.buildActivity(TvMainActivityCustom.class).setup().get();
        idle();
        ContentViewCore core = activity.quickGet(SeldaNixContentViewProxy.class).getContentViewCore();

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // setVolume writes the music stream of the shadowed AudioManager and getVolume reads it
        // back, so a change made directly on the manager shows through the bridge.
        core.callJavascriptInterface("jVolumeController", "setVolume", 7);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        assertEquals(3, core.callJavascriptInterface("jVolumeController", "getVolume"));

        // The app's own package counts as installed and reports version name 1.0.0; an unknown
        // package gives false rather than an error.
        assertEquals(true, core.callJavascriptInterface("jPackageManager", "isPackageInstalled", activity.getPackageName()));
        assertEquals("1.0.0", core.callJavascriptInterface("jPackageManager", "getPackageVersionName", activity.getPackageName()));
        assertEquals(false, core.callJavascriptInterface("jPackageManager", "isPackageInstalled", "no.such.package"));

        // Nothing listens on port 1, so only the entry in the download list is checked, not a
        // finished file.
        core.startDownload("http://127.0.0.1:1/a.bin", "http://127.0.0.1:1/a.bin", "a.bin", "application/octet-stream", 3);
        JSONArray downloads = new JSONArray((String) core.callJavascriptInterface("jDownloadManager", "getDownloadList"));
        assertEquals("http://127.0.0.1:1/a.bin", downloads.getJSONObject(0).getString("url"));

        // Opening and closing a connection succeeds only if the proxy really listens on the port
        // it reports.
        int proxy_port = (Integer) core.callJavascriptInterface("jHttpProxy", "getPort");
        new Socket("127.0.0.1", proxy_port).close(); // the proxy listens there

        assertEquals(true, core.callJavascriptInterface("jContentShellJBridge", "isNetworkOK"));
        // With no active network and a connectivity broadcast, the bridge must report the network
        // as down and net_status 0.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(false, core.callJavascriptInterface("jContentShellJBridge", "isNetworkOK"));
        String report = (String) core.callJavascriptInterface("jContentShellJBridge", "getNetworkTypeReport");
        assertEquals("0", new JSONObject(report).getString("net_status"));
        List<String> scripts = core.getWebContents().getEvaluatedScripts();
        // Index of the next script, so the assertion reads exactly the script that the trigger
        // adds.
        int told = scripts.size();
        // tiggerNetworkTypeReport must push the same report string into the cast iframe through
        // dispatchNetworkTypeStatus.
        core.callJavascriptInterface("jContentShellJBridge", "tiggerNetworkTypeReport");
        idle();
        assertEquals("iframe_page_cast_.contentWindow.dispatchNetworkTypeStatus('" + report + "')", scripts.get(told));
    }
}
