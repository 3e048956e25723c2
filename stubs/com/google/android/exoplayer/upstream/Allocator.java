/* Stand-in for the ExoPlayer library (stubs/): the source of buffer memory for sample sources. */
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
