/* Stand-in for the ExoPlayer library (stubs/): an HLS master playlist. */
package com.google.android.exoplayer.hls;

import java.util.List;

/** Its variant streams (EXT-X-STREAM-INF) and its EXT-X-MEDIA audio and subtitle renditions. */
public class HlsMasterPlaylist extends HlsPlaylist {
    public static class Variant {
        public final String url;
        public final int bandwidth;

        public Variant(String url, int bandwidth) {
            this.url = url;
            this.bandwidth = bandwidth;
        }
    }

    public static class Rendition {
        public final String name;
        public final String url;

        public Rendition(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    public final List<Variant> variants;
    public final List<Rendition> audios;
    public final List<Rendition> subtitles;

    public HlsMasterPlaylist(String baseUri, List<Variant> variants, List<Rendition> audios,
            List<Rendition> subtitles) {
        super(baseUri);
        this.variants = variants;
        this.audios = audios;
        this.subtitles = subtitles;
    }
}
