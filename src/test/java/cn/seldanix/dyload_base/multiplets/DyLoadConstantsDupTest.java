/*
 * Exercises the dynamic-load helpers through Robolectric's application context: stored props and
 * version names, the launcher upgrade check, reset, the startup image lookup, plugin activity
 * launches, the fatal dialog and the crash dump writer. Each test starts from the prefs file that
 * setUp clears, so values saved by one test do not reach the next. The plugin test polls the main
 * looper until both launches have been handled. The crash test installs the reporter's
 * uncaught-exception handler and puts the previous handler back before going on.
 */
package cn.seldanix.dyload_base.multiplets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.ryg.dynamicload.internal.DLIntent;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The dyload helpers and the crash reporter. */
@RunWith(RobolectricTestRunner.class)
public class DyLoadConstantsDupTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // commit writes synchronously, unlike apply, so the first step of every test already sees
        // an empty file.
        DyLoadConstantsDup.getDyLoadInfoPrefs(ctx).edit().clear().commit(); // kept in a static
    }

    @Test
    public void propsVersionsResetAndStartupImage() {
        DyLoadConstantsDup.setDyLoadProp(ctx, "some_prop", "v1");
        assertEquals("v1", DyLoadConstantsDup.getDyLoadProp(ctx, "some_prop"));
        // versionName 1.0.0, MarketCode 1000, SvnRevision 1
        assertEquals("1.0.1000.1", DyLoadConstantsDup.getSeldaNixLauncherVerName(ctx));
        // The launcher version of 1 is what the saved core vercode is compared against in the
        // upgrade checks below.
        assertEquals(1, DyLoadConstantsDup.getLauncherVersion(ctx));

        // With nothing saved, the launcher counts as upgraded.
        assertTrue(DyLoadConstantsDup.checkLauncherUpgraded(ctx));
        DyLoadConstantsDup.setSeldaNixCoreVersion(ctx, "1");
        assertTrue(DyLoadConstantsDup.checkLauncherUpgraded(ctx)); // saved vercode 0 < 1
        // Once the saved vercode equals the launcher version of 1, the check turns false.
        DyLoadConstantsDup.setSeldaNixCoreVerCode(ctx, "1");
        assertFalse(DyLoadConstantsDup.checkLauncherUpgraded(ctx));

        // Reset drops the saved vercode but keeps the core version, and the core version name then
        // falls back to the launcher's name.
        DyLoadConstantsDup.resetDyLoadInfo(ctx);
        assertNull(DyLoadConstantsDup.getSeldaNixCoreVerCode(ctx));
        assertEquals("1", DyLoadConstantsDup.getSeldaNixCoreVersion(ctx));
        assertEquals("1.0.1000.1", DyLoadConstantsDup.getSeldaNixCoreVerName(ctx));
        assertEquals("2.3.7.9", DyLoadConstantsDup.addSuffixToVerName("2.3.4", 7, "9"));
        assertEquals("abc", DyLoadConstantsDup.addSuffixToVerName("abc", 7, "9"));

        // With neither image key set, the path is empty rather than null.
        assertEquals("", DyLoadConstantsDup.getStartupImagePath(ctx));
        DyLoadConstantsDup.setDyLoadProp(ctx, DyLoadConstantsDup.DYLOAD_RES_STARTUP_IMAGE_KEY_DEFPATH, "/def.png");
        assertEquals("/def.png", DyLoadConstantsDup.getStartupImagePath(ctx));
        // The main path key wins over the default path once both are set.
        DyLoadConstantsDup.setDyLoadProp(ctx, DyLoadConstantsDup.DYLOAD_RES_STARTUP_IMAGE_KEY_PATH, "/new.png");
        assertEquals("/new.png", DyLoadConstantsDup.getStartupImagePath(ctx));
    }

    @Test
    public void startDyloadActivityStartsLoadedPluginOnly() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A real, empty file in the cache dir gives the first intent an existing path; the second
        // adds ".missing" so it points at nothing.
        File apk = File.createTempFile("plugin", ".apk", ctx.getCacheDir());
        DyLoadConstantsDup.startDyloadActivity(activity, new DLIntent(apk.getPath(), "a.b.PluginActivity"));
        DyLoadConstantsDup.startDyloadActivity(activity, new DLIntent(apk.getPath() + ".missing", "a.b.Other"));

        long end = System.currentTimeMillis() + 5000;
        // Both conditions are needed: the started activity shows that the good plugin launched,
        // and a DLPluginManager log shows that the bad one was handled.
        while (shadowOf(activity).peekNextStartedActivity() == null || ShadowLog.getLogsForTag("DLPluginManager").isEmpty()) {
            assertTrue("plugin activity not started", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("a.b.PluginActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity consumes the entry, so a second null shows that the missing apk
        // started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag(DyLoadConstantsDup.TAG).stream()
                .anyMatch(l -> l.msg.startsWith("DLPluginManager loadApk failed")));
    }

    @Test
    public void fatalDialogShowsOneButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DyLoadConstantsDup.showFatalDialog(activity, "Core failed", "Exit");
        // The dialog is shown through the main looper, so it is idled before being inspected.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Core failed", shadowOf(dialog).getMessage().toString());
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Only the positive button is offered; the negative button exists but is GONE.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void crashDumpHasAllSections() throws Exception {
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        try {
            assertTrue(BreakpadDup.enableCrashReporter(ctx, BreakpadDup.Type.seldanix_core));
            // A name beginning with the reporter's class name plus "$" means the handler is one of
            // its nested or anonymous classes.
            assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName()
                    .startsWith(BreakpadDup.class.getName() + "$"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(prev);
        }
        File dir = new File(DyLoadConstantsDup.getBreakpadCrashDumpsDir(ctx));
        assertEquals("1.0.0", DyLoadConstantsDup.getSeldaNixCoreVerName(ctx));

        // Calling processException directly writes a dump without killing the test thread.
        BreakpadDup.processException(Thread.currentThread(), new IllegalStateException("boom"));
        File[] dumps = dir.listFiles();
        assertEquals(1, dumps.length);
        // The expected name is the core version name, the type, any text, then "crashdump" and
        // lowercase hex before ".dmp".
        assertTrue(dumps[0].getName(), dumps[0].getName().matches("1\\.0\\.0-seldanix_core-.*-crashdump-[0-9a-f]+\\.dmp"));
        JSONArray dump = new JSONArray(new String(Files.readAllBytes(dumps[0].toPath()), "UTF-8"));
        String[] sections = {"SystemInfo", "Launcher", "DyLoadBooter", "LogicModule", "Details"};
        // Index i must hold sections[i], so the order of the five sections is checked as well as
        // their presence.
        for (int i = 0; i < sections.length; i++) {
            assertTrue(sections[i], dump.getJSONObject(i).has(sections[i]));
        }
        // MarketCode 1000 is the same figure that appears in the launcher version name 1.0.1000.1.
        assertEquals(1000, dump.getJSONObject(1).getJSONObject("Launcher").getInt("MarketCode"));
        JSONObject details = dump.getJSONObject(4).getJSONObject("Details");
        assertTrue(details.getString("CallStack").contains("IllegalStateException: boom"));
        assertTrue(details.has("LogCat"));
    }
}
