/*
 * Checks the process utilities against Robolectric shadows: the screen-measurement ready callback,
 * a UUID built from the brand and MAC, where the IP address comes from, memory figures from
 * ActivityManager, and the helper that runs code when the network connects. The screen and network
 * tests run the main looper themselves. Network changes are made by setting the shadowed
 * ConnectivityManager's active network and then broadcasting CONNECTIVITY_ACTION.
 */
package cn.seldanix.process_utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.widget.FrameLayout;

import java.math.BigInteger;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** System info, and the network state the UI and logs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void readyCallbackRunsOnceMeasured() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layer = new FrameLayout(activity);
        activity.setContentView(layer);
        SystemInfo.measureScreen(activity, layer);
        int[] runs = {0};
        // The callback is registered before layout has run, so it must not fire yet.
        SystemInfo.setScreenInfoReadyCallback(() -> runs[0]++);
        assertEquals(0, runs[0]);

        // 100 ms of looper time lets the layout pass measure the layer and fire the callback once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, runs[0]);
        assertTrue(SystemInfo.getScreenInfo().isReady);
        assertEquals(layer.getWidth(), SystemInfo.getScreenInfo().ScreenWidth);
        SystemInfo.setScreenInfoReadyCallback(() -> runs[0]++); // measured: runs at once
        assertEquals(2, runs[0]);
        layer.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A later layout pass does not run the registered callbacks again.
        assertEquals(2, runs[0]);
    }

    @Test
    public void uuidIsMd5OfBrandAndMac() throws Exception {
        // The expected value is rebuilt here: MD5 of brand plus MAC as UTF-8, printed as 32
        // zero-padded lowercase hex digits.
        byte[] md5 = MessageDigest.getInstance("MD5")
                .digest((Build.BRAND + SystemInfo.getMacAddress(ctx)).getBytes("UTF-8"));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), SystemInfo.getUUID(ctx));
        assertEquals(SystemInfo.getUUID(ctx), SystemInfo.getUUID(ctx));
        // Each byte becomes two lowercase hex digits: -1 gives ff, 10 gives 0a and 0 gives 00.
        assertEquals("ff0a00", SystemInfo.byte2hex(new byte[] {-1, 10, 0}));
    }

    @Test
    public void ipAddressComesFromWlanOrEthOnly() throws Exception {
        Set<String> allowed = new HashSet<>(Collections.singleton("0.0.0.0"));
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (intf.getName().matches("(wlan|eth).*")) {
                // Addresses are upper-cased before they are compared with the result.
                Collections.list(intf.getInetAddresses()).forEach(a -> allowed.add(a.getHostAddress().toUpperCase()));
            }
        }
        String ip = SystemInfo.getIPAddress(true);
        assertTrue(ip, allowed.contains(ip));
    }

    @Test
    public void memoryFromActivityManager() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 3 GiB total and 1 GiB available, in bytes.
        mi.totalMem = 3L << 30;
        mi.availMem = 1L << 30;
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        assertEquals(3L << 30, SystemInfo.getTotalMemory(ctx));
        // The first call's result is dropped; the asserted string comes from a second call with
        // the same figures, which shows Inc as 0.0.
        SystemInfo.getMemoryInfo(ctx);
        // Bytes divided by 1024: 3 << 30 gives 3145728 and 1 << 30 gives 1048576.
        assertEquals("MemInfo(KB): Total:3145728.0   Free:1048576.0   Inc:0.0", SystemInfo.getMemoryInfo(ctx));
    }

    private void setNetwork(boolean up) {
        // A Wi-Fi network that is available, in the CONNECTED or DISCONNECTED state.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                        up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // The broadcast tells receivers about the change, and the idle delivers it.
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void waitingCallRunsOnceWhenNetworkConnects() {
        // The network is down before init, so the waiting call cannot run at once.
        setNetwork(false);
        NetConnectionHelper.init(ctx);
        int[] runs = {0, 0};
        NetConnectionHelper.registerNetStatusListener(() -> runs[0]++);
        NetConnectionHelper.callWhenNetworkConnected(() -> runs[1]++, true);
        assertFalse(NetConnectionHelper.isConnected());

        setNetwork(false);
        // A disconnected broadcast still reaches the status listener, but not the waiting call.
        assertArrayEquals(new int[] {1, 0}, runs);
        setNetwork(true);
        assertArrayEquals(new int[] {2, 1}, runs);
        setNetwork(true);
        // A second connect notifies the listener again, but the waiting call ran only once.
        assertArrayEquals(new int[] {3, 1}, runs);
        NetConnectionHelper.callWhenNetworkConnected(() -> runs[1]++, true);
        // When the network is already up, a new waiting call runs at once.
        assertEquals(2, runs[1]);
    }
}
