/* Stand-in for the ExoPlayer library (stubs/): the format of loaded media, named by load events. */
package com.google.android.exoplayer.chunk;

public class Format {
}
