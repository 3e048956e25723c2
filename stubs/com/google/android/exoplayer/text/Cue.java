/* Stand-in for the ExoPlayer library (stubs/): one subtitle cue. */
package com.google.android.exoplayer.text;

public class Cue {
}
