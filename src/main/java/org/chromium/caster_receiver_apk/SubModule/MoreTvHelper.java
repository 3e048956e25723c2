/*
 * Bridges page JavaScript and MoretvVideoParser. Each parse request records a pending entry with
 * the page url, the success callback name, the error callback name and whether the full result is
 * wanted. The entry is added to cb_map before the parser is asked. The parser answers through
 * notifyParseResult, which finds the entry and evaluates the matching callback in the content
 * view. initVideoParser must run before any request, or the request is answered at once through
 * sendNotInitError. getHttpAgentUrlWithHeader and setTargetDefinition use the parser without
 * checking it.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.seldanix.moretvadapter.MoretvVideoParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.SeldaNixContentViewProxy;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreTvHelper implements MoretvVideoParser.ParseResultCallback {

  private static final String TAG = "MoreTvHelper";
  /**
   * Default error callback, a function inside the page's cast iframe, used when no error callback
   * is given.
   */
  private static final String mParseErrorCallback = "iframe_page_cast_.contentWindow.playErrorCallback";
  private MoretvVideoParser mVideoParser = null;
  /**
   * Pending requests in the order they were made; notifyParseResult removes one entry per result.
   */
  private ArrayList<parse_callback_map> cb_map = new ArrayList<parse_callback_map>();
  Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
  private TvMainActivity mTvMainActivity;

  public MoreTvHelper(TvMainActivity activity) {
    mTvMainActivity = activity;
  }

  public void parseVideo(String raw_url, boolean needCrack, final String callback) {
      Log.i(TAG, "parse for: " + raw_url);
      String cb = null;
     // An empty or missing callback is stored as null, so a later success result is dropped
     // without a call while the entry is still removed.
     if(callback != null && !callback.isEmpty()) {
         cb = callback;
      } else {
         Log.e(TAG, "parseVideo: callback not found");
     }
     if (mVideoParser != null) {
        parse_callback_map map = new parse_callback_map();
        map.url = raw_url;
        map.callback_ = cb;
        map.err_callback_ = mParseErrorCallback;
        map.needMoreinfo = false;
        cb_map.add(map);
        mVideoParser.parseVideo(raw_url, needCrack);
    } else {
        // Without a parser, this variant reports the failure to the success callback itself.
        sendNotInitError(raw_url, callback);
        Log.e(TAG, "parseVideo: VideoParser not initialized");
    }
  }

  private void sendNotInitError(String rawurl, String callback) {
      JSONObject jsonObj = new JSONObject();
      try {
          jsonObj.put("status", false);
          // -1 marks the parser-not-initialized failure in the status object.
          jsonObj.put("res", -1);
          jsonObj.put("htmlUrl", rawurl);
      } catch (JSONException e) {
          e.printStackTrace();
      }
      // The JSON is quoted into a JavaScript string literal, so the callback receives text rather
      // than an object, as in cb("{\"status\":false,...}").
      mTvMainActivity.quickGet(SeldaNixContentViewProxy.class)
          .evaluateJavaScript(callback + "(" + JSONObject.quote(jsonObj.toString()) + ")");
  }

  public void parseVideo2(String raw_url, boolean needCrack, final String callback, final String callback_err) {
      String cb = null;
      // Starts from the default error callback and is replaced only by a non-empty callback_err.
      String err_cb = mParseErrorCallback;
      if (mVideoParser != null) {
         if(callback != null && !callback.isEmpty()) {
            cb = callback;
         } else {
            Log.e(TAG, "parseVideo2: callback not found");
         }
         if(callback_err != null && !callback_err.isEmpty()) {
            err_cb = callback_err;
         }
         parse_callback_map map = new parse_callback_map();
         map.url = raw_url;
         map.callback_ = cb;
         map.err_callback_ = err_cb;
         map.needMoreinfo = false;
         cb_map.add(map);
         mVideoParser.parseVideo(raw_url, needCrack);
     } else {
         // The 2 variants send the not-initialized failure to callback_err instead of the success
         // callback.
         sendNotInitError(raw_url, callback_err);
         Log.e(TAG, "parseVideo2: VideoParser not initialized");
     }
  }

  public String getHttpAgentUrlWithHeader(String m3u8_url, HashMap<String, String> header) {
    // Requires initVideoParser to have run, as mVideoParser is used directly.
    return mVideoParser.getHttpAgentUrlWithHeader(m3u8_url, header);
  }

  public void setTargetDefinition(String def) {
    mVideoParser.setTargetDefinition(def);
  }

  public void parseVideoInfo(String raw_url, boolean needCrack, final String callback) {
    String cb = null;
    if (mVideoParser != null) {
        if(callback != null && !callback.isEmpty()) {
          cb = callback;
        } else {
           Log.e(TAG, "parseVideoInfo: callback not found");
        }
        parse_callback_map map = new parse_callback_map();
        map.url = raw_url;
        map.callback_ = cb;
        map.err_callback_ = mParseErrorCallback;
        // needMoreinfo true makes notifyParseResult pass the whole result JSON even when a
        // preferredUrl exists.
        map.needMoreinfo = true;
        cb_map.add(map);
        mVideoParser.parseVideo(raw_url, needCrack);
    } else {
        sendNotInitError(raw_url, callback);
        Log.e(TAG, "parseVideoInfo: VideoParser not initialized");
     }
  }

  public void parseVideoInfo2(String raw_url, boolean needCrack, final String callback, final String callback_err) {
      String cb = null;
      String err_cb = mParseErrorCallback;
      if (mVideoParser != null) {
        if(callback != null && !callback.isEmpty()) {
          cb = callback;
        } else {
           Log.e(TAG, "parseVideoInfo2: callback not found");
        }
        if(callback_err != null && !callback_err.isEmpty()) {
          err_cb = callback_err;
        }
        parse_callback_map map = new parse_callback_map();
        map.url = raw_url;
        map.callback_ = cb;
        map.err_callback_ = err_cb;
        map.needMoreinfo = true;
        cb_map.add(map);
        mVideoParser.parseVideo(raw_url, needCrack);
      } else {
        sendNotInitError(raw_url, callback_err);
        Log.e(TAG, "parseVideoInfo2: VideoParser not initialized");
      }
  }


  public void initVideoParser() {
    // Registers this object as the parser's result callback, so every result arrives in
    // notifyParseResult.
    mVideoParser = new MoretvVideoParser(mTvMainActivity.getActualActivity(),this);
  }

  @Override
  public void notifyParseResult(boolean status, String htmlUrl, String m3u8_result) {
      Log.i(TAG, "parsed result for html url: " + htmlUrl);
      String preferredUrl = "";
      try {
          // If the result is not JSON or lacks preferredUrl, preferredUrl stays "", which selects
          // the full-result branch below.
          JSONObject obj = new JSONObject(m3u8_result);
          preferredUrl = obj.getString("preferredUrl");
      } catch (JSONException e) {
          e.printStackTrace();
      }
      if (status) {
          if (htmlUrl != null)
          {
              for (int i=0; i < cb_map.size(); ++i) {
                    // Matches when the stored url is a substring of the reported one, so an entry
                    // "a/b" matches "a/b?x=1". Only the first matching entry is answered and
                    // removed.
                    if(htmlUrl.indexOf(cb_map.get(i).url) > -1) {
                      if (cb_map.get(i).callback_ != null) {
                        // Passes the whole result for info requests or when no preferred url was
                        // found; otherwise only the preferred url, each quoted as a JavaScript
                        // string.
                        if (cb_map.get(i).needMoreinfo || preferredUrl == null || preferredUrl.isEmpty()) {
                          mTvMainActivity.quickGet(SeldaNixContentViewProxy.class).evaluateJavaScript(cb_map.get(i).callback_ + "(" + JSONObject.quote(m3u8_result) + ")");
                        } else {
                          mTvMainActivity.quickGet(SeldaNixContentViewProxy.class).evaluateJavaScript(cb_map.get(i).callback_ + "(" + JSONObject.quote(preferredUrl) + ")");
                        }
                      }
                      cb_map.remove(i);
                      break;
                    }
              }
          } else {
            // Without a url to match, the oldest pending entry is taken as the one answered.
            if (cb_map.size() > 0 && cb_map.get(0).callback_ != null) {
             if (cb_map.get(0).needMoreinfo || preferredUrl == null || preferredUrl.isEmpty()) {
                      mTvMainActivity.quickGet(SeldaNixContentViewProxy.class).evaluateJavaScript(cb_map.get(0).callback_ + "(" + JSONObject.quote(m3u8_result) + ")");
              } else {
                      mTvMainActivity.quickGet(SeldaNixContentViewProxy.class).evaluateJavaScript(cb_map.get(0).callback_ + "(" + JSONObject.quote(preferredUrl) + ")");
              }
            }
           cb_map.remove(0);
          }
      } else {
        if (htmlUrl != null)
        {
            for (int i=0; i < cb_map.size(); ++i) {
                  if(htmlUrl.indexOf(cb_map.get(i).url) > -1) {
                    if (cb_map.get(i).err_callback_ != null) {
                      // The error callback is called with no arguments.
                      mTvMainActivity.quickGet(SeldaNixContentViewProxy.class).evaluateJavaScript(cb_map.get(i).err_callback_ + "()");
                      }
                      cb_map.remove(i);
                      break;
                  }
              }
        } else {
          if (cb_map.size() > 0 && cb_map.get(0).err_callback_ != null) {
             mTvMainActivity.quickGet(SeldaNixContentViewProxy.class).evaluateJavaScript(cb_map.get(0).err_callback_ + "()");
          }
          cb_map.remove(0);
        }
      }
  }

  /**
   * One pending parse request; url is matched against the reported html url.
   */
  private class parse_callback_map {
      public  String url;
      public  String callback_;
      public  String err_callback_;
      public  boolean needMoreinfo;
  }
}
