/* Stand-in for the ExoPlayer library (stubs/): a renderer with no source, filling an empty slot. */
package com.google.android.exoplayer;

public class DummyTrackRenderer extends TrackRenderer {
    public DummyTrackRenderer() {
        super();
    }
}
