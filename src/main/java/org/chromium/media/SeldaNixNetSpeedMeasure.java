/*
 * Samples this app's received bytes every 500 ms on a background thread, keeps the highest
 * per-interval rate of one run, and folds that peak into the lowest and highest peaks stored in
 * the default shared preferences. getInstance returns a lazily created singleton.
 * startMeasureAsync runs one measurement, refuses overlap through mIsRunning, and clears the
 * singleton when done, so the next getInstance creates a new one. stopMeasureAsync ends sampling
 * early, and getNetSpeed reads the stored values, giving 0 when none exist.
 */
package org.chromium.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.preference.PreferenceManager;

import java.nio.FloatBuffer;

import org.chromium.base.Log;

/*
 * Measures the peak receive speed of this app and keeps the lowest and highest
 * measured peaks in the shared preferences.
 */
public class SeldaNixNetSpeedMeasure {
    private static final String TAG = "cr.media";
    
    /**
     * A full run lasts about MAX_COUNT_DOWN times INTERVAL, that is 20 × 500 ms = 10 s.
     */
    private static final int INTERVAL = 500;
    private static final int MAX_COUNT_DOWN = 20;
    public static final int MEASURE_DURATION = 40 * 45;
    
    // Store measure parameters
    private SharedPreferences mPref = null;
    /**
     * volatile so that a write from stopMeasureAsync on another thread is seen by the sampling
     * loop.
     */
    private volatile int mCountDown = 0;
    private volatile Boolean mIsRunning = Boolean.valueOf(false);
    
    // Measured parameters
    private float mMinNetSpeedKBPS = Float.NaN;
    private float mMaxNetSpeedKBPS = Float.NaN;
    
    /**
     * Double-checked locking; volatile makes the fully built instance visible to other threads.
     */
    private static volatile SeldaNixNetSpeedMeasure mMeasurer = null;
    public static SeldaNixNetSpeedMeasure getInstance() {
        if ( mMeasurer == null ) {
            synchronized (SeldaNixNetSpeedMeasure.class) {
                if ( mMeasurer == null )
                    mMeasurer = new SeldaNixNetSpeedMeasure();
            }
        }
        return mMeasurer;
    }
    
    private SeldaNixNetSpeedMeasure() {
    }
    
    public static void getNetSpeed(Context context, FloatBuffer minspeed, FloatBuffer maxspeed){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        float speed = pref.getFloat("MinNetSpeedKBPS", 0);
        // put advances each buffer's position, so both buffers need at least one free slot.
        minspeed.put(speed);
        
        speed = pref.getFloat("MaxNetSpeedKBPS", 0);
        maxspeed.put(speed);
    }

    public void startMeasureAsync(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (SeldaNixNetSpeedMeasure.this) {
                    // The check and the set happen under the instance lock, so two threads on the
                    // same instance cannot both measure.
                    if ( mIsRunning )
                        return;
                    mIsRunning = true;
                }
                startMeasure(context);
                mIsRunning = false;
                synchronized (SeldaNixNetSpeedMeasure.class) {
                    // Clearing the singleton makes the next getInstance build a fresh object that
                    // reloads the preferences.
                    mMeasurer = null;
                }
            }
        }).start();
    }
    
    public void stopMeasureAsync() {
        // The loop's next test sees 0 and exits, and the peak measured so far is still saved.
        mCountDown = 0;
    }
    
    private void startMeasure(Context context) {
        mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        loadNetSpeed();
        
        float curr_max_speed = Float.NaN;
        int uid = android.os.Process.myUid();
        long last_bytes = TrafficStats.getUidRxBytes(uid);
        long last_time = System.currentTimeMillis();
        mCountDown = MAX_COUNT_DOWN;
        while ( mCountDown-- > 0 ) {
            // Sleep and reduce CPU utility
            try {
                Thread.sleep(INTERVAL);
            } catch (InterruptedException e) {
                Log.e(TAG, "sleep is interrupted.");
                mIsRunning = false;
                return;
            }
            
            long curr_bytes = TrafficStats.getUidRxBytes(uid);
            long curr_time = System.currentTimeMillis();
            // Bytes per millisecond equals kilobytes (1000 bytes) per second; for example, 250000
            // bytes over 500 ms gives 500.
            float curr_speed_kbps = (float) (curr_bytes - last_bytes) / (curr_time - last_time);
            last_bytes = curr_bytes;
            last_time = curr_time;
            
            // Get max speed
            if ( Float.isNaN(curr_max_speed) || curr_max_speed < curr_speed_kbps ) {
                curr_max_speed = curr_speed_kbps;
            }
        }
        
        // Update min max speed
        if ( Float.isNaN(mMinNetSpeedKBPS) || mMinNetSpeedKBPS > curr_max_speed ) {
            mMinNetSpeedKBPS = curr_max_speed;
        }
        if ( Float.isNaN(mMaxNetSpeedKBPS) || mMaxNetSpeedKBPS < curr_max_speed ) {
            mMaxNetSpeedKBPS = curr_max_speed;
        }
        
        saveNetSpeed();
    }
    
    private void loadNetSpeed() {
        mMinNetSpeedKBPS = mPref.getFloat("MinNetSpeedKBPS", Float.NaN);
        mMaxNetSpeedKBPS = mPref.getFloat("MaxNetSpeedKBPS", Float.NaN);
        Log.i(TAG, "loadNetSpeed() minspeed:" + mMinNetSpeedKBPS + "/maxspeed:" + mMaxNetSpeedKBPS);
    }
    private void saveNetSpeed() {
    	SharedPreferences.Editor editor = mPref.edit();
    	editor.putFloat("MinNetSpeedKBPS", mMinNetSpeedKBPS);
    	editor.putFloat("MaxNetSpeedKBPS", mMaxNetSpeedKBPS);
    	// apply commits in memory at once and writes to disk asynchronously.
    	editor.apply();
    	Log.i(TAG, "saveNetSpeed() minspeed:" + mMinNetSpeedKBPS + "/maxspeed:" + mMaxNetSpeedKBPS);
    }
}
