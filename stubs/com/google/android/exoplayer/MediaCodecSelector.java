/* Stand-in for the ExoPlayer library (stubs/): the choice of decoder. No decoding happens here. */
package com.google.android.exoplayer;

public class MediaCodecSelector {
    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();

    private MediaCodecSelector() {
    }
}
