/* Stand-in for the ExoPlayer library (stubs/): the player interface, its states, listener and factory. */
package com.google.android.exoplayer;

import android.os.Looper;

/**
 * A player driven by its renderers. States and events reach each Listener on the thread that
 * created the player; the player's own work runs on its playback looper.
 */
public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    /** A duration or position that is not known. */
    long UNKNOWN_TIME = -1;

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
        void onPlayWhenReadyCommitted();
        void onPlayerError(ExoPlaybackException error);
    }

    final class Factory {
        private Factory() {
        }

        /**
         * rendererCount: the most renderers prepare() takes; minBufferMs: media buffered before
         * playback starts or resumes after a seek; minRebufferMs: the same after a stall.
         */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayerImpl(rendererCount, minBufferMs, minRebufferMs);
        }
    }

    Looper getPlaybackLooper();

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void prepare(TrackRenderer... renderers);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void stop();

    void release();

    /** Hands the message to the target renderer on the playback looper. */
    void sendMessage(TrackRenderer target, int messageType, Object message);

    int getPlaybackState();

    long getDuration();

    long getCurrentPosition();

    int getBufferedPercentage();
}
