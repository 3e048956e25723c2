/*
 * Acts as the "TVBC" pin: each JSON line from the phone either changes the phone-connected flag or
 * becomes one call on the gesture receiver set by setGuestureReceiver. Commands 1 and 2 are
 * handled even with no receiver; every other command is dropped while the receiver is null.
 * Starting and stopping the phone's IME sends one JSON line back through sendMessageToSender and
 * sets the flag that isRemoteImeWorking reports. The link callbacks run on the main looper.
 */
package com.seldanix.service_client;

import android.content.Context;
import android.util.Log;

import org.chromium.content.browser.SeldaNixCustomGuestureReceiver;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TV bridge pin ("TVBC" socket pair): the phone's gesture and IME messages, JSON with "cmd"
 * and the call's arguments named as the SeldaNixCustomGuestureReceiver parameters, become calls
 * on the current gesture receiver (event times are this TV's clock). As the receiver's phone IME
 * client it tells the phone to start and stop its IME.
 */
public class SeldaNixTvBridgeClient extends CastLinkerReceiverPin
        implements SeldaNixCustomGuestureReceiver.PhoneImeClient {
    /**
     * The base class sends this as the first line on connect.
     */
    private static final String mSocketPairId = "TVBC";
    private static final String TAG = "SeldaNixTvBridgeClient";

    /**
     * Key of the integer command in every message in both directions; e.g. {"cmd":5} calls
     * endScroll on the receiver.
     */
    static final String COMMAND_ID = "cmd";
    // phone to TV
    public static final int CMD_ID_PhoneConnected = 1;
    public static final int CMD_ID_PhoneDisconnected = 2;
    public static final int CMD_ID_MoveMouse = 3;          // target_x, target_y, dx, dy
    public static final int CMD_ID_ScrollBy = 4;           // x, y, dx, dy
    public static final int CMD_ID_EndScroll = 5;
    public static final int CMD_ID_FlingBy = 6;            // start_x, start_y, velocity_x, velocity_y
    public static final int CMD_ID_CancelFling = 7;
    public static final int CMD_ID_ScaleBy = 8;            // x, y, factor
    public static final int CMD_ID_EndScale = 9;
    public static final int CMD_ID_ImeText = 10;           // ime_text, start_index, to_del_cnt
    public static final int CMD_ID_ImeEditorAction = 11;   // actionCode
    // TV to phone
    public static final int CMD_ID_StartRemoteIme = 12;    // text
    public static final int CMD_ID_StopRemoteIme = 13;

    private SeldaNixCustomGuestureReceiver mGuestureReceiver = null;
    /**
     * Set only by commands 1 and 2 and cleared when the link drops, so a lost link reads as
     * disconnected until the phone says it is connected again.
     */
    private boolean mPhoneConnected = false;
    /**
     * Tracks only the last start or stop this client sent; no message from the phone and no
     * disconnect changes it.
     */
    private boolean mRemoteImeWorking = false;

    public SeldaNixTvBridgeClient(Context ctx) {
        super(ctx, mSocketPairId);
    }

    /** The receiver of the current core; null while there is none. */
    public void setGuestureReceiver(SeldaNixCustomGuestureReceiver receiver) {
        mGuestureReceiver = receiver;
    }

    @Override
    protected void onConnected() {
        Log.i(TAG, "onConnected");
    }

    @Override
    protected void onDisconnect() {
        Log.i(TAG, "onDisconnect");
        // Clears the flag even when no PhoneDisconnected message arrived; mRemoteImeWorking is
        // left as it is.
        mPhoneConnected = false;
    }

    @Override
    protected void onMessage(String msg) {
        Log.i(TAG, "onMessage msg=" + msg);
        try {
            JSONObject json = new JSONObject(msg);
            // getInt throws for a missing or non-numeric "cmd", as dispatch does for any missing
            // argument; all arguments are read before the call, so a bad message is logged and
            // dropped whole.
            int cmd = json.getInt(COMMAND_ID);
            if (cmd == CMD_ID_PhoneConnected || cmd == CMD_ID_PhoneDisconnected) {
                mPhoneConnected = cmd == CMD_ID_PhoneConnected;
            } else if (mGuestureReceiver != null) {
                // A command number with no case in dispatch is ignored without a log.
                dispatch(mGuestureReceiver, cmd, json);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON error");
        }
    }

    private static void dispatch(SeldaNixCustomGuestureReceiver receiver, int cmd, JSONObject json)
            throws JSONException {
        // Every call gets this TV's wall-clock time at arrival, not the phone's event time.
        long now = System.currentTimeMillis();
        switch (cmd) {
            case CMD_ID_MoveMouse:
                receiver.moveMouse(now, json.getInt("target_x"), json.getInt("target_y"),
                        json.getInt("dx"), json.getInt("dy"));
                break;
            case CMD_ID_ScrollBy:
                // Scroll values keep fractions; mouse, fling and scale-centre values are read with
                // getInt, which truncates, e.g. 12.7 becomes 12.
                receiver.scrollBy(now, (float) json.getDouble("x"), (float) json.getDouble("y"),
                        (float) json.getDouble("dx"), (float) json.getDouble("dy"));
                break;
            case CMD_ID_EndScroll:
                receiver.endScroll(now);
                break;
            case CMD_ID_FlingBy:
                receiver.flingBy(now, json.getInt("start_x"), json.getInt("start_y"),
                        json.getInt("velocity_x"), json.getInt("velocity_y"));
                break;
            case CMD_ID_CancelFling:
                receiver.cancelFling(now);
                break;
            case CMD_ID_ScaleBy:
                receiver.scaleBy(now, json.getInt("x"), json.getInt("y"), (float) json.getDouble("factor"));
                break;
            case CMD_ID_EndScale:
                receiver.endScale(now);
                break;
            case CMD_ID_ImeText:
                receiver.sendRemoteImeText(json.getString("ime_text"), json.getInt("start_index"),
                        json.getInt("to_del_cnt"));
                break;
            case CMD_ID_ImeEditorAction:
                receiver.sendRemoteImeEditorAction(json.getInt("actionCode"));
                break;
        }
    }

    @Override
    public boolean isPhoneConnected() {
        return mPhoneConnected;
    }

    @Override
    public boolean isRemoteImeWorking() {
        return mRemoteImeWorking;
    }

    @Override
    public void startRemoteIme(String text) {
        // Set before sending, so isRemoteImeWorking reads true even when the message is dropped
        // because the pin is not linked.
        mRemoteImeWorking = true;
        try {
            JSONObject json = new JSONObject();
            json.put(COMMAND_ID, CMD_ID_StartRemoteIme);
            json.put("text", text);
            sendMessageToSender(json.toString());
        } catch (JSONException e) {
            // The checked JSON exception is rethrown unchecked to the caller.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void stopRemoteIme() {
        mRemoteImeWorking = false;
        // Built by hand as {"cmd":13}, the same shape startRemoteIme builds with JSONObject.
        sendMessageToSender("{\"" + COMMAND_ID + "\":" + CMD_ID_StopRemoteIme + "}");
    }
}
