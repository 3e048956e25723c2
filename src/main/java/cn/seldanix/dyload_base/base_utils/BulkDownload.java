/*
 * Fetches the items of a JSON array over HTTP in order, writes each body to a file in a local
 * directory and records that file's path back into the item. syncDownload builds each URL and
 * local name. download streams one file and reports progress scaled to the whole list. The first
 * HTTP or I/O failure deletes that item's file and ends the run. An interrupt of the calling
 * thread ends it with InterruptedException.
 */
package cn.seldanix.dyload_base.base_utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a list of files, one after the other, into a local dir.
 */
public class BulkDownload
{
    private static final String TAG = "BulkDownload";

    public interface Listener {
        /** Percent (0..100) of the whole list done. */
        void onProgress(double percent);
    }

    /**
     * The file name the URL's path ends with (query left out), "index" when it ends with "/".
     */
    public static String convertPathToLocalName(String url)
    {
        String path = url.replaceAll("[?#].*$", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() ? "index" : name;
    }

    public int syncDownload(String base_url, String local_dir, JSONArray items)
            throws JSONException, InterruptedException
    {
        return syncDownload(base_url, local_dir, items, null);
    }

    /**
     * Fetches each item's "url" (after base_url when one is given) into local_dir under the item's
     * "name", or convertPathToLocalName's name, and sets the item's "local_path". Returns 0 when
     * all succeeded, -1 at the first failure.
     */
    public int syncDownload(String base_url, String local_dir, JSONArray items, Listener l)
            throws JSONException, InterruptedException
    {
        int count = items.length();
        for (int idx = 0; idx < count; idx++) {
            JSONObject item = items.getJSONObject(idx);
            String url = (base_url != null ? base_url : "") + item.getString("url");
            String name = item.optString("name", convertPathToLocalName(url));
            File local = new File(local_dir, name);
            try {
                // idx and count let download report its progress as a share of the whole list
                // instead of this file alone.
                download(url, local, l, idx, count);
            } catch (IOException e) {
                Log.e(TAG, "download " + url + " failed: " + e);
                // Only this item's file is removed. Items already fetched keep their files and
                // their "local_path".
                local.delete();
                return -1;
            }
            item.put("local_path", local.getPath());
            Log.i(TAG, "downloaded " + url + " to " + local.getPath());
        }
        return 0;
    }

    private void download(String url, File local, Listener l, int idx, int count)
            throws IOException, InterruptedException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            // This is -1 when the server sends no Content-Length, and then only the end-of-file
            // progress call is made.
            long total = conn.getContentLengthLong();
            long done = 0;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(local);
            try {
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) > 0; ) {
                    // Checked once per chunk. Thread.interrupted also clears the thread's
                    // interrupt flag, and the exception carries the interrupt to the caller.
                    if (Thread.interrupted()) {
                        throw new InterruptedException("download of " + url + " interrupted");
                    }
                    out.write(buf, 0, n);
                    done += n;
                    if (l != null && total > 0) {
                        // Example: idx 1 of count 4 with 512 of 1024 bytes written gives (1 + 0.5)
                        // * 100 / 4 = 37.5.
                        l.onProgress((idx + (double) done / total) * 100D / count);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (l != null) {
                // Reports the item's full share even when the length was unknown, so idx 1 of 4
                // gives 50.
                l.onProgress((idx + 1) * 100D / count);
            }
        } finally {
            conn.disconnect();
        }
    }
}
