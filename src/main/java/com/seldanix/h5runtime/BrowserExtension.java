/*
 * Provides browser-side helpers: screenshots through the shell manager, a background download of a
 * devtools resource pack, and installing custom web fonts requested by page script.
 * configCustomFonts validates a JSON array of fonts. A worker thread then checks that each name
 * stays inside the config file's directory, bulk-downloads the fonts there, renames each one and
 * calls configFont to record it in the XML fonts config. Each outcome reaches the page as a
 * numeric code and a word passed to the caller's JavaScript callback.
 */
package com.seldanix.h5runtime;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.seldanix.dyload_base.base_utils.BulkDownload;
import cn.seldanix.process_utils.DiskIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.chromium.base.PathUtils;
import org.chromium.content.browser.SeldaNixContentViewProxy;
import org.chromium.content_public.browser.ContentBitmapCallback;
import org.chromium.content_shell.ShellManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BrowserExtension{
    private static final String TAG = "BrowserExtension";
    /**
     * This is static, so a path set by setCustomFontsConfig is shared by every instance; while it
     * is null, custom fonts are reported as not enabled.
     */
    private static String mCustomFontsConfig = null;
    private Activity mActivity = null;
    private ModuleHub mModuleHub = null;
    private ShellManager mShellManager;

    public BrowserExtension(Context activity, ModuleHub hub) {
        super();
        // The context must be an Activity or this cast throws ClassCastException.
        this.mActivity = (Activity) activity;
        this.mModuleHub = hub;
        this.mShellManager = hub.quickGet(ShellManager.class);
    }

    public void takeScreenshot(ContentBitmapCallback callback){
        mShellManager.takeScreenshot(callback);
    }

    public void downloadDevtoolsResources() {
        final String devtoolsres_absname = PathUtils.getDataDirectory(mActivity) + "/paks/devtools_resources_49_v1.pak";
        // The flag is tested and incremented inside one synchronized block, so two concurrent
        // callers can't both see 0 and start two downloads; a second call only shows a toast.
        synchronized (mDownloadingDevResFlag) {
            if (mDownloadingDevResFlag.get() != 0) {
                showToast("Downloading http://downloads.example/dex/devtools_resources/devtools_resources_49_v1.pak");
                return;
            } else  {
                showToast("Start to download http://downloads.example/dex/devtools_resources/devtools_resources_49_v1.pak");
                mDownloadingDevResFlag.getAndIncrement();
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                if (downloadFile("http://downloads.example/dex/devtools_resources/devtools_resources_49_v1.pak", devtoolsres_absname)){
                    result = "Success to download devtools_resources_49_v1.pak";
                }
                else {
                    result = "Failed to download devtools_resources_49_v1.pak";
                }
                showToast(result);
                // The flag goes back to 0 whether or not the download worked, so the next call can
                // start again.
                synchronized (mDownloadingDevResFlag) {
                    mDownloadingDevResFlag.decrementAndGet();
                }
            }
        }).start();
    }

    public String getCustomFontsConfig(){
        return mCustomFontsConfig;
    }

    public static void setCustomFontsConfig(String config){
        mCustomFontsConfig = config;
    }

    /**
     * Expects an array of objects such as [{"name":"a.ttf","url":"...","family_names":["A"]}]. The
     * callback gets -2 for bad input, -3 when no config path is set, -4 when another run is busy,
     * -5 on download failure, -6 if writing the XML fails, -1 for any other exception and 0 on
     * success.
     */
    public void configCustomFonts(String config_json, final String callback_funcname){
        final JSONArray fonts_cfg;

        try {
            fonts_cfg = new JSONArray(config_json);
            // The whole array is checked first, so one bad entry, or malformed JSON caught below,
            // rejects the request before anything is downloaded.
            for (int idx=0; idx<fonts_cfg.length(); idx++){
                JSONObject font_info = fonts_cfg.getJSONObject(idx);
                if (font_info.optString("name").isEmpty() ||
                        font_info.optString("url").isEmpty() ||
                        font_info.optJSONArray("family_names")==null){
                    mModuleHub.quickGet(SeldaNixContentViewProxy.class)
                            .evaluateJavaScript(callback_funcname + "(-2, 'invalid_arguments')");
                    return;
                }
            }
        } catch (Exception e){
            mModuleHub.quickGet(SeldaNixContentViewProxy.class)
                    .evaluateJavaScript(callback_funcname + "(-2, 'invalid_arguments')");
            return;
        }
        if (getCustomFontsConfig()==null){
            Log.e(TAG, "configCustomFont() custom font is not enabled.");
            mModuleHub.quickGet(SeldaNixContentViewProxy.class)
                    .evaluateJavaScript(callback_funcname + "(-3, 'not_enabled')");
        }
        else {
            // This uses the same check-then-increment under lock as the devtools download, but a
            // busy run is reported to the page with -4.
            synchronized (mDownloadingCustomFontFlag){
                if (mDownloadingCustomFontFlag.get()!=0){
                    Log.e(TAG, "configCustomFont() failed, another config is running now.");
                    mModuleHub.quickGet(SeldaNixContentViewProxy.class)
                            .evaluateJavaScript(callback_funcname + "(-4, 'is_configuring')");
                    return;
                }
                else {
                    mDownloadingCustomFontFlag.getAndIncrement();
                }
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "configCustomFont() start to download font file.");
                    try {
                        // Fonts go into the directory that holds the XML config file, so the
                        // config's file entries are bare names beside it.
                        File cfgfile = new File(getCustomFontsConfig());
                        String cfgdirname = cfgfile.getParent();
                        for (int idx=0; idx<fonts_cfg.length(); idx++){
                            String name = fonts_cfg.getJSONObject(idx).getString("name");
                            // Every name is checked before any directory is created or file is
                            // fetched, so a name like "../x.ttf" rejects the whole batch with -2;
                            // the finally block still clears the flag.
                            if (!isInsideDir(cfgdirname, name)){
                                Log.e(TAG, "configCustomFont() invalid font name " + name);
                                mModuleHub.quickGet(SeldaNixContentViewProxy.class)
                                        .evaluateJavaScript(callback_funcname + "(-2, 'invalid_arguments')");
                                return;
                            }
                        }
                        // 0755 lets everyone read and enter the directory while only the owner
                        // writes; each font is later set to 0644, owner read-write and others
                        // read-only.
                        DiskIOUtils.createDir(cfgdirname);
                        DiskIOUtils.chmod(new File(cfgdirname), 0755);
                        BulkDownload bulk_download = new BulkDownload();
                        // A return of 0 means success. The loop below reads a local_path key from
                        // every entry, and getString throws if one lacks it, which ends in the -1
                        // callback.
                        int ret = bulk_download.syncDownload(null, cfgdirname, fonts_cfg, null);
                        if (ret==0){
                            for (int idx=0; idx<fonts_cfg.length(); idx++){
                                JSONObject font_info = fonts_cfg.getJSONObject(idx);
                                String filename = font_info.getString("name");
                                String local_path = font_info.getString("local_path");
                                JSONArray family_names = font_info.getJSONArray("family_names");

                                // rename to name
                                DiskIOUtils.renameFile(local_path, cfgdirname + "/" + filename);
                                DiskIOUtils.chmod(new File(cfgdirname + "/" + filename), 0644);
                                // Fonts are configured one at a time, so if a later one fails with
                                // -6, the earlier ones stay renamed and recorded in the config.
                                boolean bret = configFont(filename, family_names);
                                if (!bret){
                                    Log.e(TAG, "configCustomFont() config " + filename + " failed.");
                                    mModuleHub.quickGet(SeldaNixContentViewProxy.class)
                                            .evaluateJavaScript(callback_funcname + "(-6, 'config_failed')");
                                    return;
                                }
                            }
                            mModuleHub.quickGet(SeldaNixContentViewProxy.class)
                                    .evaluateJavaScript(callback_funcname + "(0, 'successed')");
                        }
                        else {
                            Log.e(TAG, "configCustomFont() download fonts file failed.");
                            mModuleHub.quickGet(SeldaNixContentViewProxy.class)
                                    .evaluateJavaScript(callback_funcname + "(-5, 'download_failed')");
                        }
                    }
                    catch (Exception ex){
                        Log.e(TAG, "configCustomFont() failed.");
                        mModuleHub.quickGet(SeldaNixContentViewProxy.class)
                                .evaluateJavaScript(callback_funcname + "(-1, 'unknown_failed')");
                    }
                    finally {
                        // This runs on every exit from the worker, including the early returns for
                        // -2 and -6, so the flag can't stay above 0.
                        synchronized (mDownloadingCustomFontFlag) {
                            mDownloadingCustomFontFlag.decrementAndGet();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Both paths are resolved with getCanonicalFile, and the target must start with the directory
     * path plus a separator. For dir /data/fonts, "a.ttf" gives /data/fonts/a.ttf and passes,
     * while "../a.ttf" gives /data/a.ttf and fails; the added separator also stops /data/fontsX
     * from matching.
     */
    private static boolean isInsideDir(String dirname, String filename) throws IOException {
        File dir = new File(dirname).getCanonicalFile();
        File target = new File(dir, filename).getCanonicalFile();
        String dirpath = dir.getPath();
        if (!dirpath.endsWith(File.separator)) {
            dirpath = dirpath + File.separator;
        }
        return target.getPath().startsWith(dirpath);
    }

    /**
     * Copies the response body to local_name in 4096-byte chunks and returns true only if the
     * whole stream is copied. Any exception, such as a failed connect, is printed and gives false.
     */
    private boolean downloadFile(String url_name, String local_name){
        boolean success = false;
        try {
            URL url = new URL(url_name);
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(5*1000);
            try (InputStream is = conn.getInputStream();
                 OutputStream os = new FileOutputStream(local_name)) {
                byte[] buffer = new byte[4096];
                int len = 0;
                while((len = is.read(buffer)) != -1){
                    os.write(buffer, 0, len);
                }
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Adds one family element that links the given names to this file, replacing any family that
     * already lists the same file, then rewrites the config. Returns false if no builder can be
     * made, the document lacks a familyset, or saving fails.
     */
    private boolean configFont(String filename, JSONArray family_names) throws JSONException{
        String cfgfilename = getCustomFontsConfig();
        File cfgfile = new File(cfgfilename);
        DocumentBuilder xmlbuilder = null;
        Document xmldoc = null;
        try {
            DocumentBuilderFactory xmlfactory = DocumentBuilderFactory.newInstance();
            xmlbuilder = xmlfactory.newDocumentBuilder();
            xmldoc = xmlbuilder.parse(cfgfile);
        } catch (Exception ex){ }
        if (xmlbuilder==null){
            Log.e(TAG, "configCustomFont() create xml builder failed.");
            return false;
        }
        if (xmldoc==null){
            xmldoc = xmlbuilder.newDocument();
            xmldoc.appendChild(xmldoc.createComment("Custom Fonts"));
            xmldoc.appendChild(xmldoc.createElement("familyset"));
        }
        // Only the first familyset is used; a parsed file without one makes the call fail rather
        // than add one.
        Node xmlfamilyset = xmldoc.getElementsByTagName("familyset").item(0);
        if (xmlfamilyset==null){
            Log.e(TAG, "configCustomFont() get xml familyset node failed.");
            return false;
        }
        NodeList xmlfiles = xmldoc.getElementsByTagName("file");
        for (int idx=0; idx<xmlfiles.getLength(); idx++){
            Node file = xmlfiles.item(idx);
            // the file already been configed, delete it
            if (filename.equals(file.getTextContent())){
                // This relies on the family > fileset > file layout written below, so a matching
                // file's grandparent is its family; removing it means a re-configured font
                // replaces its old entry instead of duplicating it.
                Node xmlfamily = file.getParentNode().getParentNode();
                xmlfamilyset.removeChild(xmlfamily);
            }
        }
        // family
        Node xmlfamily = xmldoc.createElement("family");
        xmlfamilyset.appendChild(xmlfamily);
        // nameset
        Node xmlnameset = xmldoc.createElement("nameset");
        xmlfamily.appendChild(xmlnameset);
        for (int idx=0; idx<family_names.length(); idx++){
            String name = family_names.getString(idx);
            Node xmlname = xmldoc.createElement("name");
            xmlnameset.appendChild(xmlname);
            xmlname.setTextContent(name);
        }
        // fileset
        Node xmlfileset = xmldoc.createElement("fileset");
        xmlfamily.appendChild(xmlfileset);
        Node xmlfile = xmldoc.createElement("file");
        xmlfileset.appendChild(xmlfile);
        xmlfile.setTextContent(filename);
        // save
        try{
            Transformer tr = TransformerFactory.newInstance().newTransformer();
            tr.setOutputProperty(OutputKeys.METHOD, "xml");
            tr.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            tr.setOutputProperty(OutputKeys.INDENT, "yes");
            tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            tr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            try (FileOutputStream cfg_out = new FileOutputStream(cfgfilename)) {
                tr.transform(new DOMSource(xmldoc), new StreamResult(cfg_out));
            }
            DiskIOUtils.chmod(cfgfile, 0644);
        } catch (Exception ex){
            Log.e(TAG, "configCustomFont() failed to save config result.");
            ex.printStackTrace();
            return false;
        }
        return true;
    };
    /**
     * Each counter is 0 when idle and 1 while its download runs; each is read and changed only
     * inside blocks synchronized on itself.
     */
    private AtomicInteger mDownloadingDevResFlag = new AtomicInteger(0);
    private AtomicInteger mDownloadingCustomFontFlag = new AtomicInteger(0);

    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Toasts need a Looper thread, so this posts to the main looper and can be called from the
     * download threads.
     */
    private void showToast(final String text){
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Context appctx = mActivity.getApplicationContext();
                Toast.makeText(appctx, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
