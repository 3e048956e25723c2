/* Stand-in for the ExoPlayer library (stubs/): the player engine. No decoding or rendering. */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Walks the player states over a position clock. Nothing is loaded or decoded: buffering fills
 * minBufferMs of media at clock speed after each prepare and seek, the position advances with
 * SystemClock.elapsedRealtime() while playing and ready, and playback ends when it reaches the
 * duration the renderers' sources know (UNKNOWN_TIME plays on until stopped).
 */
final class ExoPlayerImpl implements ExoPlayer {
    private final int rendererCount;
    private final int minBufferMs;
    /**
     * Kept but never read: this stub never stalls and rebuffers only after a seek, using
     * minBufferMs, whereas ExoPlayer applies minRebufferMs when playback resumes after a stall.
     */
    private final int minRebufferMs;
    private final Handler eventHandler;
    private final HandlerThread playbackThread;
    private final Handler playbackHandler;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();
    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    // Guarded by this.
    private TrackRenderer[] renderers;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = UNKNOWN_TIME;
    private long positionMs;
    private long positionClockMs;
    private long bufferingStartMs;
    private volatile boolean released;

    ExoPlayerImpl(int rendererCount, int minBufferMs, int minRebufferMs) {
        this.rendererCount = rendererCount;
        this.minBufferMs = minBufferMs;
        this.minRebufferMs = minRebufferMs;
        Looper looper = Looper.myLooper();
        eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        playbackThread = new HandlerThread("ExoPlayer:Playback");
        playbackThread.start();
        playbackHandler = new Handler(playbackThread.getLooper());
    }

    @Override
    public Looper getPlaybackLooper() {
        return playbackThread.getLooper();
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void prepare(final TrackRenderer... renderers) {
        if (renderers.length > rendererCount) {
            throw new IllegalArgumentException(renderers.length + " renderers, at most " + rendererCount);
        }
        this.renderers = renderers;
        durationMs = UNKNOWN_TIME;
        setState(STATE_PREPARING);
        playbackHandler.post(new Runnable() {
            @Override
            public void run() {
                prepared(renderers);
            }
        });
    }

    private synchronized void prepared(TrackRenderer[] prepared) {
        if (state != STATE_PREPARING || renderers != prepared) {
            return;
        }
        for (TrackRenderer renderer : prepared) {
            durationMs = Math.max(durationMs, renderer.getDurationMs());
        }
        startBuffering();
    }

    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        takePosition();
        this.playWhenReady = playWhenReady;
        notifyState();
        scheduleUpdate();
        playbackHandler.post(new Runnable() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        for (Listener listener : listeners) {
                            listener.onPlayWhenReadyCommitted();
                        }
                    }
                });
            }
        });
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public synchronized void seekTo(long positionMs) {
        this.positionMs = positionMs;
        positionClockMs = SystemClock.elapsedRealtime();
        if (state == STATE_BUFFERING || state == STATE_READY || state == STATE_ENDED) {
            startBuffering();
        }
    }

    @Override
    public synchronized void stop() {
        takePosition();
        renderers = null;
        durationMs = UNKNOWN_TIME;
        playbackHandler.removeCallbacks(update);
        setState(STATE_IDLE);
    }

    @Override
    public synchronized void release() {
        stop();
        released = true;
        // Returns without waiting for the playback thread to finish, whereas ExoPlayer's release
        // blocks until its playback thread has released.
        playbackThread.quitSafely();
    }

    @Override
    public void sendMessage(final TrackRenderer target, final int messageType, final Object message) {
        playbackHandler.post(new Runnable() {
            @Override
            public void run() {
                target.handleMessage(messageType, message);
            }
        });
    }

    @Override
    public synchronized int getPlaybackState() {
        return state;
    }

    @Override
    public synchronized long getDuration() {
        return durationMs;
    }

    @Override
    public synchronized long getCurrentPosition() {
        return position(SystemClock.elapsedRealtime());
    }

    @Override
    public synchronized int getBufferedPercentage() {
        if (durationMs == UNKNOWN_TIME) {
            return 0;
        }
        long now = SystemClock.elapsedRealtime();
        long ahead = 0;
        if (state == STATE_BUFFERING) {
            ahead = Math.min(minBufferMs, now - bufferingStartMs);
        } else if (state == STATE_READY || state == STATE_ENDED) {
            ahead = minBufferMs;
        }
        long bufferedMs = Math.min(durationMs, position(now) + ahead);
        return durationMs == 0 ? 100 : (int) (bufferedMs * 100 / durationMs);
    }

    /** Runs on the playback looper when buffering is done or the end may be reached. */
    private synchronized void update() {
        long now = SystemClock.elapsedRealtime();
        if (state == STATE_BUFFERING && now - bufferingStartMs >= minBufferMs) {
            takePosition();
            setState(STATE_READY);
        }
        if (state == STATE_READY && playWhenReady && durationMs != UNKNOWN_TIME
                && position(now) >= durationMs) {
            takePosition();
            setState(STATE_ENDED);
        }
        scheduleUpdate();
    }

    private void scheduleUpdate() {
        playbackHandler.removeCallbacks(update);
        long now = SystemClock.elapsedRealtime();
        if (state == STATE_BUFFERING) {
            playbackHandler.postDelayed(update, Math.max(0, minBufferMs - (now - bufferingStartMs)));
        } else if (state == STATE_READY && playWhenReady && durationMs != UNKNOWN_TIME) {
            playbackHandler.postDelayed(update, Math.max(0, durationMs - position(now)));
        }
    }

    private void startBuffering() {
        bufferingStartMs = SystemClock.elapsedRealtime();
        setState(STATE_BUFFERING);
        scheduleUpdate();
    }

    private long position(long now) {
        boolean advancing = state == STATE_READY && playWhenReady;
        return positionMs + (advancing ? now - positionClockMs : 0);
    }

    /** Fixes the position at the current clock, before the state or playWhenReady changes. */
    private void takePosition() {
        long now = SystemClock.elapsedRealtime();
        positionMs = position(now);
        positionClockMs = now;
    }

    private void setState(int state) {
        if (this.state != state) {
            this.state = state;
            notifyState();
        }
    }

    /** Queued in order on the event thread, each with the values it was sent with. */
    private void notifyState() {
        final boolean playWhenReady = this.playWhenReady;
        final int state = this.state;
        post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }

    private void post(final Runnable event) {
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    event.run();
                }
            }
        });
    }
}
