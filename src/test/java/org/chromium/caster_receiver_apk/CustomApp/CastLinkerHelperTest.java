/*
 * Runs a real CastLinkerService on a loopback socket, points the activity at it through the
 * castlinker.port system property, and plays the phone side with plain sockets that open by
 * declaring themselves senders of a named pair. The helpers, in order, are the browser helper, an
 * inline helper that puts an HttpServerHelper module, and CastLinkerHelperCustom. Each test sends
 * newline-ended messages, then waits with the looper-driving await for the outcome. That outcome
 * can be scripts in the page, input events on the content view core, or replies read from the
 * phone socket.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.seldanix.base.HttpServerHelper;
import cn.seldanix.process_utils.SystemInfo;

import com.seldanix.castlinker.CastLinkerService;
import com.seldanix.h5runtime.BrowserNavigationDelegate;
import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.SeldaNixContentViewProxy;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The receivers and the remote control, driven by a phone through the CastLinker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CastLinkerHelperTest {
    public static class Activity extends TvMainActivity {
        @Override protected void doPreBrowserStart() { BrowserHelperCustom.loadEarly(that); }
        @Override protected void initialHelpers() {
            mModulesHelperMap.put("BrowserHelper", new BrowserHelperCustom(this));
            mModuleHelperListInOrder.add(getHelper("BrowserHelper"));
            mModulesHelperMap.put("UtilsHelper", new ModulesHelper(this) {
                @Override public void onBrowserStarting() { putModule(new HttpServerHelper()); } // as UtilsHelper does
            });
            mModuleHelperListInOrder.add(getHelper("UtilsHelper"));
            // Added last, after the helper that puts the HttpServerHelper module.
            mModulesHelperMap.put("CastLinkerHelper", new CastLinkerHelperCustom(this));
            mModuleHelperListInOrder.add(getHelper("CastLinkerHelper"));
        }
    }

    /** The phone side: a sender of one socket pair. */
    class Phone {
        final Socket socket;
        final BufferedReader in;
        Phone(String pair_id) throws IOException {
            socket = new Socket("127.0.0.1", service_port);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // The first line names this socket as the sender for pair_id.
            send("sender " + pair_id);
        }
        void send(String... lines) throws IOException {
            // Each line is UTF-8 with a trailing newline, written straight to the socket stream.
            for (String line : lines) socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
        /**
         * The IOException is wrapped so ready can serve as a BooleanSupplier.
         */
        boolean ready() { try { return in.ready(); } catch (IOException e) { throw new UncheckedIOException(e); } }
        /**
         * Waiting for data first means a missing reply fails through await's timeout instead of
         * blocking in readLine.
         */
        String read() throws IOException { await(this::ready); return in.readLine(); }
    }

    private CastLinkerService service;
    private int service_port;
    private Activity activity;

    @Before public void start() throws IOException {
        // Port 0 picks a free port; 50 is the backlog.
        ServerSocket server_socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        service_port = server_socket.getLocalPort();
        service = new CastLinkerService(server_socket);
        service.start();
        // Set before the activity is built so the cast helper uses this service's port.
        System.setProperty("castlinker.port", "" + service_port);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        idle();
    }

    @After public void stop() throws IOException {
        System.clearProperty("castlinker.port");
        service.close();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void await(BooleanSupplier done) {
        // Up to 500 rounds of about 10 ms, idling the main looper each round so work queued there
        // can run.
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out");
    }

    private ContentViewCore core() { return activity.quickGet(SeldaNixContentViewProxy.class).getContentViewCore(); }

    private List<String> scriptsAfter(int from, int count) {
        List<String> scripts = core().getWebContents().getEvaluatedScripts();
        await(() -> scripts.size() >= from + count);
        // Returns everything from index from onward, so extra scripts make the equality checks
        // fail.
        return scripts.subList(from, scripts.size());
    }

    @Test public void castMessagesReachThePage() throws IOException {
        // The count is taken before the phone connects, so only scripts caused by this test are
        // compared.
        int from = core().getWebContents().getEvaluatedScripts().size();
        // The "not json" line yields no script. The cmd 1 JSON is embedded whole in single quotes,
        // with its quote escaped as \' and each backslash doubled.
        new Phone("RVC_").send("{\"cmd\":1,\"url\":\"it's \\\\ x\"}", "not json", "{\"cmd\":2}");
        assertEquals(asList("parseAndPlayCastedVideo('{\"cmd\":1,\"url\":\"it\\'s \\\\\\\\ x\"}');", "stopCastedVideo();"),
                scriptsAfter(from, 2));

        from += 2;
        // The six commands on this pair map, in order, to image, video and audio show or hide
        // calls, with URL arguments escaped the same way.
        new Phone("L_R_").send("{\"cmd\":1,\"url\":\"a'b\"}", "{\"cmd\":2,\"url\":\"v\"}", "{\"cmd\":3}",
                "{\"cmd\":4}", "{\"cmd\":5,\"url\":\"c\\\\d\"}", "{\"cmd\":6}");
        assertEquals(asList("receiveAndDisplayRemoteImage('a\\'b');", "receiveAndDisplayRemoteVideo('v');",
                "hideRemoteImage();", "hideRemoteVideo();", "receiveAndDisplayRemoteAudio('c\\\\d');",
                "hideRemoteAudio();"), scriptsAfter(from, 6));
    }

    @Test public void screenshotIsServedAtTheUrlSentToThePhone() throws IOException {
        // ScreenshotReceiverPin writes /sdcard/screenshot.png: the run makes /sdcard
        File shot = new File("/sdcard/screenshot.png");
        shot.getParentFile().mkdirs();
        // Deleting any earlier file makes the byte comparison below read the newly written shot.
        shot.delete();
        Phone phone = new Phone("SSPn");
        phone.send("please startScreenshot", "startScreenshot now");
        // The URL is expected to use the device IP and port 9820.
        String url = "http://" + SystemInfo.getIPAddress(true) + ":9820/sdcard/screenshot.png";
        // The reply is JSON with each slash escaped as \/.
        assertEquals("{\"url\":\"" + url.replace("/", "\\/") + "\"}", phone.read());
        // About 300 ms lets any unwanted second reply arrive before checking that none came.
        for (int i = 0; i < 30; i++) { idle(); try { Thread.sleep(10); } catch (InterruptedException e) { } }
        assertFalse("only the message starting with startScreenshot is answered", phone.ready());

        byte[] written = Files.readAllBytes(shot.toPath());
        assertTrue(written.length > 0);
        // NO_PROXY keeps JVM proxy settings from routing this request elsewhere.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        try (InputStream body = connection.getInputStream()) {
            assertArrayEquals(written, body.readAllBytes());
        }
        connection = (HttpURLConnection) new URL(url + ".none").openConnection(Proxy.NO_PROXY);
        // A path with no file gets 404.
        assertEquals(404, connection.getResponseCode());
    }

    @Test public void phoneDrivesTheCoreAndItsIme() throws IOException {
        SeldaNixTvBridgeClient bridge = activity.getModule("CastLinkerHelper", SeldaNixTvBridgeClient.class);
        Phone phone = new Phone("TVBC");
        phone.send("{\"cmd\":1}");
        // The cmd 1 message is what marks the phone as connected on the bridge.
        await(bridge::isPhoneConnected);
        phone.send("{\"cmd\":4,\"x\":1,\"y\":2,\"dx\":3,\"dy\":4}", "{\"cmd\":8,\"x\":5,\"y\":6,\"factor\":2}",
                "{\"cmd\":6,\"start_x\":7,\"start_y\":8,\"velocity_x\":90,\"velocity_y\":100}",
                "{\"cmd\":3,\"target_x\":11,\"target_y\":12,\"dx\":0,\"dy\":0}");
        ContentViewCore home = core();
        // The four gestures give eight events: scroll gives two, pinch two, fling three, and the
        // move one. Scroll start deltas are negated, so dx 3 and dy 4 become -3.0 and -4.0.
        await(() -> home.getInputEvents().size() == 8);
        // event times are the TV's clock
        assertEquals(asList("beginScroll 1.0 2.0 -3.0 -4.0 false", "scrollBy 1.0 2.0 3.0 4.0", "beginPinch 5 6",
                "pinchBy 5 6 2.0", "cancelFling", "beginScroll 7.0 8.0 90.0 100.0 true", "startFling 7 8 90 100 true",
                "sendMouseMoveEvent 11 12"),
                home.getInputEvents().stream().map(e -> e.replaceFirst(" \\d+", "")).collect(Collectors.toList()));

        home.focusEditable("ab");
        // Focusing an editable tells the phone to open its IME, sending the field's text.
        assertEquals("{\"cmd\":12,\"text\":\"ab\"}", phone.read());
        assertTrue(bridge.isRemoteImeWorking());
        phone.send("{\"cmd\":10,\"ime_text\":\"XY\",\"start_index\":1,\"to_del_cnt\":1}");
        // Deleting one character at index 1 of "ab" and inserting "XY" there gives "aXY".
        await(() -> home.getImeAdapterForTest().getInputConnectionForTest().getText().equals("aXY"));
        home.blurEditable();
        // Blurring tells the phone to close its IME and turns remote IME off.
        assertEquals("{\"cmd\":13}", phone.read());
        assertFalse(bridge.isRemoteImeWorking());

        // a new core gets its own gesture receiver
        activity.quickGet(BrowserNavigationDelegate.class).navToNewTab("http://127.0.0.1/video.html");
        idle();
        // Navigating to a new tab replaces the current content view core.
        assertNotSame(home, core());
        phone.send("{\"cmd\":7}", "{\"cmd\":2}");
        await(() -> !bridge.isPhoneConnected());
        assertEquals(1, core().getInputEvents().size());
        // After the disconnect, the new core has a single event and the old core keeps its eight.
        assertEquals(8, home.getInputEvents().size());

        // with the phone gone, the IME stays the TV's own
        core().focusEditable("c");
        idle();
        // About 300 ms lets any IME message arrive, and none should come after the phone has gone.
        try { Thread.sleep(300); } catch (InterruptedException e) { throw new RuntimeException(e); }
        assertFalse(phone.ready());
        assertFalse(bridge.isRemoteImeWorking());
    }
}
