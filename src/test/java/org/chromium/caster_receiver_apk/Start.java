package org.chromium.caster_receiver_apk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.seldanix.castlinker.CastLinkerService;

import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.shadows.ShadowLog;

import vendorcloud.VendorCloud;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs the activity named by -Dactivity under Robolectric, keeps its main looper
 * going until standard input closes, and writes a PNG of the window to each path read there.
 * When input ends the activity is paused, stopped and destroyed, as when a user leaves it.
 * The CastLinker service and the vendor cloud stand-ins are started first on this machine, the
 * cloud's hosts pointed at it, and each script the page is told is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final String EOF = "\u0000";

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("castlinker.host", "127.0.0.1");
        int port = Integer.getInteger("castlinker.port", 9830);
        try {
            new CastLinkerService(new ServerSocket(port, 50, InetAddress.getByName(host))).start();
            System.out.println("CastLinker service on " + host + ":" + port);
        } catch (IOException e) {
            System.out.println("CastLinker service not started here (" + e.getMessage() + ")");
        }
        File cloud_dir = new File(System.getProperty("cloud.dir", "target/cloud"));
        cloud_dir.mkdirs();
        new File(cloud_dir, VendorCloud.CONFIG).createNewFile();
        VendorCloud cloud = new VendorCloud(cloud_dir, Integer.getInteger("cloud.port", 0));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + cloud.getPort());
        System.setProperty("userlog.url", "http://127.0.0.1:" + cloud.getPort() + "/userlog");
        System.out.println("vendor cloud on 127.0.0.1:" + cloud.getPort() + " serving " + cloud_dir);

        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                if (line.contains("/WebContents: ")) super.println(line);
            }
        };
        Class<? extends Activity> c = Class.forName(System.getProperty("activity")).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(c).setup();
        Activity activity = controller.get();
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();
        for (;;) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (EOF.equals(line)) break;
            if (line != null && !line.isEmpty()) {
                View root = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(line)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("wrote " + line);
            }
        }
        // input ended: the user leaves the app, and what it sends on leaving gets out
        controller.pause().stop().destroy();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
