/* Stand-in for the ExoPlayer library (stubs/): an HLS playlist, master or media. */
package com.google.android.exoplayer.hls;

public abstract class HlsPlaylist {
    /** The URI the playlist was read from; its entries' URIs are relative to it. */
    public final String baseUri;

    protected HlsPlaylist(String baseUri) {
        this.baseUri = baseUri;
    }
}
