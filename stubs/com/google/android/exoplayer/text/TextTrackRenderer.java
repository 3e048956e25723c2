/* Stand-in for the ExoPlayer library (stubs/): the subtitle renderer. Nothing is parsed or shown. */
package com.google.android.exoplayer.text;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

public class TextTrackRenderer extends TrackRenderer {
    private final TextRenderer textRenderer;
    private final Looper looper;

    public TextTrackRenderer(SampleSource source, TextRenderer textRenderer, Looper looper) {
        super(source);
        this.textRenderer = textRenderer;
        this.looper = looper;
    }
}
