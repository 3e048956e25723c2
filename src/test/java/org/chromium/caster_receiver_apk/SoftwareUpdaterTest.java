/*
 * Serves files from a temporary folder through a local vendor cloud server, made the JVM's HTTP
 * proxy so requests to the configured URLs reach it. The tests check the APK updater and the home
 * page and startup image updates. Each test clears the dynamic-load preferences and the updater
 * instance map first, because both are static and outlive a single test. setUp writes the config,
 * a version info XML, the package and its description. apkUpdaterRules rewrites those files
 * between runs to steer the updater to each result, while cloudUpdatesReachTheNextStart checks
 * that a second activity start shows what the first fetched.
 */
package org.chromium.caster_receiver_apk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.seldanix.custom_dialog.R;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.process_utils.NetConnectionHelper;

import com.seldanix.h5runtime.HomepageLocation;
import com.seldanix.h5runtime.PageTabsManager;

import org.chromium.caster_receiver_apk.CustomApp.BrowserHelperCustom;
import org.chromium.caster_receiver_apk.CustomApp.SoftwareUpdaterHelperCustom;
import org.chromium.caster_receiver_apk.CustomApp.UiHelperCustom;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.ApkUpdater;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdater;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import vendorcloud.VendorCloud;

/** APK self update and the home page URL update against the vendor cloud stand-in, reached through the JVM's HTTP proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdaterTest {
    /**
     * PKG is the exact text written as the package file and compared after download.
     */
    static final String PKG = "apk-2", MD5 = "ca4acec377e0f70189849063a0e480dc"; // its MD5
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private VendorCloud cloud;
    private Context ctx;

    /**
     * Writes UTF-8 text under the temporary folder, creating parent folders; paths match those in
     * the config URLs.
     */
    void put(String path, String text) throws Exception {
        File f = new File(folder.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * The info lists one release package for market code 1000, found under basepath, dir and name
     * at apk/v2/app-2.apk; a wrong md5 ends the run with -8, as apkUpdaterRules shows.
     */
    void versionInfo(int vercode, String md5) throws Exception {
        put("apk/info.xml", "<root><basepath>/apk</basepath><packages><package marketcode=\"1000\" type=\"release\">"
                + "<dir>v2</dir><name>app-2.apk</name><md5>" + md5 + "</md5><desc>desc.txt</desc>"
                + "<vername>2.0.0</vername><vercode>" + vercode + "</vercode></package></packages></root>");
    }

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        DyLoadConstantsDup.getDyLoadInfoPrefs(ctx).edit().clear().commit(); // kept in a static
        Field updaters = AutoUpdater.class.getDeclaredField("mInstanceMap"); // so is each updater
        updaters.setAccessible(true);
        ((Map<?, ?>) updaters.get(null)).clear();
        NetConnectionHelper.init(ctx);
        // One config line per update kind; rewriting this file later changes what the updater
        // finds.
        put(VendorCloud.CONFIG, "apk-upgrade.release=http://downloads.example/apk/info.xml\n"
                + "homepage.release=http://downloads.example/home.html\n"
                + "startup-image.release=http://downloads.example/startup/image-2.png\n");
        put("startup/image-2.png", "image-2");
        versionInfo(2, MD5);
        put("apk/v2/app-2.apk", PKG);
        put("apk/v2/desc.txt", "Faster start\n");
        cloud = new VendorCloud(folder.getRoot(), 0);
        // Plain HTTP requests go through the proxy, so the host names in the URLs never need to
        // resolve; tearDown clears both properties.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(cloud.getPort()));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        cloud.stop();
    }

    /** Runs a check (or a recheck) and tells how it ended. */
    static String run(AutoUpdater updater, boolean recheck) throws Exception {
        // Capacity one: offer drops any second outcome rather than block the updater's thread.
        final BlockingQueue<String> end = new ArrayBlockingQueue<>(1);
        AutoUpdater.UpdateListener l = new AutoUpdater.UpdateListener() {
            public void onStatusChanged(AutoUpdater.UpdateStatus s) {}
            public void onProgressUpdated(double p) {}
            public void onFinished(AutoUpdater.UpdateStatus s) { end.offer(s.name()); }
            public void onFailed(int reason) { end.offer("Failed" + reason); }
        };
        if (recheck) assertTrue(updater.recheckToUpdateAsync(l));
        else updater.checkToUpdateAsync(false, l);
        // Waits at most 10 seconds; null means the run never ended.
        String status = end.poll(10, TimeUnit.SECONDS);
        Thread.sleep(200); // the run's thread reads its status once more after telling the listener
        return status;
    }

    public static class Activity extends TvMainActivity {
        @Override protected void doPreBrowserStart() {
            BrowserHelperCustom.loadEarly(that);
            UiHelperCustom.loadEarly(that);
        }
        @Override protected void initialHelpers() {
            mModulesHelperMap.put("BrowserHelper", new BrowserHelperCustom(this));
            mModulesHelperMap.put("UiHelper", new UiHelperCustom(this));
            mModulesHelperMap.put("SoftwareUpdaterHelper", new SoftwareUpdaterHelperCustom(this));
            for (String name : new String[] {"BrowserHelper", "UiHelper", "SoftwareUpdaterHelper"})
                mModuleHelperListInOrder.add(getHelper(name));
        }
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    @Test
    public void cloudUpdatesReachTheNextStart() throws Exception {
        // The instance whose failure reason the wait below reads.
        final ApkUpdater updater = AutoUpdater.getInstance(ApkUpdater.class);
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        // Not the first tab's URL: discovery, asked before the home tab opens, may answer first.
        final String shipped = ctx.getString(com.seldanix.h5runtime.resource.R.string.homepage_url);
        final HomepageLocation location = first.quickGet(HomepageLocation.class);
        // Waits until the home page differs from the shipped one, a startup image path is stored
        // and the first run has ended with -18, idling the main looper for at most 600 rounds of
        // 50 ms.
        waitFor(() -> !location.getLocation().equals(shipped) && !DyLoadConstantsDup.getStartupImagePath(ctx).isEmpty()
                && updater.getUpdateFailedReason() == -18);

        // The second activity is the next start: it opens the fetched home page, reads the stored
        // image and shows the update dialog.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("http://downloads.example/home.html", next.quickGet(PageTabsManager.class).getActivePageTab().getUrl());
        assertEquals("image-2", new String(Files.readAllBytes(new File(DyLoadConstantsDup.getStartupImagePath(ctx)).toPath())));
        final ViewGroup root = next.getRootLayout();
        waitFor(() -> root.findViewById(R.id.dialog_positiveButton) != null);
        assertEquals("New version 2.0.0", ((TextView) root.findViewById(R.id.title)).getText().toString());
        assertEquals("Faster start", ((TextView) root.findViewById(R.id.message)).getText().toString());
        // Accepting starts an install intent for the downloaded package file, and the dialog is
        // gone afterwards.
        root.findViewById(R.id.dialog_positiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(next).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(updater.getPackagePath(), install.getData().getPath());
        assertNull(root.findViewById(R.id.dialog_positiveButton));
    }

    @Test
    public void apkUpdaterRules() throws Exception {
        ApkUpdater updater = new ApkUpdater();
        updater.setBaseInfo(ctx, false);
        assertEquals("Failed-18", run(updater, false)); // the first run only records itself
        // With a wrong md5 the recheck fails with -8.
        versionInfo(2, "0123");
        assertEquals("Failed-8", run(updater, true));
        assertEquals("Failed-8", run(updater, false)); // refused after a failure: status replayed
        versionInfo(2, MD5);
        // The correct md5 lets the recheck download the package and read its name and description.
        assertEquals("STATUS_ReadyForUpdate", run(updater, true));
        assertEquals(PKG, new String(Files.readAllBytes(new File(updater.getPackagePath()).toPath())));
        assertEquals("Faster start", updater.getNewDescription());
        assertEquals("2.0.0", updater.getNewVersionName());

        versionInfo(1, MD5); // the app's own version code
        assertEquals("STATUS_Latest", run(updater, true));
        // With the config emptied the recheck fails with -17.
        put(VendorCloud.CONFIG, "");
        assertEquals("Failed-17", run(updater, true));
        versionInfo(2, MD5);
        put(VendorCloud.CONFIG, "apk-upgrade.release=http://downloads.example/apk/info.xml\n");
        // Info and config are restored but the package file is gone, and the run fails with -19.
        new File(folder.getRoot(), "apk/v2/app-2.apk").delete();
        assertEquals("Failed-19", run(updater, true));

        // With the app's MarketCode set to 1212 the only listed package, for 1000, no longer
        // applies, so the run ends STATUS_Latest though it lists vercode 2.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName())
                .applicationInfo.metaData.putInt("MarketCode", 1212);
        assertEquals("STATUS_Latest", run(updater, true));
    }
}
