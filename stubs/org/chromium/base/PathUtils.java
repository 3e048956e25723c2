package org.chromium.base;

import android.content.Context;

/**
 * Stand-in for the Chromium engine's path helper (org.chromium.base.PathUtils): the engine's data
 * directory is the app's own data directory.
 */
public class PathUtils {
    public static String getDataDirectory(Context context) {
        return context.getApplicationInfo().dataDir;
    }
}
