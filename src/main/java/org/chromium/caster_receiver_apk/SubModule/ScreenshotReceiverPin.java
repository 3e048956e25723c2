/*
 * Answers screenshot requests arriving on the "SSPn" link. A message beginning with
 * startScreenshot starts an asynchronous capture through the activity's runtime proxy. The
 * callback writes the bitmap as a PNG to /sdcard/screenshot.png, builds a JSON reply holding an
 * http url for that file at the local IP and the HttpServerHelper port, and sends it back through
 * sendMessageToSender. The constructor requires the context to be the TvMainActivity, because the
 * capture goes through it.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.seldanix.service_client.CastLinkerReceiverPin;

import cn.seldanix.base.HttpServerHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.SeldaNixContentViewProxy;
import org.chromium.content_public.browser.ContentBitmapCallback;
import org.chromium.userlog.CommonFunc;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenshotReceiverPin extends CastLinkerReceiverPin {

    private static final String mSocketPairId = "SSPn";
    private static final String TAG = "SampleReceiverPin";

    /**
     * onConnected sets this and onDisconnect clears it.
     */
    private boolean isConnected = false;
    private SeldaNixContentViewProxy mContentViewProxy = null ;
    private TvMainActivity mActivity;

    public ScreenshotReceiverPin(Context ctx) {
        super(ctx, mSocketPairId);
	    // The cast throws ClassCastException at construction if ctx is any other Context.
	    mActivity = (TvMainActivity)ctx;
    }

    @Override
    protected void onConnected() {
        Log.i(TAG,  "onConnected" );
        isConnected = true ;
    }

    @Override
    protected void onDisconnect() {
        Log.i(TAG, "onDisconnect");
        isConnected = false;
    }

    @Override
    protected void onMessage(String hot_msg ) {
        Log.i(TAG, "onMessage msg="+ hot_msg);

        // indexOf equal to 0 accepts any message that starts with the keyword, and any text after
        // it is ignored.
        if( hot_msg.indexOf("startScreenshot") == 0 ){
		    getScreenshot();
	    }
    }

    public boolean IsConnected() {
        return isConnected;
    }

    private void CompleteScreenshot(String url) {
	    sendMessageToSender( url);
    }

    public void SetContentViewProxy( SeldaNixContentViewProxy content_view_proxy ) {
	    mContentViewProxy = content_view_proxy ;
    }
    
    private void getScreenshot()
    {
		    mActivity.getRuntimeProxy().takeScreenshot(new ContentBitmapCallback() {
			    @Override
			    public void onFinishGetBitmap(Bitmap bitmap, int response) {
				    onScreenShotDone(bitmap);
			    }
		   });
    }

    private void onScreenShotDone(Bitmap shot) {
	    if( shot != null ){
		    try {
            // Every capture overwrites this one fixed path, so a later request replaces the file
            // an earlier url points to.
            FileOutputStream fos = new FileOutputStream("/sdcard/screenshot.png");
            if ( fos != null ) {
			    shot.compress(Bitmap.CompressFormat.PNG, 90, fos);
			    fos.flush();
			    fos.close();
            }
		    }
		    catch ( FileNotFoundException e ) {
            Log.e(TAG, "savepc start file not found");
            e.printStackTrace();
            return;
		    }
		    catch ( IOException e ) {
		    	Log.e(TAG, "savepc start io exception");
            e.printStackTrace();
            return;
		    }

		    // A file that could not be written sends nothing back, as a null bitmap does.
		    try
		    {
            JSONObject reply_json = new JSONObject();
           	CommonFunc.getInstance().GetLocalIpAddress();
            String ipAddr = CommonFunc.getInstance().getLocalIpAddress();
            String url = "http://"+ipAddr+":"+HttpServerHelper.PORT+"/sdcard/screenshot.png";
            reply_json.put( "url", url );
            CompleteScreenshot( reply_json.toString() );
		    }
		    catch( JSONException ex )
		    {
            // The JSONException is rethrown unchecked, so it propagates out of the screenshot
            // callback instead of being logged.
            throw new RuntimeException(ex);
		    }
	    }
	    else
	    {
		    Log.e(TAG, "onScreenShotDone(): take screen shot failed");
	    }
    }

}
