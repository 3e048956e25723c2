/* Stand-in for the ExoPlayer library (stubs/): the device's audio output capabilities. */
package com.google.android.exoplayer.audio;

import android.content.Context;

/** No audio is played here, so the capabilities are plain output with no passthrough. */
public class AudioCapabilities {
    private AudioCapabilities() {
    }

    public static AudioCapabilities getCapabilities(Context context) {
        return new AudioCapabilities();
    }
}
