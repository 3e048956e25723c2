/* Stand-in for the ExoPlayer library (stubs/): an HLS media playlist. */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.ExoPlayer;

import java.util.List;

/** Its segments (EXTINF); without EXT-X-ENDLIST it is live and its duration is not known. */
public class HlsMediaPlaylist extends HlsPlaylist {
    public static class Segment {
        public final String url;
        public final long durationMs;

        public Segment(String url, long durationMs) {
            this.url = url;
            this.durationMs = durationMs;
        }
    }

    public final List<Segment> segments;
    public final boolean live;
    /** The sum of the segment durations, or ExoPlayer.UNKNOWN_TIME when live. */
    public final long durationMs;

    public HlsMediaPlaylist(String baseUri, List<Segment> segments, boolean live) {
        super(baseUri);
        this.segments = segments;
        this.live = live;
        long sum = 0;
        for (Segment segment : segments) {
            sum += segment.durationMs;
        }
        durationMs = live ? ExoPlayer.UNKNOWN_TIME : sum;
    }
}
