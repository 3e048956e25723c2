/* Stand-in for the ExoPlayer library (stubs/): the audio output's error types. */
package com.google.android.exoplayer.audio;

public class AudioTrack {
    public static class InitializationException extends Exception {
    }

    public static class WriteException extends Exception {
    }
}
