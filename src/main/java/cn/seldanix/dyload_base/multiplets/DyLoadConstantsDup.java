/*
 * Holds the dynamic loading layer's shared constants (preference keys, error codes, intent extra
 * names and market code values) and static helpers built on them. Most version getters and setters
 * go through getDyLoadProp and its int variant, which all reach the dyload_info SharedPreferences
 * cached in a static field by getDyLoadInfoPrefs, so the first Context passed in decides which
 * prefs are used for the rest of the process. The launcher's version name is built from its
 * manifest versionName, MarketCode meta-data and SvnRevision meta-data by addSuffixToVerName.
 * getLauncherVersion and checkLauncherUpgraded then compare the name's last number with the stored
 * core versions. Plugin activities are started by loading the apk on a worker thread and posting
 * the start to the main thread, and a static JSON array gathers launch timing points for
 * debugging.
 */
package cn.seldanix.dyload_base.multiplets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Button;

import com.ryg.dynamicload.internal.DLIntent;
import com.ryg.dynamicload.internal.DLPluginManager;
import com.ryg.dynamicload.internal.DLPluginPackage;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declared abstract with only static members, so it can't be instantiated directly and every
 * member is reached through the class name.
 */
public abstract class DyLoadConstantsDup {
	// --- Log prompt ---
	public static final String TAG = "dyload";
	public static final String TAG_BOOTER = "dyload.booter";
	public static final String TAG_AUTOUPDATE = "dyload.autoupdate";

	// - dyload_booter apk name -
	public static final String DyLoadBooterApkName = "dyload-booter.apk";

	// --- seldanix core and shared-libraries ---
	public static final String DyLoadDirName = "dyload";
	public static final String DyLoadOptimizedDirName = "optimized";
	public static final String DyLoadSharedLibrariesDirName = "shared-libraries";
	
	// --- Information Name : Use with SharedPreferences ---
	public static final String DYLOAD_INFO_PREFS_FILE = "dyload_info";
	/**
	 * The core version, vercode and new diff version are kept as decimal strings written by
	 * setDyLoadProp, and checkLauncherUpgraded reads them back with Integer.parseInt.
	 */
	public static final String DYLOAD_INFO_QCASTCORE_MARKETCODE = "qcastcore_marketcode";
	public static final String DYLOAD_INFO_QCASTCORE_VERCODE = "qcastcore_vercode";
	public static final String DYLOAD_INFO_QCASTCORE_VERSION = "qcastcore_version";
	public static final String DYLOAD_INFO_QCASTCORE_VERNAME = "qcastcore_vername";
	public static final String DYLOAD_INFO_QCASTCORE_NEWAPK_VERCODE = "qcastcore_new_apk_vercode";
	public static final String DYLOAD_INFO_QCASTCORE_NEWDIFF_VERSION = "qcastcore_new_diff_version";
	public static final String DYLOAD_INFO_QCASTCORE_NEWAPK_PROMPTTIME = "qcastcore_new_apk_prompt_time";
	public static final String DYLOAD_INFO_AUTOUPDATE_FIRST_RUN_FLAGS = "autoupdate_first_run_flags";
	public static final String DYLOAD_INFO_QCASTCORE_FLASHINGFLAG = "qcastcore_flashing_flag";
	public static final String DYLOAD_INFO_QCASTCORE_PACKAGETYPE = "qcastcore_packagetype";

	public static final String DYLOAD_INFO_LAUNCHER_RES_VERSION = "launcher_resource_version";
	public static final String DYLOAD_INFO_DIFFUPDATE_DISCOVERY_CATEGORY = "diff-upgrade";
	public static final String DYLOAD_INFO_APKUPDATE_DISCOVERY_CATEGORY = "apk-upgrade";
	public static final String DYLOAD_INFO_AUTOUPDATE_DISCOVERY_TYPE_DEFVAL = "release";
	public static final String DYLOAD_INFO_AUTOUPDATE_DISCOVERY_KEY_DEFVAL = "YOUR_DISCOVERY_KEY";
	public static final String DYLOAD_INFO_AUTOUPDATE_DISCOVERY_TOKEN_DEFVAL = "YOUR_DISCOVERY_TOKEN";

	public static final String DYLOAD_INFO_APKUPDATE_DEBUG_SCHEDULE_KEY = "apkupdate_debug_schedule";
	public static final String DYLOAD_INFO_APKUPDATE_DEBUG_TYPE_KEY = "apkupdate_debug_type";
	public static final String DYLOAD_INFO_AUTOUPDATE_DEBUG_TYPE_SUFFIX = "49";
	public static final String DYLOAD_INFO_APKUPDATE_CACHED_VERSIONINFO_URL = "apkupdate_cached_versioninfo_url";
	public static final String DYLOAD_INFO_DIFFUPDATE_DEBUG_TYPE_KEY = "diffupdate_debug_type";
	public static final String DYLOAD_INFO_DIFFUPDATE_DEBUG_URL_KEY = "diffupdate_debug_url";
	public static final String DYLOAD_INFO_DIFFUPDATE_CACHED_RELATEDINFO_URL = "diffupdate_cached_relatedinfo_url";
	public static final String DYLOAD_INFO_EXTERNAL_QCASTCORE_APK_PATH = "external_qcastcore_apk_path";
	public static final String DYLOAD_INFO_EXTERNAL_QCASTCORE_SOLIB_PATH = "external_qcastcore_solib_path";

	/**
	 * Stored with setDyLoadPropInt as an int, so reading it through getDyLoadProp would make
	 * SharedPreferences.getString throw ClassCastException.
	 */
	public static final String DYLOAD_INFO_NORMAL_MIN_BUILDSDK_KEY = "normal_buildsdk";

	public static final String DYLOAD_RES_DYLOAD_BOOTER_APK_KEY_PATH = "dyload_booter_apk_path";
	
	public static final String DYLOAD_RES_STARTUP_IMAGE_KEY_NAME = "startup_image_name";
	public static final String DYLOAD_RES_STARTUP_IMAGE_KEY_PATH = "startup_image_path";
	public static final String DYLOAD_RES_STARTUP_IMAGE_KEY_DEFPATH = "startup_image_defpath";
	public static final String DYLOAD_RES_SPLASH_SCRREEN_KEY_FLAG = "splash_screen_flag";

	public static final String DYLOAD_RES_BREAKPAD_LOGICMODULE_VERSION = "breakpad_logicmodule_version";

	// --- Dynamic loading : Stages and error
	public static final int DyLoadError_Unknown = -1;					//  /* unknown */
	public static final int DyLoadError_CreateDir = -2;				//  /* error in creating folder */
	public static final int DyLoadError_Chmod = -3;					//  /* error in chmod */
	public static final int DyLoadError_RmDir = -4;					//  /* error in removing folder */
	public static final int DyLoadError_Network = -5;					//  /* error in network */

	/**
	 * Component bases that getLauncherError, getBooterError and getSeldaNixCoreError add a stage
	 * code to, e.g. getBooterError(DyLoadError_LoadBooter) = -2000 + -21 = -2021.
	 */
	public static final int DyLoadError_Booter = -2000;				//  /* error in dyload_booter */
	public static final int DyLoadError_Launcher = -1000;				//  /* error in seldanix launcher */
	public static final int DyLoadError_SeldaNixCore = -3000;				//  /* error in seldanix_core */

	/**
	 * Stage codes run from -35 to -20, so adding one to a component base stays inside that base's
	 * band, e.g. -1000 + -35 = -1035.
	 */
	public final static int DyLoadError_PrepareDyloadPackages = -35;	/* Prepare for dyload packages */
	public final static int DyLoadError_CheckLitePackage = -34;		/* Check if there is lite package (including function of extract) */
	public final static int DyLoadError_InstallLitePackage = -33;		/* Install lite package */
	public final static int DyLoadError_DownloadLitePackage = -32;		/* Download lite package (.zip file) */
	public final static int DyLoadError_ParseLitePackage = -31;		/* Parse lite package (parse package.json) */
	public final static int DyLoadError_ClearSplashScreenFlag = -30;	/* Error in clearing SplashScreen flag */
	public final static int DyLoadError_ChangeSplashScreenStatus = -29;/* Error in changing SplashScreen status */
	public final static int DyLoadError_OpenSplashScreen = -28;		/* Error in SplashScreen run normally */
	public final static int DyLoadError_StartSeldaNixCore = -27;			/* Error in start to dyload SeldaNix Core */
	public final static int DyLoadError_PrepareBaseInfo = -26;			/* Error in preparing base info to dyload SeldaNix Core */
	public final static int DyLoadError_FindPackagesExternal = -25;	/* Error in finding package (external version) */
	public final static int DyLoadError_FindPackagesInternal = -24;	/* Error in finding package (internal version) */
	public final static int DyLoadError_InitBaseInfo = -23;			/* Error in initializing base info to dyload SeldaNix Core */
	public final static int DyLoadError_ParsePkgInfo = -22;			/* Error in parsing package info (external resource version) */
	public final static int DyLoadError_LoadBooter = -21;				/* Error in loading dyload_booter.apk */
	public final static int DyLoadError_ExtractBooter = -20;			/* Error in extracting dyload_booter from launcher apk */

	public final static int DyLoadInfo_LiteAppSuccess = -80;

	public final static int DyLoadWarning_ExtractStartupImage = -50;	/* Warning in extracting default startup image */
	public final static int DyLoadWarning_ResetPackages = -51;			/* Warning in parse external version, so we reset the related files */

	
	// ---- Dynamic loading : For DyLoadBooter ----
	public static final String DyLoadBooterClassName = "cn.seldanix.dyload_booter.DyLoadBooter";
	public static final String DyLoadBooterContextName = "cn.seldanix.dyload_booter.DyLoadContext";
	public static final String DyLoadBooterMethodName = "bootSeldaNixCore";
	
	// ---- Dynamic loading : For Receiver SDK ----
	public static final String EXTRA_HOMEPAGE_URL = "extra.homepage.url";
	public static final String EXTRA_SELDANIX_RSDK_FLAG = "extra.seldanix.receiver_sdk.flag";
	public static final String EXTRA_SELDANIX_START_FROM = "extra.seldanix.start_from";
	public static final String EXTRA_LOCALJS_CONFIG = "extra.localjs.config";
	public static final String EXTRA_SELDANIX_SDK_EXTENSIONS = "extra.seldanix.sdk.extensions";
	public static final String EXTRA_SELDANIX_SDK_EXIT_IN_BG = "extra.seldanix.sdk.exit_in_background";
	
	public static final String ExtensionDexPath = "ext_dex_path";
	public static final String ExtensionSharedLibPath = "ext_shared_lib_path";
	public static final String ExtensionContextClassName = "ext_ctx_class_name";
	public static final String ExtensionImplClassName = "ext_impl_class_name";
	
	
	// ---- MarketCode ----
	public static final int MarketCodeForTest = 1;
	public static final int MarketCodeForDebug = 1212;
	/**
	 * Sentinel that getMarketCode returns when the MarketCode meta-data is missing or the package
	 * lookup fails.
	 */
	public static final int MarketCodeInvalidValue = -99999;
	// ---- LITE Launcher CR Level ----
	public static final int DYLOAD_INFO_LITE_CR_LEVEL = 39;
	

	// ---- mininum buildsdk version used in normal launcher package ----
	public static final int DYLOAD_INFO_NORMAL_MIN_BUILDSDK_DEFVAL = 16;


	/**
	 * Plain addition, so errno is expected to be a negative stage code, e.g.
	 * DyLoadError_ExtractBooter gives -1000 + -20 = -1020.
	 */
	public static int getLauncherError(int errno) {
		return DyLoadError_Launcher + errno;
	}

	public static int getBooterError(int errno) {
		return DyLoadError_Booter + errno;
	}

	public static int getSeldaNixCoreError(int errno) {
		return DyLoadError_SeldaNixCore + errno;
	}

	/**
	 * Reads MarketCode from the application's manifest meta-data, fetched with GET_META_DATA. A
	 * missing key gives MarketCodeInvalidValue, and a NameNotFoundException is printed and leaves
	 * that same value.
	 */
	public static int getMarketCode(Context context) {
		int marketcode = MarketCodeInvalidValue;
		
		try {
			Context appctx = context.getApplicationContext();
			ApplicationInfo appinfo = appctx.getPackageManager().getApplicationInfo(appctx.getPackageName(), PackageManager.GET_META_DATA);
			marketcode = appinfo.metaData.getInt("MarketCode", MarketCodeInvalidValue);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return marketcode;
	}
	/**
	 * Turns the SvnRevision meta-data of the given PackageInfo into a decimal string, "0" when the
	 * key is absent. Any exception, such as null metaData, is caught and gives null, which
	 * addSuffixToVerName then appends as the text null.
	 */
	public static String getSvnRevision(PackageInfo pkg_info) {
		int ver = 0;
		String version_no = null;
		try {
			ApplicationInfo appinfo = pkg_info.applicationInfo;
			ver = appinfo.metaData.getInt("SvnRevision", 0);
			version_no = Integer.toString(ver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version_no;
	}
	/**
	 * Returns the PackageType meta-data string, or null when the key is absent or the package
	 * lookup fails.
	 */
	public static String getPackageType(Context context) {
		String packagetype = null;
		
		try {
			Context appctx = context.getApplicationContext();
			ApplicationInfo appinfo = appctx.getPackageManager().getApplicationInfo(appctx.getPackageName(), PackageManager.GET_META_DATA);
			packagetype = appinfo.metaData.getString("PackageType");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return packagetype;
	}
	
	/**
	 * Reads the "ChromiumLevel" meta-data of the application, 0 if absent.
	 */
	public static int getChromiumLevel(Context context) {
		int level = 0;
		
		try {
			Context appctx = context.getApplicationContext();
			ApplicationInfo appinfo = appctx.getPackageManager().getApplicationInfo(appctx.getPackageName(), PackageManager.GET_META_DATA);
			level = appinfo.metaData.getInt("ChromiumLevel", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return level;		
	}
	
	
	public static void setMinNormalBuildSDK(Context context, int sdkver) {
		setDyLoadPropInt(context, DYLOAD_INFO_NORMAL_MIN_BUILDSDK_KEY, sdkver);
	}

	
	/**
	 * Falls back to DYLOAD_INFO_NORMAL_MIN_BUILDSDK_DEFVAL, 16, until setMinNormalBuildSDK has
	 * stored a value.
	 */
	public static int getMinNormalBuildSDK(Context context) {
		int sdkver = getDyLoadPropInt(context, DYLOAD_INFO_NORMAL_MIN_BUILDSDK_KEY, DYLOAD_INFO_NORMAL_MIN_BUILDSDK_DEFVAL);
		return sdkver;
	}
	
	
	/*  Notice! This function returns the DyLoad Prefs.
	 *  It should be accessed through getDyLoadProp(), getDyLoadPropInt(),
	 *  setDyLoadProp() and setDyLoadPropInt() preferentially.
	 *  Although this function is declared as "public static",
	 *  it should be used only in this java file.
	 */
	private static SharedPreferences mDyLoadInfoPrefs = null;
	/**
	 * Lazily opens the dyload_info prefs with double-checked locking on SharedPreferences.class;
	 * the inner null test stops two threads that both saw null from each opening it. The file is
	 * opened via the application context, so the cache holds no Activity, and after the first call
	 * the context argument has no effect.
	 */
	@SuppressLint("WorldReadableFiles")
	public static SharedPreferences getDyLoadInfoPrefs(Context context) {
		if (mDyLoadInfoPrefs == null) {
			synchronized (SharedPreferences.class) {
				// check again
				if (mDyLoadInfoPrefs == null) {
					// Notice! Create DyLoad Prefs with MODE_WORLD_READABLE, so that the file
					//         can be totally shared among all the packages
					mDyLoadInfoPrefs = context.getApplicationContext().
						getSharedPreferences(DYLOAD_INFO_PREFS_FILE, Context.MODE_WORLD_READABLE);
				} 
			}
		}

		return mDyLoadInfoPrefs;
	}
  
  	
  	/**
  	 * These four dump paths all sit under the app cache dir, as generated and backup siblings;
  	 * only the path string is built here and no directory is created.
  	 */
  	public static String getBreakpadCrashDumpsDir(Context context) {
  		return context.getCacheDir().getAbsolutePath() + "/crash_dump_dir/generated";
  	}
  	public static String getBreakpadCrashBackupDir(Context context) {
  		return context.getCacheDir().getAbsolutePath() + "/crash_dump_dir/backup";
  	}


  	public static String getConsoleDumpsDir(Context context) {
  		return context.getCacheDir().getAbsolutePath() + "/console_dump_dir/generated";
  	}
  	public static String getConsoleBackupDir(Context context) {
  		return context.getCacheDir().getAbsolutePath() + "/console_dump_dir/backup";
  	}


	// Last dot-separated part of the launcher version name, 0 if it can't be parsed
	public static int getLauncherVersion(Context context) {
		// The name comes from getSeldaNixLauncherVerName, whose last segment is the SvnRevision
		// suffix: 1.2.3 with market code 1212 and revision 4567 becomes 1.2.1212.4567, and this
		// returns 4567. An empty name or a name ending in .null lands in the catch.
		int app_ver = 0;
		try {
			String app_vername = getSeldaNixLauncherVerName(context);
			String app_version = app_vername.substring(app_vername.lastIndexOf(".") + 1);
			app_ver = Integer.parseInt(app_version);
		} catch (Exception e) {
			Log.e(TAG, "Can't get Launcher version");
		}

		return app_ver;
	}


	public static boolean checkLauncherUpgraded(Context context) {
		// is_qcastcore_downgrade starts true and turns false only when the stored core version or
		// the pending diff version reaches the launcher's revision and the stored core vercode
		// also reaches the launcher's versionCode. E.g. saved version 4500, diff 4567, launcher
		// 4567, saved vercode 30 and launcher versionCode 30 give false; with versionCode 31 it
		// stays true.
		boolean is_qcastcore_downgrade = true;

		// Prefs
		SharedPreferences prefs = getDyLoadInfoPrefs(context);
		// Missing keys default to "0", so a fresh prefs file counts as older than any launcher
		// with a positive revision; stored values must be decimal strings, as parseInt here is not
		// inside a try.
		String saved_ver_str = prefs.getString(DYLOAD_INFO_QCASTCORE_VERSION, "0");
		String saved_newdiff_ver_str = prefs.getString(DYLOAD_INFO_QCASTCORE_NEWDIFF_VERSION, "0");
		int saved_ver = Integer.parseInt(saved_ver_str);
		int saved_newdiff_ver = Integer.parseInt(saved_newdiff_ver_str);

		int app_ver = getLauncherVersion(context);

		if (saved_ver >= app_ver || saved_newdiff_ver >= app_ver) {
			String saved_vercode_str = prefs.getString(DYLOAD_INFO_QCASTCORE_VERCODE, "0");
			int saved_vercode = Integer.parseInt(saved_vercode_str);
			int app_vercode = getSeldaNixLauncherVerCode(context);
			if (saved_vercode >= app_vercode) {
				is_qcastcore_downgrade = false;
			}
			else {
				Log.w(TAG, "Launcher vercode is greater than Core.");
			}
		}
		else {
			Log.w(TAG, "Launcher version is greater than Core.");
		}

		return is_qcastcore_downgrade;
	}


	public static void setSeldaNixCoreVersion(Context context, String version) {
		setDyLoadProp(context, DYLOAD_INFO_QCASTCORE_VERSION, version);
	}

	public static String getSeldaNixCoreVersion(Context context) {
		String version_str = getDyLoadProp(context, DYLOAD_INFO_QCASTCORE_VERSION);
		return version_str;
	}

	public static void setSeldaNixCoreNewApkVerCode(Context context, String vercode) {
		setDyLoadProp(context, DYLOAD_INFO_QCASTCORE_NEWAPK_VERCODE, vercode);
	}

	public static String getSeldaNixCoreNewApkVerCode(Context context) {
		String vercode_str = getDyLoadProp(context, DYLOAD_INFO_QCASTCORE_NEWAPK_VERCODE);
		return vercode_str;
	}

	public static void setSeldaNixCoreNewDiffVersion(Context context, String version) {
		setDyLoadProp(context, DYLOAD_INFO_QCASTCORE_NEWDIFF_VERSION, version);
	}

	public static String getSeldaNixCoreNewDiffVersion(Context context) {
		String version_str = getDyLoadProp(context, DYLOAD_INFO_QCASTCORE_NEWDIFF_VERSION);
		return version_str;
	}

	public static void setSeldaNixCoreNewApkPromptTime(Context context, String prompt_time) {
		setDyLoadProp(context, DYLOAD_INFO_QCASTCORE_NEWAPK_PROMPTTIME, prompt_time);
	}

	public static String getSeldaNixCoreNewApkPromptTime(Context context) {
		String prompt_time_str = getDyLoadProp(context, DYLOAD_INFO_QCASTCORE_NEWAPK_PROMPTTIME);
		return prompt_time_str;
	}

	public static void setSeldaNixCoreVerCode(Context context, String vercode) {
		setDyLoadProp(context, DYLOAD_INFO_QCASTCORE_VERCODE, vercode);
	}

	public static String getSeldaNixCoreVerCode(Context context) {
		String vercode_str = getDyLoadProp(context, DYLOAD_INFO_QCASTCORE_VERCODE);
		return vercode_str;
	}

	/**
	 * Returns -1 when the lookup fails, which any stored vercode of 0 or more reaches in
	 * checkLauncherUpgraded.
	 */
	public static int getSeldaNixLauncherVerCode(Context context) {
		Context appctx = context.getApplicationContext();
		int app_vercode = -1;
		try {
			app_vercode = appctx.getPackageManager().getPackageInfo(appctx.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			Log.e(TAG, "Can't get Launcher versionCode");
		}

		return app_vercode;
	}


	public static void setSeldaNixCoreVerName(Context context, String vername) {
		setDyLoadProp(context, DYLOAD_INFO_QCASTCORE_VERNAME, vername);
	}

	public static String getSeldaNixCoreVerName(Context context) {
		String vername_str = getDyLoadProp(context, DYLOAD_INFO_QCASTCORE_VERNAME);
		return vername_str;
	}

	/**
	 * Fetches PackageInfo twice: plain for versionName, then with GET_META_DATA because
	 * getSvnRevision reads metaData. The market code comes from ApplicationInfo meta-data instead.
	 * Any exception leaves the empty string, which getLauncherVersion turns into 0.
	 */
	public static String getSeldaNixLauncherVerName(Context context) {
		Context appctx = context.getApplicationContext();
		String app_vername = "";
		try {
			String orig_vername = appctx.getPackageManager().getPackageInfo(appctx.getPackageName(), 0).versionName;
			int marketcode = getMarketCode(appctx);
			PackageManager pkgmgr =appctx.getPackageManager();
			PackageInfo pkginfo = pkgmgr.getPackageInfo(appctx.getPackageName(), PackageManager.GET_META_DATA);
			String version = getSvnRevision(pkginfo);
			app_vername = addSuffixToVerName(orig_vername, marketcode,version);
		} 
		catch (Exception e) {
			Log.e(TAG, "Can't get Launcher versionName");
		}

		return app_vername;
	}


	public static void setExternalSeldaNixCoreApkPath(Context context, String external_apkpath) {
		setDyLoadProp(context, DYLOAD_INFO_EXTERNAL_QCASTCORE_APK_PATH, external_apkpath);
	}

	public static String getExternalSeldaNixCoreApkPath(Context context) {
		String external_apkpath = getDyLoadProp(context, DYLOAD_INFO_EXTERNAL_QCASTCORE_APK_PATH);
		return external_apkpath;
	}


	public static void setExternalSeldaNixCoreSoLibPath(Context context, String external_solibpath) {
		setDyLoadProp(context, DyLoadConstantsDup.DYLOAD_INFO_EXTERNAL_QCASTCORE_SOLIB_PATH, external_solibpath);
	}

	public static String getExternalSeldaNixCoreSoLibPath(Context context) {
		String external_solibpath = getDyLoadProp(context, DYLOAD_INFO_EXTERNAL_QCASTCORE_SOLIB_PATH);
		return external_solibpath;
	}


	/**
	 * Clears both the dynamic_load_configs prefs and the dyload_info prefs, then seeds only the
	 * core version and version name from the running launcher. The vercode stays unset, so
	 * checkLauncherUpgraded reads it as 0 afterwards.
	 */
	public static void resetDyLoadInfo(Context context) {
		// Prefs
		SharedPreferences dllib_prefs = context.getApplicationContext().
			getSharedPreferences("dynamic_load_configs", Context.MODE_WORLD_READABLE);
		SharedPreferences.Editor dllib_editor = dllib_prefs.edit();
		dllib_editor.clear().apply();

		SharedPreferences prefs = getDyLoadInfoPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Editor.clear() is applied before the puts on commit regardless of call order, so the
		// seeded values survive the clear.
		editor.clear();
		editor.putString(DYLOAD_INFO_QCASTCORE_VERSION, Integer.toString(getLauncherVersion(context)));
		// the launcher's version name already carries the market code
		String vername = getSeldaNixLauncherVerName(context);
		editor.putString(DYLOAD_INFO_QCASTCORE_VERNAME, vername);
		editor.apply();
	}

	/**
	 * Prefers the stored startup image path and falls back to the default path; returns the empty
	 * string, never null, when neither is set.
	 */
	public static String getStartupImagePath(Context context) {
		SharedPreferences prefs = getDyLoadInfoPrefs(context);  
		String image_path = prefs.getString(DYLOAD_RES_STARTUP_IMAGE_KEY_PATH, "");
		if (image_path.isEmpty()) {
			image_path = prefs.getString(DYLOAD_RES_STARTUP_IMAGE_KEY_DEFPATH, "");
		}
		return image_path;
	}


	/**
	 * Loads the apk named by the extra.dex.path extra on a new thread, then posts
	 * startPluginActivity to the main looper so the start runs on the UI thread. The post happens
	 * even when loadApk returns null, since that failure is only logged. The method returns at
	 * once, before the activity starts.
	 */
	public static void startDyloadActivity(final Context context, final DLIntent intent) {
	     new Thread(new Runnable() {
	         @Override
	         public void run() {
	        	 final DLPluginManager plugin_mgr = DLPluginManager.getInstance(context);
	        	 String libpath = intent.getExtras().getString("extra.dex.path");
	    		 DLPluginPackage dlpkg = plugin_mgr.loadApk(libpath);
				 if (dlpkg == null) {
					 Log.e(TAG, "DLPluginManager loadApk failed. dexPath = " + libpath);
				 }
				 // start Activity
				 Handler handler = new Handler(Looper.getMainLooper());
				 handler.post(new Runnable() {
					 @Override
					 public void run() {
						 plugin_mgr.startPluginActivity(context, intent);
					 }
				 });
	         }
	     }).start();
	}

	/**
	 * The no-animation flag is added before the intent is handed on, and
	 * overridePendingTransition(0, 0) runs right after on the caller's thread, while the activity
	 * start itself happens later on the main looper.
	 */
	public static void startDyloadActivityNoAnima(final Activity activity, final DLIntent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startDyloadActivity(activity, intent);
		activity.overridePendingTransition(0, 0);
	 }

	/**
	 * Builds a non-cancelable dialog whose only button ends the process with System.exit(0)
	 * followed by killProcess. create() and show() run through runOnUiThread, so this may be
	 * called from a worker thread. The positive button gets focus so key navigation can press it.
	 */
	public static void showFatalDialog(Activity activity, String message, String btntext) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(btntext, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.d(TAG, "fatalDialog PositiveButton onClick()");
				Log.d(TAG, "...... Exit App ......");
				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid()); 
			}
		});
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog fatal_dialog = builder.create();
				fatal_dialog.show();
				
				Button positive = fatal_dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				positive.setFocusable(true);
				positive.requestFocus();
			}
		});
	}

	//---------- Time Diff for debug ----------
	 private static JSONArray mTimeStampArray = null;
	 /**
	  * Returns the live shared array once any point was appended, so callers see later appends;
	  * before that it returns a fresh empty array that is not stored.
	  */
	 public static JSONArray getLaunchTimeStamp(){
		 return (mTimeStampArray == null ? new JSONArray() : mTimeStampArray);
	 }
	 /**
	  * Each point records the prompt URL-encoded as UTF-8, SystemClock.elapsedRealtime() in
	  * milliseconds since boot, and the caller's estimated time. An encoding or JSON failure is
	  * printed and that point is not appended.
	  */
	 public static void appendTimeStampToArray(String prompt, double estimated_time){
		 JSONObject keypoint = new JSONObject();
		 if(mTimeStampArray == null)
			 mTimeStampArray = new JSONArray();
		 try {
			 keypoint.put("prompt", URLEncoder.encode(prompt, "UTF-8"));
			 keypoint.put("timestamp", SystemClock.elapsedRealtime());
			 keypoint.put("estimated_time", estimated_time);
			 mTimeStampArray.put(keypoint);
			 } 
		 catch (Exception e ) { 
			 e.printStackTrace();
			 } 
	 }
	

	// ---- User defined methods ----

	public static void setDyLoadProp(Context context, String prop, String value) {
		// Prefs
		SharedPreferences prefs = getDyLoadInfoPrefs(context);
		// apply() updates the in-memory prefs at once and writes the file asynchronously, so a
		// following getDyLoadProp in the same process already sees the value.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(prop, value);
		editor.apply();
		
		return;
	}

	/**
	 * Returns null for a missing key, and getters such as getSeldaNixCoreVersion pass that null
	 * straight to their callers.
	 */
	public static String getDyLoadProp(Context context, String prop) {
		String def_value = null;
		
		SharedPreferences prefs = getDyLoadInfoPrefs(context);
		String value = prefs.getString(prop, def_value);
		
		return value;
	}

	public static void setDyLoadPropInt(Context context, String prop, int value) {
		// Prefs
		SharedPreferences prefs = getDyLoadInfoPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(prop, value);
		editor.apply();
		
		return;
	}

	/**
	 * Reads with getInt, so a key stored as a string makes SharedPreferences throw
	 * ClassCastException rather than return defval.
	 */
	public static int getDyLoadPropInt(Context context, String prop, int defval) {
		SharedPreferences prefs = getDyLoadInfoPrefs(context);
		int value = prefs.getInt(prop, defval);
		return value;
	}
	
	/**
	 * Replaces the last dot-separated segment with the market code and appends the revision: 1.2.3
	 * with 1212 and "4567" gives 1.2.1212.4567. A null version_no is appended as the text null. A
	 * name with no dot, or whose only dot is at index 0, comes back unchanged.
	 */
	public static String addSuffixToVerName(String origin_ver_name,int market_code,String version_no)
	{
		String s;
		int last_split_index = origin_ver_name.lastIndexOf(".");
		 if(last_split_index > 0)
		 {
			 s = origin_ver_name.substring(0, last_split_index+1)+market_code+"."+version_no;
			 Log.i(TAG, "addSuffixToVerName(): vername="+s);
		 }
		 else
		 {
			 //abnormal case, let it be
			 s = origin_ver_name;
			 Log.i(TAG, "addSuffixToVerName(): not changed, vername="+origin_ver_name);
		 }
		 return s;
	}
}
