/*
 * Implements the project's MediaPlayer-like interface over an ExoPlayer created with four renderer
 * slots, a 1000 ms minimum buffer and a 5000 ms minimum rebuffer. setDataSource creates a
 * RendererBuilder for the URI. prepareAsync then asks that builder for renderers, and when they
 * arrive it prepares the player; start, pause and seekTo drive the player directly after that.
 * Surface and volume are sent as renderer messages to fixed slots, video at 0 and audio at 1, and
 * a surface given before the renderers exist is held until they do. Events return through a
 * SeldaNixExoPlayerListener, which also holds the client listeners and the video size. After
 * release, most public methods log and return a default.
 */
package cn.seldanix.mediaplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import cn.seldanix.mediaplayer.rendererbuilder.RendererBuilder;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;

import java.io.FileDescriptor;

public class SeldaNixExoPlayerProxy implements SeldaNixMediaPlayerInterface{
    /**
     * The listener is registered here, so state changes are seen from construction on. The same
     * listener is later handed to the renderer builder.
     */
    public SeldaNixExoPlayerProxy() {
        mExoPlayer = ExoPlayer.Factory.newInstance(SeldaNixExoPlayerProxy.RENDERER_COUNT,
                                                    ExoPlayerMinBufferMs, ExoPlayerMinRebufferMs);
        mSeldaNixExoPlayerListener = new SeldaNixExoPlayerListener(mExoPlayer);
        mExoPlayer.addListener(mSeldaNixExoPlayerListener);
    }
    
    @Override
    public void reset() {
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".reset(): media player has been released.");
            return;
        }else{
            Log.d(TAG, ClassName+".reset()");
        }
        
        // Stops and rewinds but keeps the builder and renderers, so prepareAsync can run again
        // without another setDataSource.
        mExoPlayer.stop();
        mExoPlayer.seekTo(0);
    }
    
    @Override
    public void setDataSource(Context context, Uri uri) {
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".setDataSource(): media player has been released.");
            return;
        } else {
            Log.d(TAG, ClassName+".setDataSource() uri="+uri.toString());
        }

        // Only stores the context and builder. Nothing is built until prepareAsync, and the
        // builder gets the player's playback looper.
        mContext = context;
        mRendererBuilder = RendererBuilder.create(mContext,
                                                  mExoPlayer.getPlaybackLooper(), uri);
    }
    
    @Override
    public void setDataSource(FileDescriptor fileDescriptor, long offset, long length) {
        
    }
    
    @Override
    public void prepareAsync() throws IllegalStateException {
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".prepareAsync(): media player has been released.");
            return;
        }else{
            Log.d(TAG, ClassName+".prepareAsync()");
        }
        
        // A released player returns silently above, while a missing data source throws here.
        if (mRendererBuilder == null) {
            throw new IllegalStateException("data source not set.");
        }
        
        // Clearing playWhenReady lets the listener treat the PREPARING to BUFFERING change as
        // prepared. The client must call start to play.
        mExoPlayer.setPlayWhenReady(false);
        // Cancels any earlier build on this builder before a new one starts.
        mRendererBuilder.cancel();
        
        RendererBuilder.Listener rb_listener = new RendererBuilder.Listener(){
            @Override
            public void onRenderersError(Exception e) {
                mSeldaNixExoPlayerListener.onRenderersError(e);
            }
            
            @Override
            public void onRenderersBuilt(TrackRenderer[] renderers) {
                // setSurface holds the same lock, so a surface it saves meanwhile is applied here
                synchronized(SeldaNixExoPlayerProxy.this) {
                    mTrackRenderer = renderers;
                    if (mSurfaceSaved != null) {
                        setSurfaceInternal(mSurfaceSaved);
                        mSurfaceSaved = null;
                    }
                }

                // Prepare runs outside the lock, after any saved surface has already been sent to
                // the new video renderer.
                mExoPlayer.prepare(mTrackRenderer);
            }
        };
        
        // The shared listener is passed for renderer and source events. rb_listener handles only
        // the result of the build.
        mRendererBuilder.buildRenderersAsync(mSeldaNixExoPlayerListener, rb_listener);
    }

    @Override
    public void start(){
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".start(): media player has been released.");
            return;
        }else{
            Log.d(TAG, ClassName+".start()");
        }
        
        // Only requests playback; the player plays once it is ready. If this is set before
        // preparation reaches buffering, the listener sends no prepared event.
        mExoPlayer.setPlayWhenReady(true);
    }
    
    @Override
    public void pause(){
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".pause(): media player has been released.");
            return;
        }else{
            Log.d(TAG, ClassName+".pause()");
        }
        
        mExoPlayer.setPlayWhenReady(false);
    }

    @Override
    public void stop(){
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".stop(): media player has been released.");
            return;
        }else{
            Log.d(TAG, ClassName+".stop()");
        }
        
        mExoPlayer.stop();
    }
    
    @Override
    public void release(){
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".release(): media player has been released.");
            return;
        }else{
            // stop runs while mExoPlayer is still set, so it passes its own released check.
            stop();
            Log.d(TAG, ClassName+".release()");
        }
        
        if (mRendererBuilder != null) {
            mRendererBuilder.cancel();
        }
        mRendererBuilder = null;
        mTrackRenderer = null;
        // The listener is unregistered before its references are cleared, and the player is
        // released last.
        mExoPlayer.removeListener(mSeldaNixExoPlayerListener);
        mSeldaNixExoPlayerListener.release();
        mSeldaNixExoPlayerListener = null;
        mExoPlayer.release();
        mExoPlayer = null;    
    }
    
    @Override
    public void seekTo(int msec){
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".seekTo(): media player has been released.");
            return;
        }else{
            Log.d(TAG, ClassName+".seekTo() msec="+msec);
        }
        
        mExoPlayer.seekTo(msec);
    }
    
    @Override
    public boolean isPlaying(){
        boolean is_playing = false;
        
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".isPlaying(): media player has been released.");
            return is_playing;
        } else {
            // Reports the requested play flag, so it stays true while buffering or after the end
            // for as long as start was the last request.
            is_playing = mExoPlayer.getPlayWhenReady();
            Log.d(TAG, ClassName+".isPlaying() playing="+is_playing);
        }
        
        return is_playing;
    }
    
    @Override
    public synchronized void setSurface(Surface surface){
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".setSurface(): media player has been released.");
            return;
        } else if (mTrackRenderer == null) {
            Log.e(TAG, ClassName+".setSurface(): media player has not been prepared yet");
            synchronized(this) {
                mSurfaceSaved = surface;
            }
            return;
        } else {
            Log.d(TAG, ClassName+".setSurface() surface="+surface);
            setSurfaceInternal(surface);
        }
    }
    
    @Override
    public void setDisplay(SurfaceHolder sh) {
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".setDisplay(): media player has been released.");
            return;
        }else{
            Log.d(TAG, ClassName+".setDisplay() holder="+sh);
        }
        
        // A null holder passes a null surface on to setSurface.
        Surface surface = null;
        if (sh != null)
        {
            surface = sh.getSurface();
        }

        setSurface(surface);
    }
    
    @Override
    public MediaPlayer.TrackInfo[] getTrackInfo(){
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".getTrackInfo(): media player has been released.");
            return null;
        }else{
            Log.d(TAG, ClassName+".getTrackInfo()");
        }
        
        return null;
    }
    
    @Override
    public int getVideoWidth(){
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".getVideoWidth(): media player has been released.");
            return 0;
        }
        
        return mSeldaNixExoPlayerListener.getVideoWidth();
    }
    
    @Override
    public int getVideoHeight(){
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".getVideoHeight(): media player has been released.");
            return 0;
        }
        
        return mSeldaNixExoPlayerListener.getVideoHeight();
    }
    
    @Override
    public int getCurrentPosition(){
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".getCurrentPosition(): media player has been released.");
            return 0;
        }
        
        // Position and duration are truncated to int milliseconds. For example, a duration of
        // 10000 and a position of 10250 return 10000; an unknown duration leaves the position
        // unclamped.
        int position = (int)mExoPlayer.getCurrentPosition();
        
        // clamp the position to a known duration
        int duration = (int)mExoPlayer.getDuration();
        if (duration != ExoPlayer.UNKNOWN_TIME && duration < position)
        {
            position = duration;
        }
        
        return position;
    }
    
    @Override
    public int getDuration(){
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".getCurrentPosition(): media player has been released.");
            return 0;
        }
        
        // An unknown duration is returned as 0.
        if (mExoPlayer.getDuration() != ExoPlayer.UNKNOWN_TIME)
        {
            return (int)mExoPlayer.getDuration();
        }else{
            return 0;
        }
    }
    
    @Override
    public void setVolume(float volume){
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".setVolume(): media player has been released.");
            return;
        } else if (mTrackRenderer == null) {
            Log.e(TAG, ClassName+".setVolume(): media player has not been prepared yet");
            return;
        } else {
            Log.d(TAG, ClassName+".setVolume() volume="+volume);
        }

        // Volume goes only to the renderer in slot 1. Calls made before the renderers exist are
        // dropped, not saved the way surfaces are.
        TrackRenderer audio_renderer = mTrackRenderer[AUDIO_RENDERER_INDEX];
        mExoPlayer.sendMessage(audio_renderer, AUDIO_MESSAGE_TYPE_VOLUME, volume);
    }
    
    /**
     * Averages the two channels, for example 0.2 and 0.8 give 0.5, and then goes through the
     * single-volume path and its prepared check.
     */
    @Override
    public void setVolume(float leftVolume, float rightVolume){
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".setVolume(): media player has been released.");
            return;
        }else{
            Log.d(TAG, ClassName+".setVolume() volume [L/R]="
                                        +leftVolume+"/"+rightVolume);
        }
        
        // cant set L/R individually at here, for compatible
        setVolume((leftVolume+rightVolume)/2);
    }
    
    @Override
    public void setAudioOnly(boolean audioOnly) {
    }
    
    /**
     * Forwarded to the listener, which does the dispatching. Registering after release is ignored.
     */
    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener){
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".setOnBufferingUpdateListener(): media player has been released.");
            return;
        }
        
        mSeldaNixExoPlayerListener.setOnBufferingUpdateListener(listener);
    }
    
    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener){
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".setOnCompletionListener(): media player has been released.");
            return;
        }
        
        mSeldaNixExoPlayerListener.setOnCompletionListener(listener);
    }
    
    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener){
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".setOnErrorListener(): media player has been released.");
            return;
        }
        
        mSeldaNixExoPlayerListener.setOnErrorListener(listener);
    }
    
    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener){
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".setOnPreparedListener(): media player has been released.");
            return;
        }
        
        mSeldaNixExoPlayerListener.setOnPreparedListener(listener);
    }
    
    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener){
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".setOnSeekCompleteListener(): media player has been released.");
            return;
        }
        
        mSeldaNixExoPlayerListener.setOnSeekCompleteListener(listener);
    }
    
    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener){
        if (mExoPlayer == null) {
            Log.e(TAG, ClassName+".setOnVideoSizeChangedListener(): media player has been released.");
            return;
        }
        mSeldaNixExoPlayerListener.setOnVideoSizeChangedListener(listener);
    }
    
    private void setSurfaceInternal(Surface surface) {
        Log.d(TAG, ClassName+".setSurfaceInternal() surface="+surface);
        // Needs mTrackRenderer to be set; both callers check it or assign it first.
        TrackRenderer video_renderer = mTrackRenderer[VIDEO_RENDERER_INDEX];
        mExoPlayer.sendMessage(video_renderer, VIDEO_MESSAGE_TYPE_SURFACE, surface);
    }
    
    private static final String TAG = "exoplayer";
    private static final String ClassName = SeldaNixExoPlayerProxy.class.getSimpleName();

    /**
     * Number of renderer slots the player is created with. The builder's renderer array is indexed
     * by the slot constants below.
     */
    private static final int RENDERER_COUNT = 4;
    /**
     * Buffering thresholds in milliseconds, passed to the ExoPlayer factory.
     */
    private static final int ExoPlayerMinBufferMs = 1000;
    private static final int ExoPlayerMinRebufferMs = 5000;
    
    private static final int VIDEO_RENDERER_INDEX = 0;
    private static final int AUDIO_RENDERER_INDEX = 1;
    private static final int VIDEO_MESSAGE_TYPE_SURFACE = MediaCodecVideoTrackRenderer.MSG_SET_SURFACE;
    private static final int AUDIO_MESSAGE_TYPE_VOLUME = MediaCodecAudioTrackRenderer.MSG_SET_VOLUME;
    
    private Context mContext = null;
    private ExoPlayer mExoPlayer = null;
    private TrackRenderer[] mTrackRenderer = null;
    private SeldaNixExoPlayerListener mSeldaNixExoPlayerListener = null;
    
    private RendererBuilder mRendererBuilder = null;
    /**
     * Surface requested before the renderers were built. It is guarded by this object's lock and
     * cleared once applied.
     */
    private Surface mSurfaceSaved = null;
}
