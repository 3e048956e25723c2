/* Stand-in for the ExoPlayer library (stubs/): the shared timestamp timeline of HLS renditions. */
package com.google.android.exoplayer.hls;

public class PtsTimestampAdjusterProvider {
}
