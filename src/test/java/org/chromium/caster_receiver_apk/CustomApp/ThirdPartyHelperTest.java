/*
 * Serves pages from a local HTTP server on a free port, builds the activity with the browser and
 * third-party helpers, and calls the page's jMoreTvHelper interface as page script would. Replies
 * come back as scripts evaluated in the web contents, so each test notes the list's size and reads
 * the entries after it. Before initVideoParser a parse call answers at once with an error object.
 * After initVideoParser the parser fetches the page and replies later from another thread, which
 * await waits for. The last test checks how replies are matched to pending requests.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.SeldaNixContentViewProxy;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** MoreTvHelper driven as page script drives it, over the parser stand-in and pages on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyHelperTest {
    public static class Activity extends TvMainActivity {
        @Override protected void doPreBrowserStart() {
            BrowserHelperCustom.loadEarly(that);
            ThirdPartyHelperCustom.loadEarly(this);
        }
        @Override protected void initialHelpers() {
            mModulesHelperMap.put("BrowserHelper", new BrowserHelperCustom(this));
            mModuleHelperListInOrder.add(getHelper("BrowserHelper"));
            mModulesHelperMap.put("ThirdPartyHelper", new ThirdPartyHelperCustom(this));
            mModuleHelperListInOrder.add(getHelper("ThirdPartyHelper"));
        }
    }

    /**
     * The script sent for a failed request that gave no error callback of its own, as parseVideo
     * and parseVideoInfo do.
     */
    private static final String DEFAULT_ERROR = "iframe_page_cast_.contentWindow.playErrorCallback()";
    /**
     * Keeps the slow.html handler blocked until tearDown counts it down, so that request stays
     * pending for the whole test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Activity activity;

    /** video.html has two streams, plain.html none; slow.html waits for release; others are 404. */
    @Before public void setUp() throws Exception {
        // Port 0 picks a free port; base is built later from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/slow.html")) try { release.await(); } catch (InterruptedException e) { }
            String page = path.equals("/plain.html") ? "<p>no video</p>"
                    : "<video src=\"/v/main.m3u8\"></video><a href='" + base + "v/hd.m3u8?k=1'>HD</a>";
            byte[] body = page.getBytes();
            boolean found = !path.equals("/missing");
            // A length of -1 means no body, so the 404 for /missing sends headers only.
            ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) { if (found) out.write(body); }
        });
        // A thread pool lets other requests be answered while slow.html holds one thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Idling runs what setup posted to the main looper, so the helpers are in place before a
        // test counts scripts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        idle();
    }

    @After public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private List<String> scripts() {
        return activity.quickGet(SeldaNixContentViewProxy.class).getContentViewCore().getWebContents().getEvaluatedScripts();
    }

    private void call(String method, Object... args) {
        activity.quickGet(SeldaNixContentViewProxy.class).getContentViewCore().callJavascriptInterface("jMoreTvHelper", method, args);
    }

    /** The n-th script the page was told, once the parser's reply has come. */
    private String await(int n) throws InterruptedException {
        // Polls at most 500 times at 10 ms, about five seconds, idling the main looper between
        // sleeps; if n scripts never arrive, get throws IndexOutOfBoundsException.
        for (int i = 0; i < 500 && scripts().size() < n; i++) {
            Thread.sleep(10);
            idle();
        }
        return scripts().get(n - 1);
    }

    /** The single argument of callback(arg), as the page reads it. */
    private static Object arg(String script, String callback) throws Exception {
        // For onUrl("x") the text between "callback(" and the last ")" is parsed as one JSON
        // value, so a quoted string comes back as a String.
        assertTrue(script, script.startsWith(callback + "(") && script.endsWith(")"));
        return new JSONTokener(script.substring(callback.length() + 1, script.length() - 1)).nextValue();
    }

    @Test public void parsesForThePageOnceInitialised() throws Exception {
        assertNotNull(activity.quickGet(WuKongHelper.class));
        int n = scripts().size();
        call("parseVideo", base + "video.html", false, "cb");
        // Before initVideoParser the answer is synchronous: the count has already risen by one.
        assertEquals(n + 1, scripts().size());
        // The error arrives as a JSON string that holds an object, hence the second parse.
        JSONObject error = new JSONObject((String) arg(scripts().get(n), "cb"));
        assertEquals(false, error.getBoolean("status"));
        assertEquals(-1, error.getInt("res"));
        assertEquals(base + "video.html", error.getString("htmlUrl"));

        call("initVideoParser");
        call("parseVideo", base + "video.html", false, "onUrl");
        // The preferred stream is the video tag's src, resolved against the page URL.
        assertEquals(base + "v/main.m3u8", arg(await(n + 2), "onUrl"));
        call("parseVideoInfo", base + "video.html", true, "onInfo");
        JSONObject info = new JSONObject((String) arg(await(n + 3), "onInfo"));
        assertEquals(base + "v/main.m3u8", info.getString("preferredUrl"));
        // Index 1 is the absolute link with its query kept.
        assertEquals(base + "v/hd.m3u8?k=1", info.getJSONArray("urls").getString(1));
    }

    @Test public void pageWithoutStreamCallsTheErrorCallback() throws Exception {
        call("initVideoParser");
        int n = scripts().size();
        call("parseVideo2", base + "plain.html", false, "ok", "bad");
        assertEquals("bad()", await(n + 1));
        call("parseVideoInfo", base + "plain.html", false, "ok");
        assertEquals(DEFAULT_ERROR, await(n + 2));
    }

    @Test public void pendingRequestsAreMatchedByUrlAndAReplyWithoutPageUrlAnswersTheOldest() throws Exception {
        call("initVideoParser");
        int n = scripts().size();
        call("parseVideo", base + "slow.html", false, "onSlow");
        call("parseVideoInfo2", base + "video.html", false, "onInfo", "onInfoError");
        // slow.html never answers, yet the video.html reply is the first script and goes to
        // onInfo: replies are matched to requests by page URL.
        assertTrue(arg(await(n + 1), "onInfo").toString().contains("preferredUrl"));
        // no page could be read, so the reply names none: the oldest request takes it
        call("parseVideo2", base + "missing", false, "ok", "bad");
        // DEFAULT_ERROR rather than bad() shows the reply went to the older slow.html request,
        // which has no error callback.
        assertEquals(DEFAULT_ERROR, await(n + 2));
    }
}
