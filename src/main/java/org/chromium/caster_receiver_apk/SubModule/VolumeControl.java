/*
 * Lets page script read and set the volume of the music audio stream; each call goes straight to
 * the system AudioManager taken from the activity, so values are never cached here.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.media.AudioManager;
import android.webkit.JavascriptInterface;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The volume bridge, exposed to page script as "jVolumeController": the music stream's volume,
 * from 0 to getMaxVolume().
 */
public class VolumeControl {
    private final TvMainActivity mTvMainActivity;

    public VolumeControl(TvMainActivity tv_main_activity) {
        mTvMainActivity = tv_main_activity;
    }

    private AudioManager audioManager() {
        return (AudioManager) mTvMainActivity.getActualActivity().getSystemService(Context.AUDIO_SERVICE);
    }

    @JavascriptInterface
    public int getVolume() {
        return audioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @JavascriptInterface
    public int getMaxVolume() {
        return audioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @JavascriptInterface
    public void setVolume(int volume) {
        // Flags 0 change the volume without showing the system volume panel or playing a feedback
        // sound; the valid range is the one page script reads from getMaxVolume().
        audioManager().setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }
}
