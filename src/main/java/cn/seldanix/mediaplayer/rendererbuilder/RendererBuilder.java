/*
 * Base for the renderer builders. It stores the context, looper, user agent and URI that
 * subclasses read back through the getters, and fixes the four-slot renderer layout they fill. The
 * create method infers the content type from the URI's last path segment and picks a subclass.
 * Callers then call buildRenderersAsync and later receive the renderer array or an error through
 * Listener.
 */
package cn.seldanix.mediaplayer.rendererbuilder;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.mediaplayer.SeldaNixExoPlayerListener;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.util.Util;

public abstract class RendererBuilder {
    public static final String TAG = "exoplayer";
    public static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    public static final int BUFFER_SEGMENT_COUNT = 256;
    /**
     * Slot indices into the renderer array; RENDERER_COUNT is its length, so a new type needs both
     * a new index and a larger count.
     */
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_METADATA = 3;
    public static final int RENDERER_COUNT = 4;

    private final Context mContext;
    private final Looper mLooper;
    private final String mUserAgent;
    private final Uri mUri;

    /**
     * Receives the outcome of one build: either the renderer array or the error that stopped it.
     */
    public interface Listener {
        void onRenderersBuilt(TrackRenderer[] renderers);
        void onRenderersError(Exception e);
    }

    public static RendererBuilder create(Context context, Looper looper, Uri uri) {
        String userAgent = "TODO";

        String lastPathSegment = uri.getLastPathSegment();
        // Util.inferContentType judges the type from the file extension of the last path segment.
        int type = Util.inferContentType(lastPathSegment);

        // An HLS stream whose last path segment only contains "m3u8" is reported as TYPE_OTHER
        if (type == Util.TYPE_OTHER && lastPathSegment != null && lastPathSegment.contains("m3u8")) {
            type = Util.TYPE_HLS;
        }

        RendererBuilder renderer_builder;
        // Smooth Streaming, DASH and HLS types all go to HlsRendererBuilder; TYPE_OTHER goes to
        // the extractor-based builder; any other value throws.
        switch (type) {
            case Util.TYPE_SS:
            case Util.TYPE_DASH:
            case Util.TYPE_HLS:
                renderer_builder = new HlsRendererBuilder(context, looper, userAgent, uri);
                break;
            case Util.TYPE_OTHER:
                renderer_builder = new ExtractorRendererBuilder(context, looper, userAgent, uri);
                break;
            default:
                String errmsg = "Unsupported content type: " + type;
                Log.e(TAG, errmsg);
                throw new IllegalStateException(errmsg);
        }
        return renderer_builder;
    }

    public RendererBuilder(Context context, Looper looper, String userAgent, Uri uri) {
        // Logs at error level every time a builder is constructed, naming the concrete subclass.
        Log.e(TAG, "create renderer builder: " + getClass().getSimpleName());
        mContext = context;
        mLooper = looper;
        mUserAgent = userAgent;
        mUri = uri;
    }

    public Context getContext() { return mContext; }
    public Looper getLooper() { return mLooper; }
    public String getUserAgent() { return mUserAgent; }

    public Uri getUri() { return mUri; }

    /**
     * Results go to rb_listener rather than being returned. For the HLS builder they arrive later
     * on the looper, which is why cancel exists to suppress delivery.
     */
    public abstract void buildRenderersAsync(SeldaNixExoPlayerListener qcmp_listener, Listener rb_listener);
    public abstract void cancel();

}
