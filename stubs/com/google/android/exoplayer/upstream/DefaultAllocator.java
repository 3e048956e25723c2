/* Stand-in for the ExoPlayer library (stubs/): the allocator of fixed-size buffers. Nothing is allocated here. */
package com.google.android.exoplayer.upstream;

public class DefaultAllocator implements Allocator {
    private final int individualAllocationSize;

    public DefaultAllocator(int individualAllocationSize) {
        this.individualAllocationSize = individualAllocationSize;
    }
}
