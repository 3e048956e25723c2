/*
 * Static helpers that report device facts: memory totals and snapshots, screen size, network
 * addresses, MAC address, serial number, language and device name strings. For screen size,
 * measureScreen seeds a shared ScreenInfo from display metrics and attaches a full-size
 * MeasureRect view. When layout measures that view with usable specs, it overwrites width and
 * height under a lock, marks the info ready and runs queued callbacks on the main thread.
 * getMacAddress first reads the eth0 sysfs file and otherwise falls back to the interface holding
 * getLocalIpAddress's address; getUUID and getVendorAndUUID build on it. getMemoryInfo keeps the
 * previous free-memory reading to report the change between calls.
 */
package cn.seldanix.process_utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;

public class SystemInfo
{
    public static final String TAG = "SystemInfo";

    /**
     * Mutable holder: width and height in pixels, DpiScale from density, SpScale from
     * scaledDensity; isReady becomes true only in MeasureRect.onMeasure.
     */
    public static class ScreenInfo{
        public int ScreenWidth = 0;
        public int ScreenHeight = 0;
        public float DpiScale = 0;
        public float SpScale = 0;
        public boolean isReady = false;
    }

    /**
     * A single shared instance: getScreenInfo returns this object itself, so callers see later
     * updates to it.
     */
    private static ScreenInfo mScreenInfo = new ScreenInfo();
    /**
     * Guards the width, height and isReady writes made from onMeasure and the read in
     * getScreenInfo.
     */
    private static ReentrantLock mScreenInfoLocker = new ReentrantLock();
    /**
     * Null until measureScreen runs; each call replaces it, so callbacks queued on an earlier
     * instance stay with that instance.
     */
    private static MeasureRect mMeasureRect = null;

    /**
     * totalMem only exists from Jelly Bean, and it is read only on the branch that checks the SDK
     * level.
     */
    @SuppressLint("NewApi")
    public static long getTotalMemory(Context ctx)
    {
        long total_memory = 0;
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            try
            {
                // Before Jelly Bean the total is parsed from the MemTotal line of /proc/meminfo,
                // which is given in kB. For example, "MemTotal:  2048000 kB" matches " 2048000 ",
                // and 2048000 * 1024 = 2097152000 bytes.
                RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
                while(true)
                {
                    String load = reader.readLine();
                    if (load==null) {
                        reader.close();
                        break;
                    }

                    // Case-insensitive test; other lines are skipped until MemTotal or end of
                    // file.
                    if (load.toLowerCase().indexOf("memtotal")<0) {
                        continue;
                    }

                    Pattern pattern = Pattern.compile("\\s[0-9]+\\s"); // 过滤出数字部分
                    Matcher matcher = pattern.matcher(load);
                    matcher.find();
                    String mem_total_str = matcher.group();
                    // Multiplying by 1024L makes the product a long, so large kB values do not
                    // wrap as int arithmetic would.
                    total_memory = (Integer.parseInt(mem_total_str.trim())) * 1024L;
                    reader.close();
                    break;
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "getTotalMemory(): read /proc/meminfo error");
                // 800 * 1024 * 1024 = 838860800 bytes (800 MiB), which still fits in an int.
                total_memory = 800 * 1024 * 1024; // 暂给定个默认数字真正的内存数需要进一步处理
            }
        } else {
            total_memory = mi.totalMem;
        }

        Log.d(TAG, "Memory total is " + total_memory + " Bytes");
        return total_memory;
    }

    /**
     * Invisible FrameLayout that fills the layer passed to measureScreen; its measured size is
     * taken as the screen size.
     */
    private static class MeasureRect extends FrameLayout
    {
        /**
         * Filled by addCallback before measurement finishes and emptied once the posted runnable
         * has run them all.
         */
        private List<Runnable> mMeasuredCallbacks = new ArrayList<Runnable>();
        /**
         * Callbacks always run on the main thread, whatever thread measurement happens on.
         */
        private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
        /**
         * Once true, addCallback runs new callbacks at once on the caller's thread instead of
         * queueing them, so each callback runs once.
         */
        private boolean mMeasureDone = false;

        public MeasureRect(Context ctx)
        {
            super(ctx);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            super.measureChildren(widthMeasureSpec, heightMeasureSpec);
            int measure_width = this.getMeasuredWidth();
            int measure_height = this.getMeasuredHeight();

            Log.i(TAG, "MeasureRect onMeasure(): w=" + measure_width + " h=" + measure_height);

            // The two specs are packed MeasureSpecs, not pixels. An AT_MOST spec has the sign bit set
            // and an UNSPECIFIED size-0 spec is 0. So only EXACTLY specs, or UNSPECIFIED ones that
            // carry a size, publish the measured size and mark it ready.
            if (widthMeasureSpec > 0 && heightMeasureSpec > 0)
            {
                mScreenInfoLocker.lock();
                mScreenInfo.ScreenWidth = measure_width;
                mScreenInfo.ScreenHeight = measure_height;
                mScreenInfo.isReady = true;
                mScreenInfoLocker.unlock();

                // Later measurements post again, but the list is already empty by then, so queued
                // callbacks are not repeated.
                mMeasureDone = true;
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs callbacks in the order they were added.
                        for(int i = 0; i < mMeasuredCallbacks.size(); ++i){
                            mMeasuredCallbacks.get(i).run();
                        }
                        mMeasuredCallbacks.clear();
                    }
                });
            }
        }

        public void addCallback(Runnable callback){
            if(!mMeasureDone){
                mMeasuredCallbacks.add(callback);
            } else{
                callback.run();
            }
        }
    }

    /**
     * Adds a view, so call it on the thread that owns window_same_size_layer. isReady stays false
     * here and becomes true only when the layer measures MeasureRect.
     */
    public static void measureScreen(Context ctx, FrameLayout window_same_size_layer)
    {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        mScreenInfo.ScreenWidth = dm.widthPixels;
        mScreenInfo.ScreenHeight = dm.heightPixels;
        mScreenInfo.DpiScale = dm.density;
        mScreenInfo.SpScale = dm.scaledDensity;

        mMeasureRect = new MeasureRect(ctx);
        // MATCH_PARENT in both directions makes MeasureRect take the layer's full size.
        window_same_size_layer.addView(mMeasureRect, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static ScreenInfo getScreenInfo()
    {
        mScreenInfoLocker.lock();
        try
        {
            // Returns the live shared object, not a snapshot; reads made after return are not
            // under the lock.
            return mScreenInfo;
        }
        finally
        {
            mScreenInfoLocker.unlock();
        }
    }

    public static void setScreenInfoReadyCallback(Runnable measure_ready_callback){
        // Without a prior measureScreen the callback is dropped with only a log line and never
        // runs.
        if(mMeasureRect == null){
            Log.i(TAG, "setScreenInfoReadyCallback(): measureRect is not set");
        } else{
            mMeasureRect.addCallback(measure_ready_callback);
        }
    }

    /**
     * Same brand and same MAC give the same result on every call; the MAC part comes from
     * getMacAddress's file-then-interface lookup.
     */
    public static String getUUID(Context context) {
        String brandString = android.os.Build.BRAND;
        String macString = getMacAddress(context);

        return MD5Util.encodeByMD5(brandString + macString);
    }

    public static String getIPAddress(boolean useIPv4)
    {
        String ip_address = "0.0.0.0";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for(NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());

                if(intf.getName() != null){ // 查看ip只找wlan或者eth开头的网卡
                    String net_name = intf.getName().toLowerCase();
                    if(net_name.indexOf("wlan") != 0 && net_name.indexOf("eth") != 0){
                        continue;
                    }
                }
                for(InetAddress addr : addrs) {
                    if(!addr.isLoopbackAddress()) { // 有些版本的安卓直接返回127.0.0.1
                        // Upper-casing puts IPv6 hex letters in capitals, for example
                        // "FE80::1%WLAN0".
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        if(useIPv4) {
                            if(isIPv4){
                                ip_address = sAddr;
                                break;
                            }
                        } else {
                            if(!isIPv4) {
                                // For "FE80::1%WLAN0", delim is 7 and the result is "FE80::1".
                                int delim = sAddr.indexOf('%'); // drop ipv6 scope id suffix
                                if(delim < 0){
                                    ip_address = sAddr;
                                    break;
                                } else{
                                    ip_address = sAddr.substring(0, delim);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) { } // for now eat exceptions
        Log.d(TAG, "getIPAddress(): ip address=" + ip_address);
        return ip_address;
    }

    public static String getSystemDeviceName(){
        // Seven build fields are joined with "-"; the fields may contain "-" themselves, so the
        // string cannot be split back apart reliably.
        return android.os.Build.MANUFACTURER // 厂商名称
                + "-" + android.os.Build.MODEL // 机型
                + "-" + Build.BRAND // 品牌
                + "-" + Build.PRODUCT // 整个产品名称
                + "-" + Build.DEVICE // 驱动名称
                + "-" + Build.USER
                + "-" + Build.DISPLAY;
    }

    public static String getVendorAndUUID(Context ctx)
    {
        // getMacAddress runs twice here, once directly and once inside getUUID.
        return "{\"vendor\":\"" + Build.BRAND + "\",\"mac\":\"" + getMacAddress(ctx) + "\",\"uuid\":\"" + getUUID(ctx) + "\"}";
    }

    public static String getSerialNumber()
    {
        String serial = "";

        try{
            // Calls the static get(String) of android.os.SystemProperties by reflection; for a
            // static method the receiver passed to invoke is ignored. Returns "" on any failure.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, "ro.serialno");
        }catch (Exception e){
            e.printStackTrace();
            Log.d(TAG, "getSerialNumber(): err= " + e);
        }

        return serial;
    }

    public static String getLocatelanguage(Context ctx)
    {
        Configuration config = ctx.getResources().getConfiguration();
        Locale locale = config.locale;
        // Returns the ISO language code of the JVM default locale, for example "zh" or "en".
        String lang = Locale.getDefault().getLanguage();
        Log.i(TAG, "my phone language is  " + lang);
        return lang;
    }
    /**
     * 获取内存相关信息
     * @param context
     * @return
     */
    static float mAvailMemSaved = 0;
    public static String getMemoryInfo(Context context){
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        float free = mi.availMem / 1024.0F;
        float inc = free - mAvailMemSaved;
        mAvailMemSaved =free;

        // getTotalMemory returns bytes, so dividing by 1024 gives KB to match Free.
        float total = getTotalMemory(context) / 1024.0F;


        return "MemInfo(KB): Total:" + total + "   Free:" + free + "   Inc:" + inc;
    }

    /**
     * 获取runtime内存
     * @param context
     * @return
     */
    public static String getMemoryUsage(Context context){
        String result = new String();

        try {
            // Keeps the ps header line, found by its "RSS" column, plus every line containing the
            // package name, which also matches processes whose names extend it. Returns "" when ps
            // cannot be run.
            Process process = Runtime.getRuntime().exec("ps");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String read = null;
            while ((read = reader.readLine()) != null) {
                if (read.contains("RSS") || read.contains(context.getPackageName())) {
                    result += read+"\n";
                }
            }

            reader.close();
            process.destroy();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 获取MAC地址（从本地文件中)
     *
     * @return
     */
    public static String getMacAddressFromLocalFile()
    {
        String Mac = "";
        try
        {
            // A single read of up to 8192 bytes. Colons are removed, so "aa:bb:cc:dd:ee:ff"
            // becomes "aabbccddeeff", and the trailing newline is cut by trim on return. If the
            // file is missing, the exception is logged and "" is returned.
            String path = "sys/class/net/eth0/address";
            FileInputStream fis_name = new FileInputStream(path);
            byte[] buffer_name = new byte[8192];
            int byteCount_name = fis_name.read(buffer_name);
            fis_name.close();
            if (byteCount_name > 0)
            {
                Mac = new String(buffer_name, 0, byteCount_name, "utf-8");
                if (Mac.contains(":"))
                {
                    Mac = Mac.replaceAll(":", "");
                }
            }

            if (Mac.length() == 0 || Mac == null)
            {
                return "";
            }
        } catch (Exception e)
        {
            Log.e("SystemInfo", e.toString());
        }
        return Mac.trim();
    }


    /**
     * 获取MAC地址
     *
     * @param context
     * @return
     */
    public static String getMacAddress(Context context)
    {
        // 如果本地文件中存在，则直接返回本地文件中的地址
        String mac_s = getMacAddressFromLocalFile();

        if (mac_s == null || mac_s == "")
        {
            try
            {
                // Runs only when the file gave nothing; the interface is looked up from
                // getLocalIpAddress's address. Any exception leaves mac_s as the file lookup
                // returned it.
                NetworkInterface ne = NetworkInterface.getByInetAddress(InetAddress.getByName(getLocalIpAddress()));

                byte[] mac = ne.getHardwareAddress();
                mac_s = byte2hex(mac);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return mac_s;
    }

    public static String byte2hex(byte[] b)
    {
        StringBuffer hs = new StringBuffer(b.length);
        String stmp = "";
        int len = b.length;
        for (int n = 0; n < len; n++)
        {
            // Each byte becomes two lowercase hex digits, padded with zeros. "& 0xFF" stops
            // negative bytes from sign-extending: (byte)0xFF would otherwise print "ffffffff". For
            // example, {0x0A, (byte)0xFF} gives "0aff".
            stmp = Integer.toHexString(b[n] & 0xFF);
            if (stmp.length() == 1) hs = hs.append("0").append(stmp);
            else hs = hs.append(stmp);
        }
        return String.valueOf(hs);
    }

    /**
     * 获取IP地址
     *
     * @return
     */
    public static String getLocalIpAddress()
    {
        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
            {

                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); )
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress())
                    {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex)
        {
            Log.e("SystemInfo", "WifiPreference IpAddress" + ex.toString());
        }
        return null;
    }
}
