/*
 * Wraps an Android MediaPlayer behind the player interface so that callers can configure a player
 * before one exists. The data source, listeners, volume and any prepare request are cached in
 * fields. A player is built only once a data source is known and, for video, a surface has been
 * given through setDisplay, and it is rebuilt from the cached values each time either one arrives
 * again. Calls that need a live player, such as start, pause, seekTo and the getters, log and
 * return defaults while none exists. Listener wrappers add logging, and the prepared wrapper also
 * seeks to the bridge's start time.
 */
package org.chromium.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import cn.seldanix.mediaplayer.SeldaNixMediaPlayerInterface;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

import org.chromium.base.Log;

public class SeldaNixMediaPlayerProxy implements SeldaNixMediaPlayerInterface {
    private static final String TAG = "cr.media";
    
    /**
     * Internal states for current active state.
     */
    private static final int STATE_IDLE     = 0;
    private static final int STATE_PREPARED = 1;
    private static final int STATE_ERROR    = 2;

    /**
     * current_state_ records whether prepareAsync was issued on the present player; target_state_
     * records whether a caller asked for it, so that a player built later can prepare itself.
     */
    int current_state_ = STATE_IDLE;
    int target_state_ = STATE_IDLE;
    MediaPlayer media_player_ = null;
    SurfaceHolder surface_holder_ = null;
    // For setVolume() function: if MediaPlayer not created, we cache latest volume here
    // and then set again after create it.
    float new_volume_ = -10000;
    
    /**
     * For setDataSource() function: if MediaPlayer not created, we cache the source data here
     * and then set again after create it.
     */
    // 0: (Context context, Uri uri, Map<String, String> headers)
    // 1: (FileDescriptor fd, long offset, long length)
    // 2: (Context context, Uri uri)
    int current_source_data_type_ = -1;
    /**
     * Only the fields for the type in current_source_data_type_ are read; -1 there means no source
     * yet and blocks creating a player.
     */
    Context source_data_0_context_;
    Uri source_data_0_uri_;
    Map<String, String> source_data_0_headers_;
    FileDescriptor source_data_1_fd_;
    long  source_data_1_offset_;
    long  source_data_1_length_;
    Context source_data_2_context_;
    Uri source_data_2_uri_;
    
    /**
     * For setOn*Listener() function: if MediaPlayer not created, we cache listeners here
     * and then set again after create it.
     */
    MediaPlayer.OnPreparedListener listener_OnPreparedListener_;
    MediaPlayer.OnVideoSizeChangedListener listener_OnVideoSizeChangedListener_;
    MediaPlayer.OnCompletionListener listener_OnCompletionListener_;
    MediaPlayer.OnErrorListener listener_OnErrorListener_;
    MediaPlayer.OnBufferingUpdateListener listener_OnBufferingUpdateListener_;
    // If use seek time workaround
    final boolean use_seek_time_workaround_ = false;
    /**
     * Set from the player's position each time a seek completes.
     */
    int seeking_target_time_ = -1;
    MediaPlayer.OnSeekCompleteListener listener_OnSeekCompleteListener_;
    // For setAudioOnly()
    boolean is_audio_only_ = false;
    // Current offset value for after seek complete...
    int current_offset_for_seek_ = 0;
    
    /**
     * Supplies the start time that the prepared-listener wrapper seeks to.
     */
    private MediaPlayerBridge mMediaPlayerBridge = null;
    
    public SeldaNixMediaPlayerProxy(MediaPlayerBridge media_player_bridge) {
        mMediaPlayerBridge = media_player_bridge;
    }
    
	@Override
	public void setDisplay(SurfaceHolder surface_holder) {
		surface_holder_ = surface_holder;
		// A new or null surface triggers openVideo, which returns early when the holder is null or
		// no source is set.
		openVideo();
	}
	
    /**
     * The opener is chosen by the setAudioOnly flag, so setAudioOnly must come before
     * setDataSource to take effect.
     */
    private void openMedia() {
        if ( is_audio_only_ )
            openAudio();
        else
            openVideo();
    }
	
	private void openVideo() {
        // Both a source and a surface are needed, and whichever arrives last builds the player.
        if (current_source_data_type_ == -1 || surface_holder_ == null) {
            return;
        }
        
        // Close previous instance
        releaseInternal(false);
        
        // Create instance
        media_player_ = new MediaPlayer();
        
        // Set properties
        setDataSourceInternal();
        // Listeners are attached before prepareAsync so that an early onPrepared or onError
        // reaches them.
        setListenersInternal();
        media_player_.setDisplay(surface_holder_);
        
        media_player_.setAudioStreamType(AudioManager.STREAM_MUSIC);
        media_player_.setScreenOnWhilePlaying(true);

        // -10000 marks a volume that was never set; otherwise the cached left volume is applied to
        // both channels.
        if (new_volume_ != -10000) {
            // Use current constant value to set both channels volume
            setVolume(new_volume_, new_volume_);
        
        }

        // Open
        if (target_state_ == STATE_PREPARED && current_state_ != STATE_PREPARED) { 
            media_player_.prepareAsync();
            // Marked prepared when the async prepare is issued, not when onPrepared fires.
            current_state_ = STATE_PREPARED;
        }
    }
	
    /**
     * Returns null while no player exists or after release.
     */
    public MediaPlayer getInnerPlayer()
    {
    	return media_player_;
    }
	
    @Override
    public void prepareAsync() {
        // The request is recorded even without a player so that openVideo can prepare later;
        // resetting current_state_ lets openVideo issue it.
        target_state_ = STATE_PREPARED;
        current_state_ = STATE_IDLE;
        if (media_player_ != null) {
            media_player_.prepareAsync();
            current_state_ = STATE_PREPARED;
        }
    }

    @Override
    public boolean isPlaying() {
        boolean is_playing = false;
        if ( media_player_ != null )
            is_playing = media_player_.isPlaying();
        else
            Log.e(TAG, "MediaPlayerProxy.isPlaying(): media player not ready yet");

        return is_playing;
    }

    @Override
    public MediaPlayer.TrackInfo[] getTrackInfo() {
        MediaPlayer.TrackInfo[] track_info = null;
        if ( media_player_ != null )
            track_info = media_player_.getTrackInfo();
        else
            Log.e(TAG, "MediaPlayerProxy.getTrackInfo(): media player not ready yet");

        return track_info;
    }
    
    @Override
    public int getVideoWidth() {
        int width = 0;
        if ( media_player_ != null )
            width = media_player_.getVideoWidth();
        else
            Log.e(TAG, "MediaPlayerProxy.getVideoWidth(): media player not ready yet");

        return width;
    }

    @Override
    public int getVideoHeight() {
        int height = 0;
        if ( media_player_ != null )
            height = media_player_.getVideoHeight();
        else
            Log.e(TAG, "MediaPlayerProxy.getVideoHeight(): media player not ready yet");

        return height;
    }

    @Override
    public int getCurrentPosition() {
        int position = 0;
        if ( media_player_ != null ) {
            int current_time = media_player_.getCurrentPosition();
            
            // The reported position adds current_offset_for_seek_, which seekTo resets to zero;
            // with offset 0 and the player at 12000 ms the result is 12000.
            position = current_offset_for_seek_ + current_time;
        }
        else
            Log.e(TAG, "MediaPlayerProxy.getCurrentPosition(): media player not ready yet");

        return position;
    }

    @Override
    public int getDuration() {
        int duration = 0;
        if ( media_player_ != null )
            duration = media_player_.getDuration();
        else
            Log.e(TAG, "MediaPlayerProxy.getDuration(): media player not ready yet");

        return duration;
    }

    @Override
    public void release() {
        // Also clears the target state, so a later rebuilt player stays unprepared until
        // prepareAsync is called again.
        releaseInternal(true);
    }
    
    private void releaseInternal(boolean cleartargetstate) {
        if (media_player_ != null) {
            // The player is reset before release, and nulling the field sends every proxy call to
            // its not-ready path.
            media_player_.reset();
            media_player_.release();
            media_player_ = null;
            current_state_ = STATE_IDLE;
        }
        if(cleartargetstate)
            target_state_  = STATE_IDLE;
    }

    @Override
    public void reset() {
        // Ignore
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // Only the left value is cached, so after setVolume(0.2f, 0.8f) a rebuilt player gets 0.2
        // on both channels.
        if ( media_player_ != null )
            media_player_.setVolume(leftVolume, rightVolume);
        else
            Log.e(TAG, "MediaPlayerProxy.setVolume(): media player not ready yet");

        // Cache the new value for a player created later
        new_volume_ = leftVolume;
    }

    @Override
    public void setVolume(float volume) {
        // Ignore
    }

    @Override
    public void setSurface(Surface surface) {
        if ( media_player_ != null )
            media_player_.setSurface(surface);
        else
            Log.e(TAG, "MediaPlayerProxy.setSurface(): media player not ready yet");
    }

    @Override
    public void start() {
        if ( media_player_ != null )
            media_player_.start();
        else
            Log.e(TAG, "MediaPlayerProxy.start(): media player not ready yet");
    }

    @Override
    public void stop() {
        // Ignore
    }

    @Override
    public void pause() {
        if ( media_player_ != null )
            media_player_.pause();
        else
            Log.e(TAG, "MediaPlayerProxy.pause(): media player not ready yet");
    }

    @Override
    public void seekTo(int msec) {
        if ( media_player_ != null ) {
            Log.i(TAG, "MediaPlayerProxy.seekTo(): msec="+msec);
            // Drop any accumulated offset
            if(current_offset_for_seek_ != 0) 
            {
            	current_offset_for_seek_ = 0;
            }

            // The offset is cleared before the seek, so positions read afterwards come straight
            // from the player.
            media_player_.seekTo(msec);
        }
        else
            Log.e(TAG, "MediaPlayerProxy.seekTo(): media player not ready yet");
    }

    /**
     * Each setDataSource overload stores its arguments, marks its type and opens; a later call to
     * another overload changes which set is read but leaves the older fields in place.
     */
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        source_data_0_context_ = context;
        source_data_0_uri_ = uri;
        source_data_0_headers_ = headers;
        
        current_source_data_type_ = 0;
        
        openMedia();
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) {
        source_data_1_fd_ = fd;
        source_data_1_offset_ = offset;
        source_data_1_length_ = length;
        
        current_source_data_type_ = 1;
        
        openMedia();
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        source_data_2_context_ = context;
        source_data_2_uri_ = uri;
        
        current_source_data_type_ = 2;
        
        // Open
        openMedia();
    }
    
    private void setDataSourceInternal() {
        try {
            // Replays the cached arguments of the last setDataSource overload onto the new player.
            switch ( current_source_data_type_ ) {
            case 0:
                media_player_.setDataSource(source_data_0_context_, source_data_0_uri_, source_data_0_headers_);
                break;
            case 1:
                media_player_.setDataSource(source_data_1_fd_, source_data_1_offset_, source_data_1_length_);
                break;
            case 2:
                media_player_.setDataSource(source_data_2_context_, source_data_2_uri_);
                break;
            default:
                Log.e(TAG, "setDataSourceInternal:Unknown data source type="
                        +current_source_data_type_);
                break;
            }
        } catch (IOException e) {
            Log.e(TAG, "setDataSourceInternal(): IOException of type="+current_source_data_type_);
            // With both states set to error, openVideo's check for a prepared target fails and no
            // prepareAsync follows.
            target_state_ = STATE_ERROR;
            current_state_ = STATE_ERROR;
            if (listener_OnErrorListener_ != null) {
                // The error is reported with MEDIA_ERROR_UNKNOWN and extra -1 on the player that
                // failed to take the source.
                listener_OnErrorListener_.onError(media_player_, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1);
            }
        }
    }
	
    /**
     * Listeners are actually required by high level code. These listeners are proxyed to this
     * low-level implementation, then forwarded to the high level.
     */
    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener_OnBufferingUpdateListener) {
        // Stored as given, unlike the completion, error, prepared and seek listeners, which are
        // wrapped.
        listener_OnBufferingUpdateListener_ = listener_OnBufferingUpdateListener;
        setListenersInternal();
    }

    @Override
    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener_OnCompletionListener) {
        // The wrapper logs and then calls the caller's listener without a null check, so a null
        // listener would fail when completion fires.
        listener_OnCompletionListener_ = new MediaPlayer.OnCompletionListener() {
            
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.i(TAG, " Mediaplayer event onCompletion");
                listener_OnCompletionListener.onCompletion(mp);
            }
        };
        setListenersInternal();
    }

    @Override
    public void setOnErrorListener(final MediaPlayer.OnErrorListener listener_OnErrorListener) {
        listener_OnErrorListener_ = new MediaPlayer.OnErrorListener() {
            
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.i(TAG, "Mediaplayer event onError");
                return listener_OnErrorListener.onError(mp, what, extra);
            }
        };
        setListenersInternal();
    }

    @Override
    public void setOnPreparedListener(    final MediaPlayer.OnPreparedListener listener_OnPreparedListener) {
        listener_OnPreparedListener_ = new MediaPlayer.OnPreparedListener() {
            
            @Override
            public void onPrepared(MediaPlayer mp) {
                
                // A nonzero start time from the bridge is sought before the caller's onPrepared
                // runs.
                if(mMediaPlayerBridge.getStartTime() != 0)
                    seekTo(mMediaPlayerBridge.getStartTime());
                listener_OnPreparedListener.onPrepared(mp);
            }
        };
        setListenersInternal();
    }

    @Override
    public void setOnSeekCompleteListener(final MediaPlayer.OnSeekCompleteListener listener_OnSeekCompleteListener) {
        // The wrapper records the position reached before passing the event on.
        listener_OnSeekCompleteListener_ = new MediaPlayer.OnSeekCompleteListener() {
            
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // Record seek button time
                seeking_target_time_ = mp.getCurrentPosition();
                
                Log.i(TAG, "Mediaplayer evnt onSeekComplete current_time="+seeking_target_time_);
                listener_OnSeekCompleteListener.onSeekComplete(mp);
            }
        };
        setListenersInternal();
    }
    
    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener_OnVideoSizeChangedListener) {
        listener_OnVideoSizeChangedListener_ = listener_OnVideoSizeChangedListener;
        setListenersInternal();
    }
    
    /**
     * Every listener setter calls this, so a listener set after the player exists is attached at
     * once; a cached listener that is null is skipped.
     */
    private void setListenersInternal() {
        if ( media_player_ != null ) {
            if ( listener_OnPreparedListener_ != null )
                media_player_.setOnPreparedListener(listener_OnPreparedListener_);
            if ( listener_OnVideoSizeChangedListener_ != null )
                media_player_.setOnVideoSizeChangedListener(listener_OnVideoSizeChangedListener_);
            if ( listener_OnCompletionListener_ != null )
                media_player_.setOnCompletionListener(listener_OnCompletionListener_);
            if ( listener_OnErrorListener_ != null )
                media_player_.setOnErrorListener(listener_OnErrorListener_);
            if ( listener_OnBufferingUpdateListener_ != null )
                media_player_.setOnBufferingUpdateListener(listener_OnBufferingUpdateListener_);
            if ( listener_OnSeekCompleteListener_ != null )
                media_player_.setOnSeekCompleteListener(listener_OnSeekCompleteListener_);
        }
    }

    @Override
    public void setAudioOnly(boolean is_audio_only) {
        // The flag is only stored; it affects the next setDataSource, not a player already open.
        is_audio_only_ = is_audio_only;
    }
    
    private void openAudio() {
        // Needs a source and the audio-only flag; no surface is involved.
        if (current_source_data_type_ == -1 || !is_audio_only_) {
            return;
        }
        
        // Close previous instance
        releaseInternal(false);
        
        // Create instance
        media_player_ = new MediaPlayer();
        
        // Set properties
        setDataSourceInternal();
        
        // No display is attached for audio-only playback.
        setListenersInternal();
    }
}
