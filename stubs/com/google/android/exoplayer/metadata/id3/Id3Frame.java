/* Stand-in for the ExoPlayer library (stubs/): one ID3 metadata frame. */
package com.google.android.exoplayer.metadata.id3;

public class Id3Frame {
}
