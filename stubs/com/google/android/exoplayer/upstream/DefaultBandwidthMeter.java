/* Stand-in for the ExoPlayer library (stubs/): the bandwidth meter. It holds its event handler and listener; nothing is measured. */
package com.google.android.exoplayer.upstream;

import android.os.Handler;

public class DefaultBandwidthMeter {
    private final Handler eventHandler;
    private final Object eventListener;

    public DefaultBandwidthMeter() {
        this(null, null);
    }

    public DefaultBandwidthMeter(Handler eventHandler, Object eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }
}
