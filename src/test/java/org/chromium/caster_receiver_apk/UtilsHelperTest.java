/*
 * Runs an activity with only the browser and utils helpers and checks what the utils helper adds.
 * That means its five JavaScript bridges on every content view core, the local HTTP proxy, page
 * downloads kept in shared preferences, and a script that runs only on a seed build. A local JDK
 * HttpServer serves the downloads and the proxied requests and counts hits per path in a
 * concurrent map. A latch holds the first /slow.bin request open, so one download stays unfinished
 * across an activity restart. Each test passes a fresh free port to the proxy through a system
 * property, and tearDown releases the latch, stops the server and clears that property.
 */
package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import cn.seldanix.base.HttpProxy;

import com.seldanix.h5runtime.PageTabsManager;
import com.sun.net.httpserver.HttpServer;

import org.chromium.caster_receiver_apk.CustomApp.BrowserHelperCustom;
import org.chromium.caster_receiver_apk.CustomApp.UtilsHelperCustom;
import org.chromium.caster_receiver_apk.SubModule.ContentShellJavascriptBridge;
import org.chromium.caster_receiver_apk.SubModule.DownloadManager;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.SeldaNixContentViewProxy;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class UtilsHelperTest {
    public static class Activity extends TvMainActivity {
        @Override protected void doPreBrowserStart() { BrowserHelperCustom.loadEarly(that); }
        @Override protected void initialHelpers() {
            mModulesHelperMap.put("BrowserHelper", new BrowserHelperCustom(this));
            mModuleHelperListInOrder.add(getHelper("BrowserHelper"));
            mModulesHelperMap.put("UtilsHelper", new UtilsHelperCustom(this));
            mModuleHelperListInOrder.add(getHelper("UtilsHelper"));
        }
    }

    /**
     * The five bridge names that every content view core must carry.
     */
    private static final String[] BRIDGES = {"jContentShellJBridge", "jDownloadManager", "jPackageManager", "jHttpProxy", "jVolumeController"};
    /**
     * Counted down only in tearDown, so the first /slow.bin request stays blocked for the whole
     * test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Concurrent because the server's handler threads update it at the same time.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;

    /** /echo answers the request and a long tail; /missing* is 404; the first /slow.bin waits for release. */
    @Before public void setUp() throws IOException {
        // freePort binds and closes a socket to find an unused port, which the proxy then takes
        // from this property.
        System.setProperty(HttpProxy.PORT_SETTING, "" + freePort());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes());
            // merge returns the new count, so only the first hit on /slow.bin waits; a repeat
            // request, such as after a restart, is served at once.
            if (hits.merge(path, 1, Integer::sum) == 1 && path.equals("/slow.bin")) {
                try { release.await(); } catch (InterruptedException e) { }
            }
            // /echo returns the method, the URI and the body followed by 100000 x characters, so a
            // proxy that cut the body short would fail the comparison.
            byte[] answer = (path.equals("/echo") ? ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body + "x".repeat(100000) : "data of " + path).getBytes();
            boolean missing = path.startsWith("/missing");
            // A length of -1 tells HttpExchange that no body follows, which is what the 404 needs.
            ex.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : answer.length);
            try (OutputStream out = ex.getResponseBody()) { if (!missing) out.write(answer); }
        });
        // A cached pool, so a blocked /slow.bin does not stop other requests from being served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After public void tearDown() {
        // Released before stopping, so the handler waiting on /slow.bin is not left blocked.
        release.countDown();
        server.stop(0);
        System.clearProperty(HttpProxy.PORT_SETTING);
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { return s.getLocalPort(); }
    }

    private static Activity start() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static ContentViewCore core(Activity a) {
        return a.quickGet(SeldaNixContentViewProxy.class).getContentViewCore();
    }

    @Test public void bridgesOnEveryCoreAndAnExistingBridgeKept() {
        Activity a = start();
        ContentViewCore home = core(a);
        for (String name : BRIDGES) assertNotNull(name, home.getJavascriptInterface(name));
        // The jDownloadManager bridge is the same object the activity holds as its
        // DownloadManager.
        assertSame(a.quickGet(DownloadManager.class), home.getJavascriptInterface("jDownloadManager"));

        // A new tab brings a new core, and each bridge on it must be the very same object as on
        // the home core.
        a.quickGet(PageTabsManager.class).launchTab("http://127.0.0.1/page.html", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(home, core(a));
        for (String name : BRIDGES) assertSame(name, home.getJavascriptInterface(name), core(a).getJavascriptInterface(name));

        Object bridge = a.quickGet(ContentShellJavascriptBridge.class);
        // Running onBrowserStarting again must keep the existing bridge object rather than replace
        // it.
        a.getHelper("UtilsHelper").onBrowserStarting();
        assertSame(bridge, a.quickGet(ContentShellJavascriptBridge.class));
    }

    @Test public void proxyRelaysWholeAndAPortInUseLeavesItExposed() throws Exception {
        start();
        // The proxy port is read back from the property that setUp set.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", Integer.getInteger(HttpProxy.PORT_SETTING)));
        HttpURLConnection c = (HttpURLConnection) new URL(base + "echo?q=1").openConnection(proxy);
        // setDoOutput with a body makes HttpURLConnection send a POST, which the echo shows.
        c.setDoOutput(true);
        c.getOutputStream().write("hello".getBytes());
        assertEquals(200, c.getResponseCode());
        assertEquals("POST /echo?q=1 hello" + "x".repeat(100000), new String(c.getInputStream().readAllBytes()));
        // A port that was just freed has nothing listening, so the proxy answers 502.
        c = (HttpURLConnection) new URL("http://127.0.0.1:" + freePort() + "/").openConnection(proxy);
        assertEquals(502, c.getResponseCode());

        // Holding this port open makes the second activity's proxy fail to bind; it logs the
        // failure under UtilsHelper yet still exposes its proxy object as jHttpProxy.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(HttpProxy.PORT_SETTING, "" + taken.getLocalPort());
            ShadowLog.clear();
            Activity b = start();
            assertTrue(ShadowLog.getLogsForTag("UtilsHelper").get(0).msg.startsWith("start http proxy fail"));
            assertSame(b.quickGet(HttpProxy.class), core(b).getJavascriptInterface("jHttpProxy"));
        }
    }

    /**
     * Turns the items array in the download_list preferences into a name-to-state map in list
     * order, giving {} when nothing is stored.
     */
    private static String states(Context context) throws Exception {
        JSONArray items = new JSONArray(context.getSharedPreferences("download_list", Context.MODE_PRIVATE).getString("items", "[]"));
        Map<String, String> states = new LinkedHashMap<>();
        for (int i = 0; i < items.length(); i++) states.put(items.getJSONObject(i).getString("name"), items.getJSONObject(i).getString("state"));
        return states.toString();
    }

    private static void awaitStates(Context context, String expected) throws Exception {
        // Polls up to 250 times at 20 ms, about 5 seconds, because the downloads finish on other
        // threads.
        for (int i = 0; i < 250 && !states(context).equals(expected); i++) Thread.sleep(20);
        assertEquals(expected, states(context));
    }

    @Test public void pageDownloadsListedAndUnfinishedFetchedAgainAfterRestart() throws Exception {
        Activity a = start();
        for (String name : new String[] {"a.bin", "b.bin", "missing.bin", "slow.bin"}) {
            core(a).startDownload(base + name, base + "page.html", name, "application/octet-stream", 14);
        }
        // slow.bin stays downloading because the server holds its first request open.
        awaitStates(a, "{a.bin=finished, b.bin=finished, missing.bin=failed, slow.bin=downloading}");
        File dir = a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assertEquals("data of /a.bin", new String(Files.readAllBytes(new File(dir, "a.bin").toPath())));
        assertEquals("data of /b.bin", new String(Files.readAllBytes(new File(dir, "b.bin").toPath())));

        // A second activity reads the same preferences and fetches the unfinished slow.bin again,
        // but not the finished or failed items, as the hit counts below show.
        start();
        awaitStates(a, "{a.bin=finished, b.bin=finished, missing.bin=failed, slow.bin=finished}");
        assertEquals("data of /slow.bin", new String(Files.readAllBytes(new File(dir, "slow.bin").toPath())));
        // TreeMap sorts the paths so the string comes out in a fixed order.
        assertEquals("{/a.bin=1, /b.bin=1, /missing.bin=1, /slow.bin=2}", new java.util.TreeMap<>(hits).toString());
    }

    @Test public void germinationScriptOnlyOnASeedBuild() throws Exception {
        // The script is matched by its full text against everything the core evaluated.
        String script = new String(RuntimeEnvironment.getApplication().getAssets().open("germination.js").readAllBytes());
        Activity off = start();
        assertEquals(0, core(off).getWebContents().getEvaluatedScripts().stream().filter(script::equals).count());

        Context app = RuntimeEnvironment.getApplication();
        // Setting IsSeed in the package metadata makes the next activity run the script exactly
        // once.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putBoolean("IsSeed", true);
        Activity on = start();
        assertEquals(1, core(on).getWebContents().getEvaluatedScripts().stream().filter(script::equals).count());
    }
}
