package org.chromium.caster_receiver_apk.SubModule;

import android.util.Log;

import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateDiscoveryUtils;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;

import com.seldanix.h5runtime.HomepageLocation;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * Takes the home page URL from the cloud; it is saved in HomepageLocation for the next start.
 */
public class QHomePageUpdater {
    private static final String TAG = "QHomePageUpdater";
    public static final String DISCOVERY_CATEGORY = "homepage";

    private final TvMainActivity mTvMainActivity;

    public QHomePageUpdater(TvMainActivity activity) {
        mTvMainActivity = activity;
    }

    /** Asks discovery on a thread of its own; without an answer the saved URL stays. */
    public void updateFromWeb() {
        final HomepageLocation location = mTvMainActivity.quickGet(HomepageLocation.class);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = AutoUpdateDiscoveryUtils.getUrlFromDiscovery(
                        DyLoadConstantsDup.DYLOAD_INFO_AUTOUPDATE_DISCOVERY_KEY_DEFVAL,
                        DyLoadConstantsDup.DYLOAD_INFO_AUTOUPDATE_DISCOVERY_TOKEN_DEFVAL,
                        DISCOVERY_CATEGORY,
                        DyLoadConstantsDup.DYLOAD_INFO_AUTOUPDATE_DISCOVERY_TYPE_DEFVAL);
                Log.i(TAG, "home page from the cloud: " + url);
                if (url != null) {
                    location.setLocation(url);
                }
            }
        }).start();
    }
}
