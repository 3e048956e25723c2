/* Stand-in for the ExoPlayer library (stubs/): the CEA-608 caption renderer. Nothing is parsed or shown. */
package com.google.android.exoplayer.text.eia608;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.text.TextRenderer;

public class Eia608TrackRenderer extends TrackRenderer {
    private final TextRenderer textRenderer;
    private final Looper looper;

    public Eia608TrackRenderer(SampleSource source, TextRenderer textRenderer, Looper looper) {
        super(source);
        this.textRenderer = textRenderer;
        this.looper = looper;
    }
}
