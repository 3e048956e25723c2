/* Stand-in for the ExoPlayer library (stubs/): a source of bytes named by a URI. */
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
    /** Opens the URI for reading; the caller closes the stream. */
    InputStream open(Uri uri) throws IOException;
}
