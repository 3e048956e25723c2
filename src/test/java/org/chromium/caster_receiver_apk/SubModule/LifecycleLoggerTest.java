/*
 * Builds the activity with the custom base helper and the browser helper, and captures each user
 * log the app posts to a local HTTP server named by the userlog.url property. The tests move the
 * main looper's clock to check timing. A start log is sent once the network is up. An end log
 * follows 30 seconds after a pause, even if the activity resumes in between. Duration reports come
 * every 1200 seconds, and stop sends the remainder at once. The last test crashes a thread and
 * checks the dump file written for it.
 */
package org.chromium.caster_receiver_apk.SubModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;

import com.sun.net.httpserver.HttpServer;

import org.chromium.caster_receiver_apk.CustomApp.BaseHelperCustom;
import org.chromium.caster_receiver_apk.CustomApp.BrowserHelperCustom;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.userlog.UserLog;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Lifecycle user logs and the start of the crash reporter, on the base activity after BaseHelperCustom.loadEarly. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleLoggerTest {
    public static class Activity extends TvMainActivity {
        /**
         * The custom base helper takes the base helper's key, so the activity uses it.
         */
        @Override protected void initBaseHelper() { mModulesHelperMap.put("BaseHelper", new BaseHelperCustom(this)); }
        @Override protected void doPreBrowserStart() {
            BaseHelperCustom.loadEarly(that);
            BrowserHelperCustom.loadEarly(that);
        }
        @Override protected void initialHelpers() {
            mModulesHelperMap.put("BrowserHelper", new BrowserHelperCustom(this));
            mModuleHelperListInOrder.add(getHelper("BrowserHelper"));
        }
    }

    private final LinkedBlockingQueue<String> posted = new LinkedBlockingQueue<>();
    /**
     * Captured when the test object is built, so tearDown can restore the default handler in place
     * before the test.
     */
    private final Thread.UncaughtExceptionHandler prevHandler = Thread.getDefaultUncaughtExceptionHandler();
    private Context ctx;
    private HttpServer server;

    @Before public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        DyLoadConstantsDup.getDyLoadInfoPrefs(ctx).edit().clear().commit();
        Field instance = LifecycleLogger.class.getDeclaredField("sInstance"); // one per process
        instance.setAccessible(true);
        // Clearing the per-process instance lets this test's activity create a new logger.
        instance.set(null, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records method, URI and body on one line, such as a POST to /userlog with a JSON
            // body, for assertLog to parse.
            posted.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            // Length -1 sends a 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("userlog.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/userlog");
    }

    @After public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(prevHandler);
        System.clearProperty("userlog.url");
        server.stop(0);
    }

    /**
     * Advances the main looper's clock, running tasks due in that span, so timers fire without
     * real waiting.
     */
    private static void idleFor(long seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    private void setNetwork(boolean up) {
        // A null active network reads as offline.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /** The next posted record, checked to be the given log with the given seconds. */
    private void assertLog(int id, double seconds) throws Exception {
        String request = posted.poll(5, TimeUnit.SECONDS);
        assertNotNull("no user log posted", request);
        assertTrue(request, request.startsWith("POST /userlog {"));
        // The JSON body starts at the first brace.
        JSONObject log = new JSONObject(request.substring(request.indexOf('{')));
        assertEquals(id, log.getInt("log_id"));
        // The duration may differ by 0.1 seconds either way.
        assertEquals(seconds, log.getDouble("duration"), 0.1);
        assertEquals("1.0.0", log.getString("apk_version"));
        assertEquals("tv", log.getString("content_id"));
        assertEquals("tv", log.getString("main_content_id"));
    }

    private void assertNothingPosted() throws Exception {
        // 300 ms without a request counts as nothing posted.
        assertNull(posted.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test public void startLogOnceAfterNetworkConnects() throws Exception {
        setNetwork(false);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Offline, neither create nor a pause and resume posts a log.
        assertNothingPosted();

        setNetwork(true);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The connectivity broadcast brings the start log with duration 0, and the next check
        // shows it is not repeated.
        assertLog(UserLog.USER_ACTION_TV_SERVICE_CLIENT_START, 0);
        assertNothingPosted();
    }

    @Test public void pauseSendsEndLogAfter30sEvenAcrossAResume() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertLog(UserLog.USER_ACTION_TV_SERVICE_CLIENT_START, 0);
        idleFor(100);
        controller.pause();
        idleFor(10);
        controller.resume();
        idleFor(19);
        assertNothingPosted();
        idleFor(1);
        // Pause at 100 s, resume at 110, nothing at 129, then at 130, 30 s after the pause, the
        // end log reports the 100 s before the pause: the resume did not cancel it.
        assertLog(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END, 100);

        idleFor(30);
        controller.pause();
        idleFor(30);
        // Resumed at 110 and paused at 160, so 30 s later the end log reports 160 minus 110, 50 s.
        assertLog(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END, 50);
    }

    @Test public void durationReportEvery20MinutesAndStopSendsTheRest() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertLog(UserLog.USER_ACTION_TV_SERVICE_CLIENT_START, 0);
        idleFor(1200);
        assertLog(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END, 1200);
        idleFor(1200);
        // Each report restarts the count, so the second is 1200 again, not 2400.
        assertLog(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END, 1200);

        idleFor(300);
        controller.pause().stop();
        // Stop sends the 300 s since the last report at once, and the 30 s check shows nothing
        // follows.
        assertLog(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END, 300);
        idleFor(30);
        assertNothingPosted();
    }

    @Test public void uncaughtExceptionWritesCrashDump() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        // The reporter ends the process after the dump: here the exit is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            // Any System.exit becomes a SecurityException, and the empty checkPermission allows
            // setting and removing this manager.
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); });
            crashing.start();
            crashing.join();
        } finally {
            // Removed in finally so later code can exit as usual.
            System.setSecurityManager(null);
        }
        File[] dumps = new File(DyLoadConstantsDup.getBreakpadCrashDumpsDir(ctx)).listFiles();
        assertEquals(1, dumps.length);
        // The one dump's name starts with version 1.0.0 and ends in .dmp; its text holds the
        // exception's class and message.
        assertTrue(dumps[0].getName(), dumps[0].getName().matches("1\\.0\\.0-seldanix_core-.*\\.dmp"));
        assertTrue(new String(Files.readAllBytes(dumps[0].toPath()), "UTF-8").contains("IllegalStateException: boom"));
    }
}
