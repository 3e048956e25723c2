/*
 * downloadFile writes an item in state "downloading" into the kept list, replacing any earlier
 * item for the same URL, then starts fetch. fetch copies the URL's stream into a file on its own
 * thread and marks the item finished or failed through setState. restoreDownloadList fetches again
 * the items still marked downloading, such as those cut off by a stop. Every list change reads the
 * JSON from preferences, alters it and writes it back under sListLock.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's downloads, exposed to page script as "jDownloadManager". Each file is fetched on a
 * worker thread into the app's download folder under its suggested name. The list of downloads
 * is kept in the app's preferences ("download_list", key "items": a JSON array of items with url,
 * origin_url, name, mime_type, total_size and state), so it outlives a restart.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static final String PREFS = "download_list";
    private static final String KEY_ITEMS = "items";
    private static final String STATE_DOWNLOADING = "downloading";
    private static final String STATE_FINISHED = "finished";
    private static final String STATE_FAILED = "failed";
    // every read-modify-write of the list, by any instance, goes under this lock
    private static final Object sListLock = new Object();

    private final Context mContext;

    public DownloadManager(Context context) {
        mContext = context;
    }

    public void downloadFile(String download_url, String origin_download_url, String suggest_name,
                             String mime_type, long total_size_bytes) {
        // getName keeps only the last path part, so "a/b/x.mp4" is saved as "x.mp4" in the
        // download folder. A null name is treated as empty.
        String name = new File(suggest_name != null ? suggest_name : "").getName();
        if (name.isEmpty()) {
            // An empty name falls back to URLUtil's guess from the URL and MIME type.
            name = URLUtil.guessFileName(download_url, null, mime_type);
        }
        JSONObject item = new JSONObject();
        try {
            item.put("url", download_url);
            item.put("origin_url", origin_download_url);
            item.put("name", name);
            item.put("mime_type", mime_type);
            item.put("total_size", total_size_bytes);
            item.put("state", STATE_DOWNLOADING);
        } catch (JSONException e) {
            Log.e(TAG, "downloadFile(): " + e.getMessage());
            return;
        }
        // Reading, filtering and writing share one lock, so a concurrent setState cannot slip in
        // between them and be lost.
        synchronized (sListLock) {
            JSONArray items = readItems();
            JSONArray kept = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                // Earlier items with the same URL are dropped, so the list holds one item per URL,
                // and downloading it again resets its state.
                if (!download_url.equals(items.optJSONObject(i).optString("url"))) {
                    kept.put(items.optJSONObject(i));
                }
            }
            kept.put(item);
            writeItems(kept);
        }
        // fetch starts only after the item is written, so its later setState finds the item.
        fetch(download_url, name);
    }

    /** The kept list, as its JSON string. */
    @JavascriptInterface
    public String getDownloadList() {
        synchronized (sListLock) {
            return readItems().toString();
        }
    }

    /** Reads the list back and fetches again the items that had not finished. */
    public void restoreDownloadList() {
        JSONArray items;
        // Only the read is locked; each fetch thread takes the lock itself when it records its
        // state.
        synchronized (sListLock) {
            items = readItems();
        }
        Log.i(TAG, "restoreDownloadList(): " + items);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (STATE_DOWNLOADING.equals(item.optString("state"))) {
                fetch(item.optString("url"), item.optString("name"));
            }
        }
    }

    private void fetch(final String download_url, final String name) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This is the app's own folder on external storage. It is null when that storage
                // is unavailable, and the item then ends as failed.
                File dir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                boolean success = false;
                try {
                    if (dir == null) {
                        throw new IOException("no download folder");
                    }
                    URLConnection conn = new URL(download_url).openConnection();
                    // Connecting is given 10 seconds.
                    conn.setConnectTimeout(10 * 1000);
                    try (InputStream is = conn.getInputStream();
                         OutputStream os = new FileOutputStream(new File(dir, name))) {
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            os.write(buffer, 0, len);
                        }
                    }
                    success = true;
                } catch (IOException e) {
                    Log.e(TAG, "download " + download_url + " failed: " + e);
                }
                // Any IOException, including the missing-folder case above, records the item as
                // failed.
                setState(download_url, success ? STATE_FINISHED : STATE_FAILED);
            }
        }, "download").start();
    }

    private void setState(String download_url, String state) {
        Log.i(TAG, download_url + ": " + state);
        synchronized (sListLock) {
            JSONArray items = readItems();
            try {
                for (int i = 0; i < items.length(); i++) {
                    // Every item with this URL is updated. If none is left, nothing changes, but
                    // the list is still written back.
                    if (download_url.equals(items.optJSONObject(i).optString("url"))) {
                        items.optJSONObject(i).put("state", state);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "setState(): " + e.getMessage());
            }
            writeItems(items);
        }
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private JSONArray readItems() {
        try {
            // A missing key reads as "[]", an empty list. Stored text that is not valid JSON also
            // yields an empty list, which the next write replaces.
            return new JSONArray(prefs().getString(KEY_ITEMS, "[]"));
        } catch (JSONException e) {
            Log.e(TAG, "readItems(): " + e.getMessage());
            return new JSONArray();
        }
    }

    private void writeItems(JSONArray items) {
        // commit writes synchronously, so the stored list is in place before the caller releases
        // the lock.
        prefs().edit().putString(KEY_ITEMS, items.toString()).commit();
    }
}
