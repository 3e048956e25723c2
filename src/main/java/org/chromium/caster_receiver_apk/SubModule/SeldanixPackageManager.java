package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;

/**
 * The installed-packages bridge, exposed to page script as "jPackageManager".
 */
public class SeldanixPackageManager {
    private final Context mContext;

    public SeldanixPackageManager(Context context) {
        mContext = context;
    }
}
