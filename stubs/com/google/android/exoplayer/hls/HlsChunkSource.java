/* Stand-in for the ExoPlayer library (stubs/): the HLS chunk source. It holds its playlist; no chunk is loaded. */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

public class HlsChunkSource {
    public static final int ADAPTIVE_MODE_SPLICE = 1;

    private final boolean isMaster;
    private final DataSource dataSource;
    private final HlsPlaylist playlist;
    private final DefaultHlsTrackSelector trackSelector;
    private final DefaultBandwidthMeter bandwidthMeter;
    private final PtsTimestampAdjusterProvider timestampAdjusterProvider;
    private final int adaptiveMode;

    public HlsChunkSource(boolean isMaster, DataSource dataSource, HlsPlaylist playlist,
            DefaultHlsTrackSelector trackSelector, DefaultBandwidthMeter bandwidthMeter,
            PtsTimestampAdjusterProvider timestampAdjusterProvider, int adaptiveMode) {
        this.isMaster = isMaster;
        this.dataSource = dataSource;
        this.playlist = playlist;
        this.trackSelector = trackSelector;
        this.bandwidthMeter = bandwidthMeter;
        this.timestampAdjusterProvider = timestampAdjusterProvider;
        this.adaptiveMode = adaptiveMode;
    }

    /** Known only for a media playlist that has ended; a master playlist's variants are not read. */
    long getDurationMs() {
        return playlist instanceof HlsMediaPlaylist ? ((HlsMediaPlaylist) playlist).durationMs : ExoPlayer.UNKNOWN_TIME;
    }
}
