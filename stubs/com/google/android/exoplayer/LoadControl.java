/* Stand-in for the ExoPlayer library (stubs/): the buffering policy shared by sample sources. */
package com.google.android.exoplayer;

public interface LoadControl {
}
