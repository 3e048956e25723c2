/*
 * Translates ExoPlayer events into the android.media.MediaPlayer listener callbacks a client
 * registers, passing null wherever a MediaPlayer argument is expected. onPlayerStateChanged
 * compares each new playback state with the previous one kept in mLastState to raise prepared,
 * seek-complete and completion events. When buffering begins it also starts a Handler loop that
 * reports the buffered percentage until buffering ends. Player, renderer, decoder, audio-track and
 * load errors each become onError with MEDIA_ERROR_UNKNOWN plus a more specific extra code, and
 * the latest video size is cached for the getters. The ExoPlayer passed in is read only by the
 * buffering loop, and release drops it along with every registered listener.
 */
package cn.seldanix.mediaplayer;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.TextRenderer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

/**
 * One instance is added to the player as its state listener and is also passed to the renderer
 * builder for renderer and source events. Callbacks that only log have no effect on playback or on
 * the client listeners.
 */
public class SeldaNixExoPlayerListener 
        implements 
                ExoPlayer.Listener,
                MediaCodecVideoTrackRenderer.EventListener,
                MediaCodecAudioTrackRenderer.EventListener,
                TextRenderer,
                ExtractorSampleSource.EventListener,
                HlsSampleSource.EventListener,
                MetadataTrackRenderer.MetadataRenderer<List<Id3Frame>>
{
    /**
     * Keeps the player so the buffering loop can query its state and buffered percentage. No
     * listener is registered here.
     */
    public SeldaNixExoPlayerListener(ExoPlayer exoplayer) {
        Log.d(TAG, ClassName+"()");
        mExoPlayer = exoplayer;
    }
    
    /**
     * After this, a buffering poll that is already posted finds mExoPlayer null and returns
     * without rescheduling. Later player events still run but reach no client listener.
     */
    public void release() {
        mExoPlayer = null;
        mOnCompletionListener = null;
        mOnErrorListener = null;
        mOnPreparedListener = null;
        mOnSeekCompleteListener = null;
        mOnVideoSizeChangedListener = null;
        mOnBufferingUpdateListener = null;
    }
    
    /**
     * Replaces any earlier listener. Null disables the callback, since every dispatch checks for
     * null first.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener){
        mOnCompletionListener = listener;
    }
    
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener){
        mOnErrorListener = listener;
    }
    
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener){
        mOnPreparedListener = listener;
    }
    
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener){
        mOnSeekCompleteListener = listener;
    }
    
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener){
        mOnVideoSizeChangedListener = listener;
    }
    
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener){
        mOnBufferingUpdateListener = listener;
    }
    
    /**
     * Returns 0 until the first onVideoSizeChanged, and after that the last width reported.
     */
    public int getVideoWidth() {
        return mVideoWidth;
    }
    
    public int getVideoHeight() {
        return mVideoHeight;
    }
    
    /**
     * Called from the proxy's RendererBuilder listener when building renderers fails. It is
     * reported with the malformed extra, the same as onPlayerError.
     */
    @SuppressLint("InlinedApi")
    public void onRenderersError(Exception e) {
        Log.d(TAG, ClassName+".onRenderersError()"+e);
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        }
    }
    
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, ClassName+".onPlayerStateChanged() play:"+playWhenReady
                                +" state:"+convPlaybackState(playbackState));
        // A change from PREPARING to BUFFERING while playback is not requested counts as prepared.
        // The proxy's prepareAsync clears playWhenReady, so this fires after it. If start was
        // called before this step, no prepared event is sent.
        if (mLastState == ExoPlayer.STATE_PREPARING
            && playbackState == ExoPlayer.STATE_BUFFERING
            && playWhenReady == false) {
            Log.d(TAG, ClassName+".onPlayerStateChanged() -onPrepared-");
            // auto start is off
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(null);
            }
        }
        
        // This check is independent of the one above, so the same PREPARING to BUFFERING call also
        // starts the buffering loop. Repeated calls that stay in BUFFERING do not restart it.
        if (mLastState != ExoPlayer.STATE_BUFFERING
                && playbackState == ExoPlayer.STATE_BUFFERING) {    
            Log.d(TAG, ClassName+".onPlayerStateChanged() -onBuffering-");
            // first progress when buffering starts
            notifyBufferingState(0);
        }
        
        // Every BUFFERING to READY change is reported as a seek completion, including the one
        // after initial loading and any rebuffering, not only those after seekTo.
        if (mLastState == ExoPlayer.STATE_BUFFERING
                && playbackState == ExoPlayer.STATE_READY) {
            Log.d(TAG, ClassName+".onPlayerStateChanged() -onSeekComplete-");
            // seek complete
            if (mOnSeekCompleteListener != null) {
                mOnSeekCompleteListener.onSeekComplete(null);
            }
        }
        
        // Fires on every call that carries STATE_ENDED, even if the previous state was already
        // ENDED.
        if (playbackState == ExoPlayer.STATE_ENDED) {
            Log.d(TAG, ClassName+".onPlayerStateChanged() -onCompletion-");
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(null);
            }   
        }
        
        // Stored last so that each check above compares against the state from the previous call.
        // It is 0 before the first call.
        mLastState = playbackState;
    }
    
    @Override
    public void onPlayWhenReadyCommitted() {
        Log.d(TAG, ClassName+".onPlayWhenReadyCommitted()");
    }
    
    @Override
    @SuppressLint("InlinedApi")
    public void onPlayerError(ExoPlaybackException error) {
        Log.d(TAG, ClassName+".onPlayerError() "+convException(error));
        
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        }
    }
    
    /**
     * Decoder setup failures and the crypto failures below are reported as unsupported media
     * rather than malformed.
     */
    @Override
    @SuppressLint("InlinedApi")
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        Log.d(TAG, ClassName+".onDecoderInitializationError() "+convException(e));
        
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        }
    }
    
    @Override
    @SuppressLint("InlinedApi")
    public void onCryptoError(MediaCodec.CryptoException e) {
        Log.d(TAG, ClassName+".onCryptoError() "+convException(e));
        
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        }
    }
    
    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
        Log.d(TAG, ClassName+".onDecoderInitialized()");
    }
    
    @Override
    public void onDroppedFrames(int count, long elapsed) {
        Log.d(TAG, ClassName+".onDroppedFrames()");
    }
    
    /**
     * Width and height are cached before the listener is notified, so getters called from inside
     * it already see the new size. Rotation and pixel aspect ratio are not passed on.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        Log.d(TAG, ClassName+".onVideoSizeChanged() w/h/r: "
                                +width+"/"+height+"/"+pixelWidthHeightRatio);
        mVideoWidth = width;
        mVideoHeight = height;
        if (mOnVideoSizeChangedListener != null) {
            mOnVideoSizeChangedListener.onVideoSizeChanged(null, width, height);
        }
    }
    
    @Override
    public void onDrawnToSurface(Surface surface) {
        Log.d(TAG, ClassName+".onDrawnToSurface()");
    }
    
    /**
     * A failure to create the audio track is reported with the malformed extra.
     */
    @Override
    @SuppressLint("InlinedApi")
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
        Log.d(TAG, ClassName+".onAudioTrackInitializationError() "+convException(e));
        
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        }
    }
    
    /**
     * Write failures on the audio track map to MEDIA_ERROR_IO.
     */
    @Override
    @SuppressLint("InlinedApi")
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {
        Log.d(TAG, ClassName+".onAudioTrackWriteError() "+convException(e));
        
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }  
    }
    
    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        Log.d(TAG, ClassName+".onAudioTrackUnderrun()");
    }
    
    @Override
    public void onCues(List<Cue> cues) {
        Log.d(TAG, ClassName+".onCues()");
    }
    
    /**
     * Any source load failure is reported as unsupported, whatever the sourceId.
     */
    @Override
    @SuppressLint("InlinedApi")
    public void onLoadError(int sourceId, IOException e) {
        Log.d(TAG, ClassName+".onLoadError() "+convException(e));
        
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        }  
    }
    
    @Override
    public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs) {
        Log.d(TAG, ClassName+".onLoadStarted()");
    }
    
    @Override
    public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
        Log.d(TAG, ClassName+".onLoadCompleted()");
    }
    
    @Override
    public void onLoadCanceled(int sourceId, long bytesLoaded) {
        Log.d(TAG, ClassName+".onLoadCanceled()");
    }
    
    @Override
    public void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) {
        Log.d(TAG, ClassName+".onUpstreamDiscarded()");
    }
    
    @Override
    public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs) {
        Log.d(TAG, ClassName+".onDownstreamFormatChanged() sourceId="+sourceId);
    }
    
    @Override
    public void onMetadata(List<Id3Frame> metadata) {
        Log.d(TAG, ClassName+".onMetadata()");
    }
    
    /**
     * The Handler is made once, on the first calling thread's looper, so this must run on a thread
     * that has one; only the Handler that posted a poll can remove it. A delay of 0 reports at
     * once, and the loop uses 200.
     */
    private void notifyBufferingState(long delay){
        if (mBufferingHandler == null) {
            mBufferingHandler = new Handler(Looper.myLooper());
        }
        // Removing first keeps at most one poll pending. Re-entering buffering therefore restarts
        // with an immediate report instead of adding a second loop.
        mBufferingHandler.removeCallbacks(mBufferingNotify);
        mBufferingHandler.postDelayed(mBufferingNotify, delay);
    }
         
    /**
     * Each run reports only while the player is still in STATE_BUFFERING, and then schedules the
     * next run 200 ms later. Once the state changes or the player is released, it returns without
     * rescheduling and the loop ends. For example, buffering that starts at time t and reaches
     * READY at t+500 gives reports at t, t+200 and t+400 ms.
     */
    private Runnable mBufferingNotify = new Runnable() {
        @Override
        public void run() {
            int percent = 0;
            if (mExoPlayer != null) {
                if (mExoPlayer.getPlaybackState() == ExoPlayer.STATE_BUFFERING) {
                    percent = mExoPlayer.getBufferedPercentage();
                    if (mOnBufferingUpdateListener != null) {
                        mOnBufferingUpdateListener.onBufferingUpdate(null, percent);
                    }
                    Log.d(TAG, ClassName+".mBufferingNotify percent:"+percent);
                    notifyBufferingState(200);
                }
            }
        }
    };
    
    /**
     * Maps a playback state to its constant name for logging. Unrecognised values give Unknown.
     */
    private String convPlaybackState(int state){
        String exoplayer_state = "Unknown";
        
        switch (state) {
            case ExoPlayer.STATE_IDLE:
                exoplayer_state = "STATE_IDLE";
                break;
                
            case ExoPlayer.STATE_PREPARING:
                exoplayer_state = "STATE_PREPARING";
                break;
                
            case ExoPlayer.STATE_BUFFERING:
                exoplayer_state = "STATE_BUFFERING";
                break;
                
            case ExoPlayer.STATE_READY:
                exoplayer_state = "STATE_READY";
                break;
                
            case ExoPlayer.STATE_ENDED:
                exoplayer_state = "STATE_ENDED";
                break;
                
            default:
                exoplayer_state = "Unknown";
                break;         
        }
        
        return exoplayer_state;
    }

    /**
     * Renders the full stack trace, causes included, into one string for the debug log.
     */
    private String convException(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }
    
    private static final String TAG = "exoplayer";
    private static final String ClassName = SeldaNixExoPlayerListener.class.getSimpleName();
    
    private ExoPlayer mExoPlayer = null;
    private MediaPlayer.OnCompletionListener mOnCompletionListener = null;
    private MediaPlayer.OnErrorListener mOnErrorListener = null;
    private MediaPlayer.OnPreparedListener mOnPreparedListener = null;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = null;
    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = null;
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = null;
    private Handler mBufferingHandler = null;
    
    private int mLastState = 0;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    
}
