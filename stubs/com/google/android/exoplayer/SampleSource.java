/* Stand-in for the ExoPlayer library (stubs/): a source of media samples for the renderers. */
package com.google.android.exoplayer;

public interface SampleSource {
    /** The media duration this source can tell from its input, else ExoPlayer.UNKNOWN_TIME. */
    long getDurationMs();
}
