/* Stand-in for the ExoPlayer library (stubs/): the base of the renderers. No decoding or rendering. */
package com.google.android.exoplayer;

/**
 * A renderer holds the sample sources it reads. The player asks it for the duration those sources
 * know and hands it the messages sent to it.
 */
public abstract class TrackRenderer {
    private final SampleSource[] sources;

    protected TrackRenderer(SampleSource... sources) {
        this.sources = sources;
    }

    /** The longest duration the sources know, or ExoPlayer.UNKNOWN_TIME. */
    long getDurationMs() {
        long durationMs = ExoPlayer.UNKNOWN_TIME;
        for (SampleSource source : sources) {
            durationMs = Math.max(durationMs, source.getDurationMs());
        }
        return durationMs;
    }

    /** Called on the playback looper for ExoPlayer.sendMessage; the plain renderer keeps nothing. */
    void handleMessage(int messageType, Object message) {
    }
}
