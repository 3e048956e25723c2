/*
 * Builds renderers for an HLS stream in two stages: it fetches and parses the playlist on the
 * builder's looper, and only when the playlist arrives does it assemble the renderers.
 * AsyncRendererBuilder owns the fetch, receives the ManifestFetcher callback, wires the main
 * stream plus any alternate audio and subtitle renditions, then passes the finished array or the
 * load error to the RendererBuilder.Listener. cancel only raises a flag on the pending builder, so
 * the download may still complete, but its result is dropped.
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

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.metadata.id3.Id3Parser;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.text.eia608.Eia608TrackRenderer;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;
import java.util.List;

public class HlsRendererBuilder extends RendererBuilder
{
    /**
     * Buffer budgets in 64 KiB segments: main 254 × 65,536 = 16,646,144 bytes, alternate audio 54
     * × 65,536 = 3,538,944 bytes, subtitles 2 × 65,536 = 131,072 bytes.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int MAIN_BUFFER_SEGMENTS = 254;
    private static final int AUDIO_BUFFER_SEGMENTS = 54;
    private static final int TEXT_BUFFER_SEGMENTS = 2;

    /**
     * Null before the first build and after cancel; each buildRenderersAsync call creates a new
     * instance.
     */
    private AsyncRendererBuilder mAsyncBuilder;


    public HlsRendererBuilder(Context context, Looper looper, String userAgent, Uri uri) {
        super(context, looper, userAgent, uri);
    }


    @Override
    public void buildRenderersAsync(SeldaNixExoPlayerListener qcmp_listener, RendererBuilder.Listener rb_listener) {
        mAsyncBuilder = new AsyncRendererBuilder(qcmp_listener, rb_listener);
        mAsyncBuilder.init();
    }

    @Override
    public void cancel() {
        // The null check makes cancel do nothing when no build was started or when cancel has
        // already run.
        if (mAsyncBuilder != null)
        {
            mAsyncBuilder.cancel();
            mAsyncBuilder = null;
        }
    }


    /**
     * Holds the listeners and the playlist fetcher for one build. It acts as the fetch callback,
     * so exactly one of the two callback methods finishes the build.
     */
    private final class AsyncRendererBuilder implements ManifestFetcher.ManifestCallback<HlsPlaylist>
    {
        private SeldaNixExoPlayerListener mSeldaNixExoPlayerListener;
        private RendererBuilder.Listener mRendererBuilderListener;
        private final ManifestFetcher<HlsPlaylist> playlistFetcher;
        /**
         * Set only by cancel. Both callbacks check it, so after cancel neither listener method is
         * called, even though the fetch itself keeps running.
         */
        private boolean canceled;

        public AsyncRendererBuilder(SeldaNixExoPlayerListener qcmp_listener, RendererBuilder.Listener rb_listener)
        {
            mSeldaNixExoPlayerListener = qcmp_listener;
            mRendererBuilderListener = rb_listener;
            // This data source has no bandwidth meter, so downloading the playlist does not feed
            // the bandwidth estimate that the chunk sources later use.
            DefaultUriDataSource uri_datasource = new DefaultUriDataSource(HlsRendererBuilder.super.getContext(), HlsRendererBuilder.super.getUserAgent());
            HlsPlaylistParser parser = new HlsPlaylistParser();
            playlistFetcher = new ManifestFetcher<HlsPlaylist>(HlsRendererBuilder.super.getUri().toString(), uri_datasource, parser);
        }

        public void init()
        {
            // Loads the playlist once and delivers the result or the IOException on the builder's
            // looper, so the callbacks below run on that thread.
            playlistFetcher.singleLoad(HlsRendererBuilder.super.getLooper(), this);
        }

        public void cancel()
        {
            canceled = true;
        }

        @Override
        public void onSingleManifestError(IOException e)
        {
            if (!canceled) {
                mRendererBuilderListener.onRenderersError(e);
            }
        }

        @SuppressLint("InlinedApi")
        @Override
        public void onSingleManifest(HlsPlaylist manifest)
        {
            if (!canceled)
            {
                Handler mainHandler = new Handler(HlsRendererBuilder.super.getLooper());
                // One load control, and with it one allocator, is shared by the main, audio and
                // text sample sources, so they draw on a common pool of buffer memory.
                LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
                // A single meter is shared by every chunk source and data source, so adaptive
                // variant selection works from one throughput estimate.
                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                // A shared timestamp adjuster provider keeps segments from the separate renditions
                // on one timeline, so audio, video and subtitles stay aligned.
                PtsTimestampAdjusterProvider timestampAdjusterProvider = new PtsTimestampAdjusterProvider();

                // Check if we're playing a variant playlist with audio and subtitle renditions.
                boolean haveSubtitles = false;
                boolean haveAudios = false;
                // A media playlist, as opposed to a master playlist, leaves both flags false. In
                // that case audio is read from the main stream and captions fall back to EIA-608
                // data embedded in it.
                if (manifest instanceof HlsMasterPlaylist) {
                    HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) manifest;
                    haveSubtitles = !masterPlaylist.subtitles.isEmpty();
                    haveAudios = !masterPlaylist.audios.isEmpty();
                }

                // Build the video/id3 renderers.
                Context context = HlsRendererBuilder.super.getContext();
                String user_agent = HlsRendererBuilder.super.getUserAgent();

                DataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, user_agent);
                // The main chunk source is the master one and picks variants with the default
                // selector; splice mode is used when switching between variants.
                HlsChunkSource chunkSource = new HlsChunkSource(true /* isMaster */, dataSource, manifest,
                        DefaultHlsTrackSelector.newDefaultInstance(context), bandwidthMeter,
                        timestampAdjusterProvider, HlsChunkSource.ADAPTIVE_MODE_SPLICE);

                // The last argument tags events from this source with TYPE_VIDEO, so listener
                // callbacks can tell the main source apart from the audio and text sources.
                HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl,
                        MAIN_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler, mSeldaNixExoPlayerListener, TYPE_VIDEO);

                MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context,
                        sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                        5000, mainHandler, mSeldaNixExoPlayerListener, 50);

                // ID3 metadata is read from the same main sample source as video.
                MetadataTrackRenderer<List<Id3Frame>> id3Renderer = new MetadataTrackRenderer<List<Id3Frame>>(
                        sampleSource, new Id3Parser(), mSeldaNixExoPlayerListener, mainHandler.getLooper());

                // Build the audio renderer.
                final MediaCodecAudioTrackRenderer audioRenderer;
                if (haveAudios) {
                    DataSource audioDataSource = new DefaultUriDataSource(context, bandwidthMeter, user_agent);
                    HlsChunkSource audioChunkSource = new HlsChunkSource(false /* isMaster */, audioDataSource,
                            manifest, DefaultHlsTrackSelector.newAudioInstance(), bandwidthMeter,
                            timestampAdjusterProvider, HlsChunkSource.ADAPTIVE_MODE_SPLICE);
                    HlsSampleSource audioSampleSource = new HlsSampleSource(audioChunkSource, loadControl,
                            AUDIO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler,
                            mSeldaNixExoPlayerListener, TYPE_AUDIO);
                    // This renderer gets both the main and the alternate-audio sources, so the
                    // audio in the main stream and the separate renditions are offered together as
                    // audio tracks.
                    audioRenderer = new MediaCodecAudioTrackRenderer(new SampleSource[] {sampleSource, audioSampleSource},
                            MediaCodecSelector.DEFAULT, null, true, mainHandler, mSeldaNixExoPlayerListener,
                            AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
                } else {
                    audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
                            MediaCodecSelector.DEFAULT, null, true, mainHandler, mSeldaNixExoPlayerListener,
                            AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
                }

                // Build the text renderer.
                TrackRenderer textRenderer;
                if (haveSubtitles) {
                    // Subtitle renditions get their own data source, chunk source and small sample
                    // source, tagged TYPE_TEXT.
                    DataSource textDataSource = new DefaultUriDataSource(context, bandwidthMeter, user_agent);
                    HlsChunkSource textChunkSource = new HlsChunkSource(false /* isMaster */, textDataSource,
                            manifest, DefaultHlsTrackSelector.newSubtitleInstance(), bandwidthMeter,
                            timestampAdjusterProvider, HlsChunkSource.ADAPTIVE_MODE_SPLICE);
                    HlsSampleSource textSampleSource = new HlsSampleSource(textChunkSource, loadControl,
                            TEXT_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler, mSeldaNixExoPlayerListener,
                            TYPE_TEXT);
                    textRenderer = new TextTrackRenderer(textSampleSource, mSeldaNixExoPlayerListener, mainHandler.getLooper());
                } else {
                    // Without subtitle renditions, captions come from EIA-608 data carried in the
                    // main sample source.
                    textRenderer = new Eia608TrackRenderer(sampleSource, mSeldaNixExoPlayerListener, mainHandler.getLooper());
                }

                // Same layout as every builder: slots indexed by the TYPE_ constants, with ID3
                // metadata in the metadata slot.
                TrackRenderer[] renderers = new TrackRenderer[RENDERER_COUNT];
                renderers[TYPE_VIDEO] = videoRenderer;
                renderers[TYPE_AUDIO] = audioRenderer;
                renderers[TYPE_TEXT] = textRenderer;
                renderers[TYPE_METADATA] = id3Renderer;

                // Runs on the builder's looper thread, inside the fetch callback, and is skipped
                // entirely once cancel has been called.
                mRendererBuilderListener.onRenderersBuilt(renderers);
            }
        }
    }
}
