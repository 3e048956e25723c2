/*
 * Listens on the "RVC_" link and forwards video play and stop commands to the page through the
 * content view proxy. onMessage hands each message to the parser, which reads only the integer cmd
 * field. For play it passes the whole escaped JSON message to the page's parseAndPlayCastedVideo,
 * and for stop it calls stopCastedVideo with no argument.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.seldanix.service_client.CastLinkerReceiverPin;

import org.chromium.content.browser.SeldaNixContentViewProxy;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteVideoCastReceiver extends CastLinkerReceiverPin {


    private static final String mSocketPairId = "RVC_";
    private static final String TAG = "RemoteVideoCastReceiver";
    private Context mContext;
    private SeldaNixContentViewProxy mContentViewProxy;

    static final String COMMAND_ID = "cmd";
    public static final int CMD_ID_PlayVideo = 1;
    public static final int CMD_ID_StopVideo = 2;

    private Handler mMainThreadHandler = null;
    public RemoteVideoCastReceiver(Context ctx, SeldaNixContentViewProxy content_view_proxy) {
        super(ctx, mSocketPairId);
        mContext = ctx;
	    mContentViewProxy = content_view_proxy;
    }

    @Override
    protected void onConnected() {
        Log.i(TAG, "onConnected");
    }

    @Override
    protected void onDisconnect() {
        Log.i(TAG, "onDisconnected");
    }

    @Override
    protected void onMessage(String hot_msg) {
        Log.i(TAG, "onMessage:" + hot_msg);
	    parseAndSendVideoCastCmd(hot_msg);
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJsString(String value) {
        if (value == null) return null;
        // Backslashes are replaced first so those added for quotes and newlines stay single, e.g.
        // a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private void parseAndSendVideoCastCmd(String hotMsg) {
        // Zero matches neither case, so unparsable JSON or a missing cmd causes no script call.
        int cmd = 0;
        try {
            JSONObject cmd_json_obj = new JSONObject(hotMsg);
            cmd = cmd_json_obj.getInt(COMMAND_ID);
        } catch (JSONException e) {
            Log.e(TAG,"JSON error");
        }

        switch (cmd) {
            case CMD_ID_PlayVideo:
                // The page receives the full message text rather than one field, so it parses the
                // JSON itself; escaping lets quotes and backslashes in that text reach it
                // unchanged.
                mContentViewProxy.evaluateJavaScript("parseAndPlayCastedVideo('"+escapeJsString(hotMsg)+"');");
                break;
            case CMD_ID_StopVideo:
	            mContentViewProxy.evaluateJavaScript("stopCastedVideo();");
                break;
        }
    }
}
