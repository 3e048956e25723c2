/*
 * Tracks network connectivity for the TV activity and pushes it to the web page.
 * updateNetworkStatus reads NetConnectionHelper and sets the link status to "1" or "0" along with
 * the link type name. The first time a connection is seen, it runs the startup listeners once.
 * Reporting is held back on the constructor's first check; after that, each change is posted to
 * the page as JSON and also closes the splash screen or the network dialog. The constructor keeps
 * that order: first check, clear the flag, then register for NetConnectionHelper change callbacks.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.seldanix.custom_dialog.CustomDialog;
import cn.seldanix.process_utils.NetConnectionHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.chromium.caster_receiver_apk.R;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.SeldaNixContentViewProxy;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkStatusUi {

  private static final String TAG = "NetworkStatusUi";
  protected TvMainActivity mTvMainActivity;
  protected Context mContext;
  protected CustomDialog mNetConfigDialog = null;
  private NetworkChangeReceiver mNetReceiver;
  protected boolean mIsHomepageReady = false;   //首页是否加载成功
  private String mLinkTypeName = "";
  private String mLinkstatus = "";  //net status: 0=disconnected,1=connected,2=connected but cannot access the Internet
  private boolean mIsNetworkConnected = false;

  public interface StartUpNetworkReadyListener {
    void onNetworkReady();
  }

  private List<StartUpNetworkReadyListener> mStartUpNetworkReadyListeners =
    new ArrayList<StartUpNetworkReadyListener>();

  /**
   * Becomes true on the first connected check and is never reset.
   */
  private boolean mNetworkFirstReady = false;
  /**
   * True only during the constructor's first updateNetworkStatus, which suppresses page reports
   * and dialog changes.
   */
  private boolean mNetworkFirstCheck = true;
  Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

  public NetworkStatusUi(TvMainActivity activity) {
    mTvMainActivity = activity;
    mContext = activity.getActualActivity();
    updateNetworkStatus();
    mNetworkFirstCheck = false;
    registerStatusReceiver();
  }

  public void addNetFirstReadyListener(StartUpNetworkReadyListener new_listener) {
    // Once the network is first ready, the listener list has been set to null, so late listeners
    // are called directly instead of being added.
    if (mNetworkFirstReady) {
      new_listener.onNetworkReady();
    } else {
      mStartUpNetworkReadyListeners.add(new_listener);
    }
  }

  public void registerStatusReceiver() {
    NetConnectionHelper.registerNetStatusListener(new Runnable() {
      @Override
      public void run() {
        updateNetworkStatus();
      }
    });
  }

  public boolean isNetworkOK() {
    return mIsNetworkConnected;
  }

  public void tiggerNetworkTypeReport() {
    reportNetworkTypeStatus(mLinkstatus, mLinkTypeName);
  }

  public String getNetworkTypeReport() {
    JSONObject network_json_obj = new JSONObject();
    // Returned unchanged if building the JSON throws.
    String report = "{}";
    try {
      network_json_obj.put("type", "network");
      network_json_obj.put("net_status", mLinkstatus);
      network_json_obj.put("net_type", mLinkTypeName);
      report = network_json_obj.toString();
    } catch (JSONException e) {

    }
    return report;
  }

  public void notifyHomepageReady() {
    mIsHomepageReady = true;
  }

  private void reportNetworkTypeStatus(final String linkstatus, final String linkTypeName) {
    // Posted to the main looper so the page is touched from the main thread whatever thread
    // reports.
    mMainThreadHandler.post(new Runnable() {
      @Override
      public void run() {
        if (contentViewProxy() != null) {
          try {
            JSONObject network_json_obj = new JSONObject();
            network_json_obj.put("type", "network");
            network_json_obj.put("net_status", linkstatus);
            network_json_obj.put("net_type", linkTypeName);
            // The JSON is wrapped in single quotes, so the page function receives it as a string.
            contentViewProxy().evaluateJavaScript("iframe_page_cast_.contentWindow.dispatchNetworkTypeStatus(" + "'" + network_json_obj.toString() + "'" + ")");
          } catch (JSONException e) {
            Log.e(TAG, "getnetworkInfo JSON error");
          }
        }
      }
    });
  }

  protected void showNetworkConfigDialog() {
  }

  private void closeNetworkConfigDialog() {
    if (mNetConfigDialog != null) {
      mNetConfigDialog.dismiss();
      mNetConfigDialog = null;
    }
  }

  private void testInternetInThread() {
  }

  private SeldaNixContentViewProxy contentViewProxy() {
    return mTvMainActivity.quickGet(SeldaNixContentViewProxy.class);
  }

  private boolean isInternetReachable() {
    boolean reachable = false;
    try {
      //make a URL to a known source
      URL url = new URL("https://www.baidu.com");
      //open a connection to that source
      HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
      urlc.setConnectTimeout(3000);
      //trying to retrieve data from the source. If there
      //is no connection, this line will fail
      urlc.connect();
      Log.i(TAG, "isInternetReachable(): status code=" + urlc.getResponseCode());
      // A temporary redirect also counts as reachable.
      reachable = (urlc.getResponseCode() == HttpURLConnection.HTTP_OK || urlc.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return reachable;
  }

  private void showNetworkNoReachableHint() {
    //Toast CANNOT be called in non-UI thread
    Toast.makeText(mTvMainActivity.getActualActivity(), mTvMainActivity.getResources().getString(R.string.TVnetworkanomalies), Toast.LENGTH_LONG).show();
    showNetworkConfigDialog();
    testInternetInThread();
    mLinkstatus = "2";
    reportNetworkTypeStatus(mLinkstatus, mLinkTypeName);
  }

  private void updateNetworkStatus() {
    if (NetConnectionHelper.isConnected()) {
      mLinkstatus = "1";
      mLinkTypeName = NetConnectionHelper.getLinkTypeName();
      mIsNetworkConnected = true;
      if (!mNetworkFirstReady) {
        // Listeners run on the first connected check only, in the order they were added.
        for (int j = 0; j < mStartUpNetworkReadyListeners.size(); ++j) {
          mStartUpNetworkReadyListeners.get(j).onNetworkReady();
        }
        mNetworkFirstReady = true;
        // Dropping the list releases the listeners; later ones go through the direct call in
        // addNetFirstReadyListener.
        mStartUpNetworkReadyListeners = null;
      }
    } else {
      mIsNetworkConnected = false;
      mLinkstatus = "0";
      mLinkTypeName = "";
    }
    Log.i(TAG, "reportNetworkTypeStatus is_connected=" + mIsNetworkConnected
            + " firstCheck=" + mNetworkFirstCheck + " firstReady=" + mNetworkFirstReady);
    if (!mNetworkFirstCheck) {
      reportNetworkTypeStatus(mLinkstatus, mLinkTypeName);
      if (!mIsNetworkConnected) {
        // Losing the connection also closes the splash screen.
        mTvMainActivity.closeSplashScreen();
        showNetworkConfigDialog();
      } else {
        closeNetworkConfigDialog();
      }
      if (mIsNetworkConnected) {
        testInternetInThread();
      }
    }
  }

  private class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      updateNetworkStatus();
    }
  }
}
