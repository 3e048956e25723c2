/*
 * Builds renderers for a plain media file or progressive stream from a single extractor-based
 * sample source, which feeds the video, audio and text renderers alike. Despite the name,
 * buildRenderersAsync does all its work on the calling thread and hands the finished array to the
 * listener before it returns. cancel therefore has nothing pending to stop.
 */
package cn.seldanix.mediaplayer.rendererbuilder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.seldanix.mediaplayer.SeldaNixExoPlayerListener;

import com.google.android.exoplayer.DummyTrackRenderer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

public class ExtractorRendererBuilder extends RendererBuilder
{
    /**
     * The buffer is 256 segments of 64 KiB, so the sample source may hold 65,536 × 256 =
     * 16,777,216 bytes (16 MiB).
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;


    public ExtractorRendererBuilder(Context context, Looper looper, String userAgent, Uri uri)
    {
        super(context, looper, userAgent, uri);
    }


    /**
     * The renderers are delivered before buildRenderersAsync returns, so nothing is ever pending
     * here.
     */
    @Override
    public void cancel() {
    }


    @SuppressLint("InlinedApi")
    @Override
    public void buildRenderersAsync(SeldaNixExoPlayerListener qcmp_listener, Listener rb_listener) {
        // The allocator hands out memory in 64 KiB segments; the sample source's total limit is a
        // multiple of this size.
        Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);

        // Build the video/audio/text renderers.
        Handler mainHandler = new Handler(super.getLooper());
        // Bandwidth events are posted on a handler bound to the builder's looper; the listener is
        // null, so no one receives them.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(mainHandler, null);
        DataSource dataSource = new DefaultUriDataSource(super.getContext(), bandwidthMeter, super.getUserAgent());
        // This single sample source is shared by all three media renderers, each of which takes
        // the tracks of its own kind from it.
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(
                super.getUri(), dataSource, allocator, BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT,
                mainHandler, qcmp_listener, 0);

        // 5000 is the allowed joining time in milliseconds; 50 is how many dropped frames
        // accumulate before the listener is told.
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(super.getContext(),
                sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                5000, mainHandler, qcmp_listener, 50);

        // The null argument means no DRM session manager; true lets clear samples play without
        // keys.
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
                MediaCodecSelector.DEFAULT, null, true, mainHandler, qcmp_listener,
                AudioCapabilities.getCapabilities(super.getContext()),
                AudioManager.STREAM_MUSIC);

        TrackRenderer textRenderer = new TextTrackRenderer(sampleSource, qcmp_listener,
                mainHandler.getLooper());

        // Array slots are indexed by the RendererBuilder TYPE_ constants, so the player can find
        // each renderer by type.
        TrackRenderer[] renderers = new TrackRenderer[RENDERER_COUNT];
        renderers[TYPE_VIDEO] = videoRenderer;
        renderers[TYPE_AUDIO] = audioRenderer;
        renderers[TYPE_TEXT] = textRenderer;
        // No metadata renderer is built for this source, so the slot is filled with a placeholder
        // renderer rather than left null.
        renderers[TYPE_METADATA] = new DummyTrackRenderer();

        rb_listener.onRenderersBuilt(renderers);
    }
}
