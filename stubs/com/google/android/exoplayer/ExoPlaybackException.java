/* Stand-in for the ExoPlayer library (stubs/): the error a player reports to its listeners. */
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {
}
