/*
 * Declares a media player contract whose calls mirror android.media.MediaPlayer's own: data
 * source, surface or display, prepare, start, pause, seek, stop, release and the standard
 * MediaPlayer listener types. An implementation can therefore stand in where code drives a
 * MediaPlayer, with setAudioOnly and a single-value setVolume added.
 */
package cn.seldanix.mediaplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;

public interface SeldaNixMediaPlayerInterface
{
    public int getCurrentPosition();

    public int getDuration();

    public int getVideoHeight();

    public int getVideoWidth();

    public boolean isPlaying();

    public void pause();

    /**
     * Preparation is asynchronous, as with MediaPlayer, so readiness arrives through the listener
     * passed to setOnPreparedListener rather than on return.
     */
    public void prepareAsync() throws IllegalStateException;

    public void release();

    public void reset();

    public void seekTo(int msec);

    public void setAudioOnly(boolean audioOnly);

    public void setDataSource(Context context, Uri uri);

    public void setDataSource(FileDescriptor fd, long offset, long length);

    public void setDisplay(SurfaceHolder sh);

    public void setVolume(float leftVolume, float rightVolume);

    public void setVolume(float volume);

    public void setSurface(Surface surface);

    public void start();

    public void stop();

    /**
     * Every listener setter takes MediaPlayer's own callback interfaces, so listeners written for
     * a MediaPlayer can be passed unchanged.
     */
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener);

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener);

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener);

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener);

    /**
     * Returns MediaPlayer.TrackInfo entries, the same track description type MediaPlayer uses.
     */
    public MediaPlayer.TrackInfo[] getTrackInfo();

}
