/*
 * Boots a TvMainActivity subclass whose helpers are a BrowserHelperCustom followed by two
 * recording helpers. It then checks the helper lifecycle and module sharing, tab navigation,
 * screenshots, and the page-facing BrowserExtension with its custom-font and devtools downloads.
 * Every helper hook appends to the static calls list, so the callback order across helpers can be
 * asserted as a single string. Modules are fetched through the activity by helper name and class,
 * or through quickGet by class alone. Scripts evaluated in the page are read back from the current
 * content view's WebContents, which is how the tests see what the runtime sent to the page.
 */
package com.seldanix.h5runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.chromium.caster_receiver_apk.CustomApp.BrowserHelperCustom;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.SeldaNixContentViewProxy;
import org.chromium.content_public.browser.ContentBitmapCallback;
import org.chromium.content_shell.ShellManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class BrowserRuntimeTest {
    /**
     * Static so every helper instance records into one list; start clears it before each activity
     * is built.
     */
    static final List<String> calls = new ArrayList<>();

    /** Puts a module when the browser starts; reads the other helper's when it is ready. */
    static class RecordingHelper extends TvMainActivity.ModulesHelper {
        final String name;
        RecordingHelper(TvMainActivity a, String name) { super(a); this.name = name; }
        @Override public void onBrowserStarting() {
            calls.add(name + ".starting");
            // Only helper A puts a module; B reads it back in onBrowserReady.
            if (name.equals("A")) putModule(new StringBuilder("from A"));
        }
        @Override public void onBrowserReady() { calls.add(name + ".ready:" + getModule(StringBuilder.class)); }
        @Override public void onHomepageReady() { calls.add(name + ".homepage"); }
    }

    /**
     * Public and static so Robolectric can build and launch it.
     */
    public static class Activity extends TvMainActivity {
        @Override protected void doPreBrowserStart() { BrowserHelperCustom.loadEarly(that); }
        @Override protected void initialHelpers() {
            // Map entries make helpers reachable by name, and the ordered list sets callback
            // order: BrowserHelper, then A, then B.
            mModulesHelperMap.put("BrowserHelper", new BrowserHelperCustom(this));
            mModuleHelperListInOrder.add(getHelper("BrowserHelper"));
            for (String n : new String[] {"A", "B"}) {
                mModulesHelperMap.put(n, new RecordingHelper(this, n));
                mModuleHelperListInOrder.add(getHelper(n));
            }
        }
        /**
         * On each tab switch, the browser helper registers its URL-change listener under the new
         * tab's name.
         */
        @Override protected void onBrowserTabSwitchEvent(String name) {
            ((BrowserHelperCustom) mModulesHelperMap.get("BrowserHelper")).registerUrlChangeListener(name);
        }
    }

    private Activity activity;
    private HttpServer server;

    @Before public void start() {
        calls.clear();
        // Building the activity through setup and then idling lets every helper callback finish
        // before the test body runs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        idle();
    }

    @After public void stop() { if (server != null) server.stop(0); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private List<String> scripts() {
        // Reads from whichever content view is current, so after navigation it may be a different
        // core's list.
        return activity.quickGet(SeldaNixContentViewProxy.class).getContentViewCore().getWebContents().getEvaluatedScripts();
    }

    @Test public void helpersRunInOrderAndShareModules() {
        // Every helper starts before any is ready. B sees the module that A put, even though the
        // activity-level lookup for B below finds nothing.
        assertEquals("[A.starting, B.starting, A.ready:from A, B.ready:from A, A.homepage, B.homepage]", calls.toString());
        assertNotNull(activity.getModule("A", StringBuilder.class));
        assertNull(activity.getModule("B", StringBuilder.class));
        assertNotNull(activity.getModule("BrowserHelper", SeldaNixContentViewProxy.class));
        PageTabsManager tabs = activity.quickGet(PageTabsManager.class);
        // The home tab is active at first, and its URL is the homepage location.
        assertEquals(ShellManager.TAB_HOME, tabs.getActiveTabName());
        assertEquals(activity.quickGet(HomepageLocation.class).getLocation(), tabs.getActivePageTab().getUrl());
    }

    @Test public void navigationKeepsThePageForForwardAndGoesHome() {
        BrowserNavigationDelegate nav = activity.quickGet(BrowserNavigationDelegate.class);
        PageTabsManager tabs = activity.quickGet(PageTabsManager.class);
        assertFalse(nav.navCanGoBack());
        nav.navToNewTab("http://127.0.0.1/video/1.html");
        idle();
        assertFalse(nav.isCurrentHomePage());
        nav.navGoBack();
        idle();
        assertTrue(nav.isCurrentHomePage());
        // After going back, only one tab name is left, yet forward navigation is still offered
        // below.
        assertEquals(1, activity.quickGet(ShellManager.class).getTabNames().size());
        assertTrue(nav.navCanGoForward());
        nav.navGoForward();
        idle();
        assertEquals("http://127.0.0.1/video/1.html", nav.getCurrentUrl());
        // a tab root reached with history goes home
        activity.quickGet(SeldaNixContentViewProxy.class).getContentViewCore().getWebContents()
                .getNavigationController().loadUrl("http://127.0.0.1/");
        idle();
        assertEquals(ShellManager.TAB_HOME, tabs.getActiveTabName());

        // The single quote in the title is escaped with a backslash inside the single-quoted
        // script argument.
        nav.setWebTitle("It's");
        assertEquals("window.insertIntoWebHistory('It\\'s','" + nav.getCurrentUrl() + "')",
                scripts().get(scripts().size() - 1));

        nav.navToNewTab("http://127.0.0.1/video/2.html");
        idle();
        activity.quickGet(ShellManager.class).crashAllTabs();
        nav.setCurrentUrl("http://127.0.0.1/video/3.html"); // a URL change while no tab is active
        idle();
        assertTrue(nav.isCurrentHomePage());
        // With no active tab, the URL change falls back to home, and the last script sent is the
        // home nav config call.
        assertEquals("SystemJs.backToHomeNavConfig()", scripts().get(scripts().size() - 1));
    }

    @Test public void screenshotGivesBitmap() {
        final Bitmap[] got = {null};
        activity.getRuntimeProxy().takeScreenshot(new ContentBitmapCallback() {
            @Override public void onFinishGetBitmap(Bitmap bitmap, int response) { got[0] = bitmap; }
        });
        // The bitmap callback runs once the main looper is idled.
        idle();
        assertNotNull(got[0]);
    }

    @Test public void customFontsAndDevtoolsDownloads() throws Exception {
        // slow.ttf requests block on this latch, which keeps that configuration running until the
        // test releases it.
        final CountDownLatch release = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // All paths get the same four-byte body; only slow.ttf waits first.
            if (path.endsWith("slow.ttf")) try { release.await(); } catch (InterruptedException e) { }
            byte[] body = "data".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        BrowserExtension extension = activity.quickGet(BrowserExtension.class);
        SeldaNixContentViewProxy proxy = activity.quickGet(SeldaNixContentViewProxy.class);
        // page script reaches it by name
        assertEquals(extension, proxy.getContentViewCore().getJavascriptInterface("jBrowserExtension"));

        // An entry without url and family_names is rejected at once with -2, as the last script
        // shows.
        extension.configCustomFonts("[{\"name\":\"a.ttf\"}]", "cb");
        assertEquals("cb(-2, 'invalid_arguments')", scripts().get(scripts().size() - 1));
        String config = extension.getCustomFontsConfig();
        // A null config path disables the feature, giving -3; the saved path is put back straight
        // after.
        BrowserExtension.setCustomFontsConfig(null);
        extension.configCustomFonts("[{\"name\":\"a.ttf\",\"url\":\"" + base + "a.ttf\",\"family_names\":[\"A\"]}]", "cb");
        assertEquals("cb(-3, 'not_enabled')", scripts().get(scripts().size() - 1));
        BrowserExtension.setCustomFontsConfig(config);

        // A name with "../" is also rejected with -2, but the answer arrives later, so it is
        // polled for up to 2 s.
        extension.configCustomFonts("[{\"name\":\"../x.ttf\",\"url\":\"" + base + "x.ttf\",\"family_names\":[\"X\"]}]", "outside");
        for (int i = 0; i < 100 && !scripts().contains("outside(-2, 'invalid_arguments')"); i++) Thread.sleep(20);
        assertTrue(scripts().contains("outside(-2, 'invalid_arguments')"));
        Thread.sleep(200); // its worker clears the busy flag after answering
        extension.configCustomFonts("[{\"name\":\"slow.ttf\",\"url\":\"" + base + "slow.ttf\",\"family_names\":[\"S\"]}]", "slow");
        extension.configCustomFonts("[{\"name\":\"b.ttf\",\"url\":\"" + base + "b.ttf\",\"family_names\":[\"B\"]}]", "busy");
        // While slow.ttf is still downloading, a second request is answered at once with -4.
        assertEquals("busy(-4, 'is_configuring')", scripts().get(scripts().size() - 1));
        release.countDown();
        for (int i = 0; i < 250 && !scripts().contains("slow(0, 'successed')"); i++) Thread.sleep(20);
        assertTrue(scripts().contains("slow(0, 'successed')"));
        // The config path names an XML file listing each font file and its family name.
        String xml = new String(Files.readAllBytes(new File(config).toPath()));
        assertTrue(xml, xml.contains("<file>slow.ttf</file>") && xml.contains("<name>S</name>"));
        // Neither the config file, its folder nor the downloaded font may be writable by others.
        for (File f : new File[] {new File(config), new File(config).getParentFile(), new File(new File(config).getParent(), "slow.ttf")})
            assertFalse(f.toString(), Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OTHERS_WRITE));

        // the devtools host is pointed at this machine by the JVM's proxy setting
        System.setProperty("http.proxyHost", "127.0.0.1");
        try {
            // Port 1 is expected to fail; the test server's own port is expected to succeed.
            for (String port : new String[] {"1", "" + server.getAddress().getPort()}) {
                System.setProperty("http.proxyPort", port);
                extension.downloadDevtoolsResources();
                idle();
                // A toast starting with "Start" means the download is still running, so the loop
                // polls until it changes, for up to about 5 s.
                for (int i = 0; i < 250 && String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Start"); i++) {
                    Thread.sleep(20);
                    idle();
                }
                assertEquals((port.equals("1") ? "Failed" : "Success") + " to download devtools_resources_49_v1.pak",
                        ShadowToast.getTextOfLatestToast());
            }
        } finally {
            // The proxy properties are cleared even on failure so they do not affect later tests.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
