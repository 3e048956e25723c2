/*
 * A SurfaceView that gives its surface to the bridge's local player proxy while the surface
 * exists, and sizes itself from stored override values instead of the parent's measure specs.
 * relayoutVideo stores a rectangle, puts its position into the top and left margins of the
 * FrameLayout parameters and requests a layout, after which onMeasure reports the stored size.
 * After addToNewParent, the next relayout first fills the stored full-screen size, then re-applies
 * the requested rectangle 500 ms later through a Handler.
 */
package org.chromium.media;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.chromium.base.Log;

public class SeldaNixCustomVideoView extends SurfaceView {
    private static final String TAG = "cr.media";
	/**
	 * The override fields hold the last rectangle given to relayoutVideo; onMeasure reports the
	 * width and height, and the margins carry left and top.
	 */
	protected int _overrideWidth  = 480;
	protected int _overrideHeight = 360;
	protected int _overrideTop    = 0;
	protected int _overrideLeft   = 0;		
		
    /**
     * Full-screen size used by the first layout after addToNewParent; it stays 1280x720 if
     * addToNewParent was never called.
     */
    private int _fullWidth  = 1280;
    private int _fullHeight = 720;
    private boolean _fullScreenSizeSet = false;
    private boolean _firstLayout = true;
    /**
     * Pending re-layout posted by the first layout, kept so that a newer relayout can cancel it
     * before it runs.
     */
    private Runnable _delayedSecondLayout = null;
    
    /**
     * Created on the constructing thread, so the delayed runnable runs on that thread's looper.
     */
    Handler mPlayerThreadHandler = new Handler();
        
    public SeldaNixCustomVideoView(Context context, final MediaPlayerBridge media_player_bridge) {
        super(context);

        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.w(TAG, "CustomVideoView(): surfaceCreated");
                // The proxy builds its MediaPlayer only once it has both a surface and a data
                // source, so the surface arriving here can start player setup.
                media_player_bridge.getLocalPlayerProxy().setDisplay(holder);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.w(TAG, "CustomVideoView(): surfaceDestroyed");
                // The display is detached before release so the player stops drawing to a surface
                // that is going away.
                media_player_bridge.getLocalPlayerProxy().setDisplay(null);
                media_player_bridge.getLocalPlayerProxy().release();
            }
        });
        setZOrderOnTop(false);
        setZOrderMediaOverlay(false);
    }
    
	public void addToNewParent(int fullWidth, int fullHeight)
	{
	    _fullWidth  = fullWidth;
	    _fullHeight = fullHeight;
	    _fullScreenSizeSet = true;
	    _firstLayout = true;
	}
	
	public void relayoutVideo(int left, int top, int width, int height) 
	{
	    // Every call drops a pending delayed layout, so only the latest request is applied after
	    // the 500 ms delay.
	    if (_delayedSecondLayout != null) {
	        mPlayerThreadHandler.removeCallbacks(_delayedSecondLayout);
	        _delayedSecondLayout = null;
	    }
	    
	    // The first layout goes full size; the requested one follows after a delay
	    if ( _firstLayout ) {
	        final int relayout_left = left;
	        final int relayout_top = top;
	        final int relayout_width = width;
	        final int relayout_height = height;
	        
	        _delayedSecondLayout = new Runnable() {

	            @Override
	            public void run() {
	                relayoutVideo(relayout_left, relayout_top, relayout_width, relayout_height);
	            }
	            
	        };
	        
	        // Example: relayoutVideo(100, 50, 640, 360) right after addToNewParent(1920, 1080)
	        // shows the view at 0,0 at 1920x1080, and 500 ms later the runnable calls back with
	        // 100,50,640,360, which then takes the normal path.
	        mPlayerThreadHandler.postDelayed(_delayedSecondLayout, 500);
	        
	        if ( !_fullScreenSizeSet ) {
	            Log.w(TAG, "relayoutVideo(): use default 1280,720");
	        }
	        
	        left = 0;
	        top = 0;
	        width = _fullWidth;
	        height = _fullHeight;
	        
	        _firstLayout = false;
	    }
	    
		_overrideHeight = height;
		_overrideWidth = width;
		_overrideTop = top;
		_overrideLeft = left;
		
		// The cast requires FrameLayout parameters, so the view must sit in a FrameLayout.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
		if(_firstLayout)
		  params.setMargins(0, 0, 0, 0);
		else 
		  params.setMargins(left, top, 0, 0);
		
		setLayoutParams(params); 
		
		Log.d(TAG,"relayoutVideo left="+left+" top="+top+" width="+width+" height="+height);
		requestLayout(); 
		invalidate();
	}
	
	public void relayoutFullVideo() {
	    relayoutVideo(0, 0, _fullWidth, _fullHeight);
	}
	
	private void relayoutVideo() {
	    relayoutVideo(_overrideLeft, _overrideTop, _overrideWidth, _overrideHeight);
	}
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)  
	{  
		Log.e(TAG,"onMeasure(): _overrideWidth="+_overrideWidth+" _overrideHeight="+_overrideHeight);
		// The parent's specs are ignored; the size comes only from relayoutVideo.
		setMeasuredDimension(_overrideWidth, _overrideHeight);;  
	}  
}
