package org.chromium.userlog;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User logs: each is one JSON record POSTed to the log server, whose URL is the JVM setting
 * userlog.url. While it is unset a record is only logged.
 */
public class UserLog {
  private static final String TAG = "UserLog";

  public static final int USER_ACTION_TV_SERVICE_CLIENT_START = 1;
  public static final int USER_ACTION_TV_SERVICE_CLIENT_END = 2;

  private static final String URL_SETTING = "userlog.url";

  // One sender thread keeps the records in the order they were packed.
  private static final ExecutorService sSender = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, TAG);
    t.setDaemon(true);
    return t;
  });

  /**
   * Packs one record and posts it: on the sender thread when async, else on the calling thread.
   */
  public static void packUserLogMessage(int logId, float durationSec, String apkVersionName,
      String contentId, String mainContentId, boolean async) {
    final String record;
    try {
      record = new JSONObject()
          .put("log_id", logId)
          .put("duration", Float.valueOf(durationSec))
          .put("apk_version", apkVersionName)
          .put("content_id", contentId)
          .put("main_content_id", mainContentId)
          .toString();
    } catch (JSONException e) {
      Log.e(TAG, "pack failed: " + e);
      return;
    }
    Runnable post = () -> post(record);
    if (async) {
      sSender.execute(post);
    } else {
      post.run();
    }
  }

  private static void post(String record) {
    String url = System.getProperty(URL_SETTING);
    if (url == null) {
      Log.w(TAG, "no log server set (" + URL_SETTING + "), not posted: " + record);
      return;
    }
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream out = conn.getOutputStream()) {
        out.write(record.getBytes("UTF-8"));
      }
      Log.i(TAG, "posted " + record + " to " + url + ": HTTP " + conn.getResponseCode());
    } catch (IOException e) {
      Log.w(TAG, "post to " + url + " failed: " + e);
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }
}
