/* Stand-in for the ExoPlayer library (stubs/): the data source of http(s) and file URIs. */
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads http and https URIs with the given user agent, and file URIs (or bare paths) from disk. */
public class DefaultUriDataSource implements DataSource {
    private final Context context;
    private final DefaultBandwidthMeter listener;
    private final String userAgent;

    public DefaultUriDataSource(Context context, String userAgent) {
        this(context, null, userAgent);
    }

    public DefaultUriDataSource(Context context, DefaultBandwidthMeter listener, String userAgent) {
        this.context = context;
        this.listener = listener;
        this.userAgent = userAgent;
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IOException("Unsupported URI scheme: " + uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + uri);
        }
        return connection.getInputStream();
    }
}
