package org.chromium.content_public.browser;

import android.graphics.Bitmap;

/**
 * Stand-in for the Chromium engine's screenshot callback (content_public ContentBitmapCallback).
 * ShellManager.takeScreenshot answers through it on the main looper: the bitmap and 0, or null
 * and -1 when there is nothing to draw.
 */
public interface ContentBitmapCallback {
    void onFinishGetBitmap(Bitmap bitmap, int response);
}
