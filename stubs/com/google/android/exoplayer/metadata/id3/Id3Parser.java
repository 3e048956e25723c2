/* Stand-in for the ExoPlayer library (stubs/): the ID3 metadata parser. Nothing is parsed here. */
package com.google.android.exoplayer.metadata.id3;

public class Id3Parser {
}
