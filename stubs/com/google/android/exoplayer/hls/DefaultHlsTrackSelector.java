/* Stand-in for the ExoPlayer library (stubs/): the choice of HLS tracks a chunk source loads. */
package com.google.android.exoplayer.hls;

import android.content.Context;

/** Holds which tracks it picks: the variants (for the given context), or audio or subtitle renditions. */
public class DefaultHlsTrackSelector {
    private static final int TYPE_VARIANTS = 0;
    private static final int TYPE_AUDIO = 1;
    private static final int TYPE_SUBTITLES = 2;

    private final Context context;
    private final int type;

    private DefaultHlsTrackSelector(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    public static DefaultHlsTrackSelector newDefaultInstance(Context context) {
        return new DefaultHlsTrackSelector(context, TYPE_VARIANTS);
    }

    public static DefaultHlsTrackSelector newAudioInstance() {
        return new DefaultHlsTrackSelector(null, TYPE_AUDIO);
    }

    public static DefaultHlsTrackSelector newSubtitleInstance() {
        return new DefaultHlsTrackSelector(null, TYPE_SUBTITLES);
    }
}
