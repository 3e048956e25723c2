/*
 * Receives JSON commands on the "L_R_" link and turns each into a JavaScript call in the page held
 * by the content view proxy. The base class drives the callbacks: onConnected and onDisconnect
 * only log, and onMessage passes every message to the parser. The parser reads an integer command
 * and a url, escapes the url, and picks one of six page functions; the three display calls take
 * the url, the three hide calls take none.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.util.Log;

import com.seldanix.service_client.CastLinkerReceiverPin;

import org.chromium.content.browser.SeldaNixContentViewProxy;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteLocalResourceReceiver extends CastLinkerReceiverPin {

    private Context mContext;

    private static final String mSocketPairId = "L_R_";
    private static final String TAG = "RemoteLocalResourceReceiver";
    private SeldaNixContentViewProxy mContentViewProxy;

    /*
     * command ID
     */
    public static final int CMD_ID_displayImage = 1;
    public static final int CMD_ID_displayVideo = 2;
    public static final int CMD_ID_hideImage = 3;
    public static final int CMD_ID_hideVideo = 4;
    public static final int CMD_ID_displayAudio = 5;
    public static final int CMD_ID_hideAudio = 6;

    /**
     * Key of the integer command in each JSON message; its expected values are the six ids above.
     */
    static final String COMMAND_ID = "cmd";
    public RemoteLocalResourceReceiver(Context ctx, SeldaNixContentViewProxy content_view_proxy) {
        super(ctx, mSocketPairId);
        mContext = ctx;
        mContentViewProxy =  content_view_proxy;
    }

    @Override
    protected void onConnected() {
        Log.i(TAG, "onConnected");
    }

    @Override
    protected void onDisconnect() {
        Log.i(TAG, "onDisconnect");
    }

    @Override
    protected void onMessage(String hot_msg) {
        Log.i(TAG, "onMessage msg="+ hot_msg);
	    parseAndSendLocalResourceCmd(hot_msg);
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJsString(String value) {
        if (value == null) return null;
        // Backslashes are doubled first so the backslashes added for quotes and newlines are not
        // doubled again, e.g. it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private void parseAndSendLocalResourceCmd(String hotMsg) {
        String url = null;
        // Zero matches no case, so a message that fails to parse before cmd is read triggers no
        // script call.
        int cmd = 0;
        try {
            JSONObject lr_json_obj = new JSONObject(hotMsg);

           cmd = lr_json_obj.getInt(COMMAND_ID);
           url = lr_json_obj.getString("url");
        } catch (JSONException e) {
           Log.e(TAG,"JSON error");
        }

        // Escaping keeps a quote in the url from closing the single-quoted argument.
        String safeUrl = escapeJsString(url);
        // Any value outside 1 to 6 matches no case and is dropped without a log.
        switch (cmd) {
            case CMD_ID_hideVideo:
                mContentViewProxy.evaluateJavaScript("hideRemoteVideo();");
                break;
            case CMD_ID_displayVideo:
                 mContentViewProxy.evaluateJavaScript("receiveAndDisplayRemoteVideo('"+safeUrl+"');");
                break;
            case CMD_ID_displayImage:
                mContentViewProxy.evaluateJavaScript("receiveAndDisplayRemoteImage('"+safeUrl+"');");
                break;
            case CMD_ID_hideImage:
                mContentViewProxy.evaluateJavaScript("hideRemoteImage();");
                break;
            case CMD_ID_displayAudio:
	            mContentViewProxy.evaluateJavaScript("receiveAndDisplayRemoteAudio('"+safeUrl+"');");
                break;
            case CMD_ID_hideAudio:
	            mContentViewProxy.evaluateJavaScript("hideRemoteAudio();");
                break;
        }
    }
}
