/*
 * Records crash dumps for the module type passed to enableCrashReporter. That call stores the
 * context, the module type and the dump directory in static fields, creates the directory, and
 * installs a process-wide default uncaught-exception handler. When a crash happens, the handler
 * calls processException. It gathers the process name, device and memory figures, the launcher,
 * booter and core versions, the stack trace and recent logcat into a JSON array and writes it to a
 * .dmp file. The handler then logs the trace and ends the process.
 */
package cn.seldanix.dyload_base.multiplets;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.seldanix.dyload_base.base_utils.DyLoadPackageInfo;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 崩溃时收集设备信息、各模块版本、调用栈以及logcat，
 * 以JSON格式保存到dump目录，供后续分析使用。
 */
public class BreakpadDup
{
    private static final String TAG = "dyload";
    /**
     * Set together with mCrashDumpsDir by enableCrashReporter; processException dereferences it
     * only after checking that mCrashDumpsDir is non-null.
     */
    private static Context mContext = null;
    /**
     * Null until enableCrashReporter runs, and processException treats null as "not enabled". It
     * is assigned before the directory is created, so it stays set even when creation fails and
     * false is returned.
     */
    private static String mCrashDumpsDir;
    /**
     * Its enum name goes straight into the dump file name, for example "seldanix_core".
     */
    private static Type mType = Type.seldanix_unknown;

    /**
     * 产生崩溃的模块类型
     */
    public enum Type {seldanix_launcher, seldanix_booter, seldanix_core, seldanix_unknown}

    /**
     * Returns false without installing the handler if the dump directory cannot be created or, for
     * seldanix_core, the core version lookup fails.
     */
    public static boolean enableCrashReporter(Context ctx, Type type) {
        mContext = ctx;
        mType = type;

        mCrashDumpsDir = DyLoadConstantsDup.getBreakpadCrashDumpsDir(ctx);
        try {
            DiskIOUtils.createDir(mCrashDumpsDir);

            // Only the core module resolves and stores its version up front; a lookup failure here
            // aborts setup before the handler is installed.
            if(mType == Type.seldanix_core) {
                String ver_dyloadcore = DyLoadPackageInfo.getCoreVerName(mContext);
                DyLoadConstantsDup.setSeldaNixCoreVerName(mContext, ver_dyloadcore);
            }
        } catch(IOException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        //Register unCaughtException Handler
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerImp());
        // Reached only after the directory exists and, for core, the version was stored.
        return true;
    }

    /**
     * Local UncaughtException Handler
     */
    private static class UncaughtExceptionHandlerImp implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // A failure while building the dump is only logged, so the trace below is still logged
            // and the process still ends.
            try {
                processException(thread, ex);
            } catch(Exception e) {
                Log.e(TAG, "generate crash dump file failed.");
            }

            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Log.e("UncaughtException", sw.toString());

            // No earlier default handler is called; this handler ends the process itself with exit
            // status 0.
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * 1. 获取崩溃信息,包括进程信息和调用栈信息
     * 2. 将数据转换为JSON对象
     * 3. 将JSON对象保存到dump目录
     * 注意！没有考虑文件超过一定大小的情况。
     */
    public static void processException(Thread thread, Throwable ex) throws Exception {
        // Logged before the guard, so a crash leaves a log line even when no dump directory is
        // configured.
        Log.e(TAG, "uncaughtException thread: " + thread.toString() + " ex:" + ex);
        //File location
        if(mCrashDumpsDir == null) {
            return;
        }

        //step 1. get crash info
        //get process name
        String proc_name = "unknown";
        ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        int pid = android.os.Process.myPid();
        // Matches this process by pid; if no entry matches, the name stays "unknown".
        for(ActivityManager.RunningAppProcessInfo info : procInfos) {
            if(info.pid == pid) {
                proc_name = info.processName;
            }
        }

        //file name
        UUID uuid = UUID.randomUUID();
        // Looked up again for every module type. Any exception here leaves processException before
        // a file is written, and the handler logs the failure.
        String ver_dyloadcore = DyLoadPackageInfo.getCoreVerName(mContext);
        // The name has the form "<core version>-seldanix_core-<process>-crashdump-<hex>.dmp". The hex
        // part is the low 64 bits of a random UUID with leading zeros dropped, so it has up to 16
        // digits and names do not collide across crashes.
        String crash_filename = mCrashDumpsDir + "/" + ver_dyloadcore + "-" + mType + "-" + proc_name + "-crashdump-" + Long.toHexString(uuid.getLeastSignificantBits()) + ".dmp";

        //step 2. convert crash info to json array
        JSONArray crash_info = new JSONArray();
        // The dump is an array of five single-key objects in fixed order: SystemInfo, Launcher,
        // DyLoadBooter, LogicModule and Details.
        JSONObject crash_info_sysinfo = new JSONObject();
        JSONObject crash_info_sysinfo_node = new JSONObject();
        crash_info.put(crash_info_sysinfo);
        crash_info_sysinfo.put("SystemInfo", crash_info_sysinfo_node);

        //crash date and time
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        // Local time in the device's default locale, formatted as year-month-day then 24-hour
        // time.
        crash_info_sysinfo_node.put("CrashDate", date);

        //device name
        crash_info_sysinfo_node.put("DeviceName", DyLoadPackageInfo.getDeviceName());

        //device meminfo
        crash_info_sysinfo_node.put("MemoryInfo", DyLoadPackageInfo.getMemoryInfo(mContext));
        crash_info_sysinfo_node.put("MemoryUsage", DyLoadPackageInfo.getMemoryUsage(mContext));

        //launcher version
        JSONObject crash_info_launcher = new JSONObject();
        JSONObject crash_info_launcher_node = new JSONObject();
        crash_info.put(crash_info_launcher);
        crash_info_launcher.put("Launcher", crash_info_launcher_node);
        crash_info_launcher_node.put("PackageName", DyLoadPackageInfo.getLauncherPkgName(mContext));
        crash_info_launcher_node.put("VersionName", DyLoadPackageInfo.getLauncherVerName(mContext));
        crash_info_launcher_node.put("VersionCode", DyLoadPackageInfo.getLauncherVerCode(mContext));
        //MarketCode
        crash_info_launcher_node.put("MarketCode", DyLoadPackageInfo.getMarketCode(mContext));

        //DyLoadBooter version
        JSONObject crash_info_dyloadbooter = new JSONObject();
        JSONObject crash_info_dyloadbooter_node = new JSONObject();
        crash_info.put(crash_info_dyloadbooter);
        crash_info_dyloadbooter.put("DyLoadBooter", crash_info_dyloadbooter_node);
        crash_info_dyloadbooter_node.put("PackageName", DyLoadPackageInfo.getBooterPkgName(mContext));
        crash_info_dyloadbooter_node.put("VersionName", DyLoadPackageInfo.getBooterVerName(mContext));
        crash_info_dyloadbooter_node.put("VersionCode", DyLoadPackageInfo.getBooterVerCode(mContext));

        //LogicModule version
        JSONObject crash_info_logicmodule = new JSONObject();
        JSONObject crash_info_logicmodule_node = new JSONObject();
        crash_info.put(crash_info_logicmodule);
        crash_info_logicmodule.put("LogicModule", crash_info_logicmodule_node);
        crash_info_logicmodule_node.put("PackageName", DyLoadPackageInfo.getCorePkgName(mContext));
        crash_info_logicmodule_node.put("VersionName", DyLoadPackageInfo.getCoreVerName(mContext));
        crash_info_logicmodule_node.put("VersionCode", DyLoadPackageInfo.getCoreVerCode(mContext));

        //crash details
        JSONObject crash_info_details = new JSONObject();
        JSONObject crash_info_details_node = new JSONObject();
        crash_info.put(crash_info_details);
        crash_info_details.put("Details", crash_info_details_node);

        //process & thread
        crash_info_details_node.put("Process", proc_name);
        crash_info_details_node.put("Thread", thread.toString());

        //call stack
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        crash_info_details_node.put("CallStack", sw.toString());

        //log cat
        Process process = Runtime.getRuntime().exec("logcat -d -t 1000 *:I");
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder log = new StringBuilder();
        String line = "";
        while((line = bufferedReader.readLine()) != null) {
            // readLine strips line endings, so each one is re-added to keep the log line by line.
            log.append(line);
            log.append("\n");
        }
        bufferedReader.close();
        process.destroy();
        crash_info_details_node.put("LogCat", log.toString());

        //step 3. write to dump file
        File file = new File(crash_filename);
        // The file name includes a random part, so each crash gets a new file rather than
        // overwriting an older one.
        FileOutputStream fos = new FileOutputStream(file);
        try {
            // toString(2) indents the JSON by two spaces, and getBytes uses the platform default
            // charset; the finally block closes the stream even if the write throws.
            fos.write(crash_info.toString(2).getBytes());
        } finally {
            fos.close();
        }

        // Logged only after the write succeeded.
        Log.e(TAG, "crash dump file is saved to " + crash_filename);
    }
}
