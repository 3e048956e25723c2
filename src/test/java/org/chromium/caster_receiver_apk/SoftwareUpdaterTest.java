package org.chromium.caster_receiver_apk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;

import com.seldanix.h5runtime.HomepageLocation;
import com.seldanix.h5runtime.PageTabsManager;

import org.chromium.caster_receiver_apk.CustomApp.BrowserHelperCustom;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.ApkUpdater;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdater;
import org.chromium.caster_receiver_apk.SubModule.QHomePageUpdater;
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
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import vendorcloud.VendorCloud;

/** J12 and J13 against the vendor cloud stand-in, reached through the JVM's HTTP proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdaterTest {
    static final String PKG = "apk-2", MD5 = "ca4acec377e0f70189849063a0e480dc"; // its MD5
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private VendorCloud cloud;
    private Context ctx;

    void put(String path, String text) throws Exception {
        File f = new File(folder.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    void versionInfo(int vercode, String md5) throws Exception {
        put("apk/info.xml", "<root><basepath>/apk</basepath><packages><package marketcode=\"1000\" type=\"release\">"
                + "<dir>v2</dir><name>app-2.apk</name><md5>" + md5 + "</md5><desc>desc.txt</desc>"
                + "<vername>2.0.0</vername><vercode>" + vercode + "</vercode></package></packages></root>");
    }

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        DyLoadConstantsDup.getDyLoadInfoPrefs(ctx).edit().clear().commit(); // kept in a static
        put(VendorCloud.CONFIG, "apk-upgrade.release=http://downloads.example/apk/info.xml\n"
                + "homepage.release=http://downloads.example/home.html\n");
        versionInfo(2, MD5);
        put("apk/v2/app-2.apk", PKG);
        put("apk/v2/desc.txt", "Faster start\n");
        cloud = new VendorCloud(folder.getRoot(), 0);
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
        final BlockingQueue<String> end = new ArrayBlockingQueue<>(1);
        AutoUpdater.UpdateListener l = new AutoUpdater.UpdateListener() {
            public void onStatusChanged(AutoUpdater.UpdateStatus s) {}
            public void onProgressUpdated(double p) {}
            public void onFinished(AutoUpdater.UpdateStatus s) { end.offer(s.name()); }
            public void onFailed(int reason) { end.offer("Failed" + reason); }
        };
        if (recheck) assertTrue(updater.recheckToUpdateAsync(l));
        else updater.checkToUpdateAsync(false, l);
        return end.poll(10, TimeUnit.SECONDS);
    }

    public static class Activity extends TvMainActivity {
        @Override protected void doPreBrowserStart() { BrowserHelperCustom.loadEarly(that); }
        @Override protected void initialHelpers() {
            mModulesHelperMap.put("BrowserHelper", new BrowserHelperCustom(this));
            mModulesHelperMap.put("SoftwareUpdaterHelper", new SoftwareUpdaterHelper(this));
            mMoudleHelperListInOrder.add(getHelper("BrowserHelper"));
            mMoudleHelperListInOrder.add(getHelper("SoftwareUpdaterHelper"));
        }
    }

    @Test
    public void homePageFromTheCloudAtTheNextStart() throws Exception {
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        HomepageLocation location = first.quickGet(HomepageLocation.class);
        String shipped = location.getLocation();
        first.quickGet(QHomePageUpdater.class).updateFromWeb();
        for (int i = 0; i < 100 && location.getLocation().equals(shipped); i++) Thread.sleep(50);
        assertEquals(shipped, first.quickGet(PageTabsManager.class).getActivePageTab().getUrl());
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("http://downloads.example/home.html",
                next.quickGet(PageTabsManager.class).getActivePageTab().getUrl());
    }

    @Test
    public void apkUpdaterRules() throws Exception {
        ApkUpdater updater = new ApkUpdater();
        updater.setBaseInfo(ctx, false);
        assertEquals("Failed-18", run(updater, false)); // the first run only records itself
        versionInfo(2, "0123");
        assertEquals("Failed-8", run(updater, false));
        assertEquals("Failed-8", run(updater, false)); // refused after a failure: status replayed
        versionInfo(2, MD5);
        assertEquals("STATUS_ReadyForUpdate", run(updater, true));
        assertEquals(PKG, new String(Files.readAllBytes(new File(updater.getPackagePath()).toPath())));
        assertEquals("Faster start", updater.getNewDescription());
        assertEquals("2.0.0", updater.getNewVersionName());

        versionInfo(1, MD5); // the app's own version code
        assertEquals("STATUS_Latest", run(updater, true));
        put(VendorCloud.CONFIG, "");
        assertEquals("Failed-17", run(updater, true));
        versionInfo(2, MD5);
        put(VendorCloud.CONFIG, "apk-upgrade.release=http://downloads.example/apk/info.xml\n");
        new File(folder.getRoot(), "apk/v2/app-2.apk").delete();
        assertEquals("Failed-19", run(updater, true));

        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName())
                .applicationInfo.metaData.putInt("MarketCode", 1212);
        assertEquals("STATUS_Latest", run(updater, true));
    }
}
