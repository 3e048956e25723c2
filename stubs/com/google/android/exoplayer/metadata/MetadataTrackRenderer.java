/* Stand-in for the ExoPlayer library (stubs/): the timed metadata renderer. Nothing is parsed or sent. */
package com.google.android.exoplayer.metadata;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.metadata.id3.Id3Parser;

public class MetadataTrackRenderer<T> extends TrackRenderer {
    public interface MetadataRenderer<T> {
        void onMetadata(T metadata);
    }

    private final Id3Parser parser;
    private final MetadataRenderer<T> metadataRenderer;
    private final Looper looper;

    public MetadataTrackRenderer(SampleSource source, Id3Parser parser, MetadataRenderer<T> metadataRenderer,
            Looper looper) {
        super(source);
        this.parser = parser;
        this.metadataRenderer = metadataRenderer;
        this.looper = looper;
    }
}
