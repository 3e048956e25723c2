/* Stand-in for the ExoPlayer library (stubs/): the base of the decoder-backed renderers. No decoding. */
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {
    /** Decoder callbacks shared by the video and audio renderers' listeners. */
    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);
        void onCryptoError(MediaCodec.CryptoException e);
        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public static class DecoderInitializationException extends Exception {
    }

    private final MediaCodecSelector mediaCodecSelector;
    private final Handler eventHandler;
    private final EventListener eventListener;

    protected MediaCodecTrackRenderer(SampleSource[] sources, MediaCodecSelector mediaCodecSelector,
            Handler eventHandler, EventListener eventListener) {
        super(sources);
        this.mediaCodecSelector = mediaCodecSelector;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }
}
